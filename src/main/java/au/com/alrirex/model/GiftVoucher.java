package au.com.alrirex.model;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import au.com.alrirex.util.FormatUtil;

/**
 * Gift Voucher Item
 * used for redeem, sale
 *
 */
public class GiftVoucher extends BaseEntity implements SaleItem3 {
	private static final long serialVersionUID = 3068319830636856757L;

	private Invoice payment;
	private GiftVoucherMaster giftVoucherMaster;
	private Integer ownerCustomerId;

	private List<GiftVoucherRedeem> giftVoucherRedeemList;
	private String ownerCustomerName;

	private Double enteredRedeemValue;
	private Double discount;
	private Double sales;

	/**
	 * Invoice and master start as empty objects, so calls on them never meet a null reference
	 * before the real ones are set.
	 */
	public GiftVoucher() {
		super();
		payment = new Invoice();
		giftVoucherMaster = new GiftVoucherMaster();
	}


	/**
	 * Master value minus the redeemed sum. With no redeem list loaded this is the full value, and
	 * a null master value throws on unboxing.
	 */
	public Double getBalance() {
		// this function need gift voucher redeem list.
		return giftVoucherMaster.getValue() - getTotalRedeemed();
	}

	public Double getEnteredRedeemValue() {
		return enteredRedeemValue;
	}

	/**
	 * @return the expiryDate
	 */
	public Date getExpiryDate() {
		// Counted from the invoice issue date for invoiced sales, otherwise from the payment time,
		// and that date must be set. With 90 valid days the expiry is the base time plus 90 days.
		Calendar cal = new GregorianCalendar();
		cal.setTime(payment.isInvoiceFlg() ? payment.getInvoiceIssueDate() : payment.getPaymentDateTime());
		cal.add(Calendar.DAY_OF_YEAR, giftVoucherMaster.getValidDays());
		return cal.getTime();
	}

	/**
	 * @return the id string
	 */
	public String getFormattedId() {
		// Id padded to width 5 by FormatUtil.padInteger.
		return FormatUtil.padInteger(getId(), 5);
	}

	/**
	 * @return the giftVouherMaster
	 */
	public GiftVoucherMaster getGiftVoucherMaster() {
		return giftVoucherMaster;
	}

	/**
	 * @return the redeem list
	 */
	public List<GiftVoucherRedeem> getGiftVoucherRedeemList() {
		return giftVoucherRedeemList;
	}

	/**
	 * @return the ownerCustomerId
	 */
	public Integer getOwnerCustomerId() {
		return ownerCustomerId;
	}

	/**
	 * @return the ownerCustomerName
	 */
	public String getOwnerCustomerName() {
		return ownerCustomerName;
	}

	/**
	 * @return the payment
	 */
	public Invoice getPayment() {
		return payment;
	}

	/**
	 * A null list counts as nothing redeemed. Each redeem value is unboxed, so none may be null.
	 */
	public Double getTotalRedeemed() {
		double ret = 0;
		if (giftVoucherRedeemList != null) {
			for (GiftVoucherRedeem redeem : giftVoucherRedeemList) {
				ret += redeem.getRedeemValue();
			}
		}
		return ret;
	}

	/**
	 * @return the sales
	 */
	public Double getSales() {
		return sales;
	}

	/**
	 * Expired only once the current time is past the expiry instant. The expiry is recomputed on
	 * every call.
	 */
	public boolean isExpired() {
		Date today = new Date();
		if ( getExpiryDate() == null || today.after(getExpiryDate()) ) return true;
		return false;
	}

	/**
	 * @param enteredRedeemValue the enteredRedeemValue to set
	 */
	public void setEnteredRedeemValue(Double enteredRedeemValue) {
		this.enteredRedeemValue = enteredRedeemValue;
	}

	/**
	 * @param giftVoucherMaster the giftVoucherMaster to set
	 */
	public void setGiftVoucherMaster(GiftVoucherMaster giftVoucherMaster) {
		this.giftVoucherMaster = giftVoucherMaster;
	}

	/**
	 * @param giftVoucherRedeemList the giftVoucherRedeemList to set
	 */
	public void setGiftVoucherRedeemList(
			List<GiftVoucherRedeem> giftVoucherRedeemList) {
		this.giftVoucherRedeemList = giftVoucherRedeemList;
	}

	/**
	 * @param ownerCustomerId the ownerCustomerId to set
	 */
	public void setOwnerCustomerId(Integer ownerCustomerId) {
		this.ownerCustomerId = ownerCustomerId;
	}

	/**
	 * @param ownerCustomerName the ownerCustomerName to set
	 */
	public void setOwnerCustomerName(String ownerCustomerName) {
		this.ownerCustomerName = ownerCustomerName;
	}

	/**
	 * @param payment the payment to set
	 */
	public void setPayment(Invoice payment) {
		this.payment = payment;
	}

	/**
	 * @param sales the sales to set
	 */
	public void setSales(Double sales) {
		this.sales = sales;
	}

	/**
	 * Tax rate, quantity and staff id are fixed for vouchers, and their setters below ignore the
	 * value passed in.
	 */
	@Override
	public Double getTaxRate() {
		return 0d;
	}

	@Override
	public Integer getQuantity() {
		return 1;
	}

	@Override
	public Double getAmount() {
		return sales;
	}

	@Override
	public Double getSubtotal() {
		return 0d;
	}

	@Override
	public Double getDiscount() {
		return discount;
	}

	@Override
	public void setAmount(Double amount) {
		sales = amount;
	}

	@Override
	public void setDiscount(Double discount) {
		this.discount = discount;
	}

	@Override
	public Integer getStaffId() {
		return 1;
	}

	@Override
	public void setStaffId(Integer staffId) { }

	@Override
	public void setQuantity(Integer quantity) {}

	@Override
	public void setTaxRate(Double taxRate) {}

	@Override
	public void setSubtotal(Double subtotal) {}
}
