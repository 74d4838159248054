/*
 * Records one loyalty reward a customer earned: a goods item, or a discount given as a rate or a
 * fixed value, with acquire and redeem dates. getDisplayName turns whichever kind is set into a
 * label. isAvailable combines the redeem date with an expiry worked out from the acquire date and
 * the loyalty point expiry preference.
 */
package au.com.alrirex.model;

import android.content.Context;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.tapgroom.R;

/**
 * Item that customer has acquired points
 *
 */
public class LoyaltyReward extends BaseEntity {
	/**
	 * These fields are package-private, so other classes in this package can read and write them
	 * without going through the setters.
	 */
	Integer paymentId;
	Date acquireDate;
	Date redeemDate;
	String goodsName;
	Integer customerId;
	Integer goodsId;
	Integer point;
	Double discountRate;
	Double discountValue;
	Customer customer;

	public Date getAcquireDate() {
		return acquireDate;
	}
	public Integer getCustomerId() {
		return customerId;
	}

	public Double getDiscountRate() {
		return discountRate;
	}

	public Double getDiscountValue() {
		return discountValue;
	}
	public Integer getGoodsId() {
		return goodsId;
	}
	public Integer getPaymentId() {
		return paymentId;
	}
	public Integer getPoint() {
		return point;
	}
	public Date getRedeemDate() {
		return redeemDate;
	}

	/**
	 * Chooses by priority: a goods id wins over a discount rate, which wins over a discount value,
	 * and with none set the result is null. For goods, a name set through setGoodsName is used as
	 * is. Otherwise the goods are looked up by id on every call, since the result is not stored,
	 * and a missing record gives the not_available string.
	 */
	public String getDisplayName() {
		AppLog.logDebugFormatted("LoyaltyReward", "getRewardItemString %d %f %f", getGoodsId(), discountRate, discountValue);
		Context context = BaseApplication.getAppContext();
		String displayText = null;
		if ( getGoodsId() != null ) {
			if ( goodsName != null ) {
				displayText = goodsName;
			} else {
				Goods goods = GoodsMasterMgr.findById(goodsId);
				displayText = (goods == null) ? context.getString(R.string.not_available) : goods.getName();
			}
		} else if ( getDiscountRate() != null ) {
			displayText = String.format(Locale.getDefault(), "%s %s", context.getString(R.string.discount), FormatUtil.formatPercent(getDiscountRate()));
		} else if ( getDiscountValue() != null ) {
			displayText = String.format(Locale.getDefault(), "%s %s", context.getString(R.string.discount), FormatUtil.formatNumberWithCurrency(getDiscountValue(), true));
		}
		return displayText;
	}

	public boolean isExpired() {
		// if loyalty point expiry is not set, return false
		int monthToExpire = Preferences.getLoyaltyPointExpiry();
		// A preference of 0 months turns expiry off, and a reward with no acquire date never
		// expires.
		if ( monthToExpire == 0 || acquireDate == null ) return false;

		Calendar validDate = Calendar.getInstance();
		validDate.setTime(getAcquireDate());
		// Calendar month arithmetic clamps the day: a reward acquired on 31 January with 1 month
		// gets 28 or 29 February at the same time of day. It counts as expired only once now is
		// strictly after that instant.
		validDate.add(Calendar.MONTH, monthToExpire);
		Date today = new Date();

		return today.after(validDate.getTime());
	}

	public boolean isAvailable() {
		return ( getRedeemDate() == null && !isExpired() );
	}

	/**
	 * @param acquireDate the acquireDate to set
	 */
	public void setAcquireDate(Date acquireDate) {
		this.acquireDate = acquireDate;
	}
	/**
	 * @param customerId the customerId to set
	 */
	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}

	/**
	 * @param discountRate the discountRate to set
	 */
	public void setDiscountRate(Double discountRate) {
		this.discountRate = discountRate;
	}

	/**
	 * @param discountValue the discountValue to set
	 */
	public void setDiscountValue(Double discountValue) {
		this.discountValue = discountValue;
	}
	/**
	 * @param goodsId the goodsId to set
	 */
	public void setGoodsId(Integer goodsId) {
		this.goodsId = goodsId;
	}
	public void setGoodsName(String goodsName) { this.goodsName = goodsName; }

	/**
	 * @param paymentId the paymentId to set
	 */
	public void setPaymentId(Integer paymentId) {
		this.paymentId = paymentId;
	}
	/**
	 * @param point the point to set
	 */
	public void setPoint(Integer point) {
		this.point = point;
	}

	/**
	 * @param redeemDate the redeemDate to set
	 */
	public void setRedeemDate(Date redeemDate) {
		this.redeemDate = redeemDate;
	}
}
