/*
 * Holds one sold line with its sales amount, optional quantity, stylist and payment time, and
 * derives the stylist's commission from it. Commission is sales times rate over 100. Lines with a
 * quantity use the stored commissionRate. Lines without one take the rate from the plan
 * StylistCommissionMgr finds effective for the stylist at the payment time, tiered by
 * immediateSales.
 */
package au.com.alrirex.model;

import java.util.Date;

import au.com.alrirex.dao.StylistCommissionMgr;

public class SaleItem extends BaseEntity {

	private Integer bookingId;
	private Integer goodsSaleId;
	private Integer paymentId;
	private String itemName;
	private Integer qty;
	private Double sales;
	/**
	 * Chooses the plan tier. When the effective plan has a non-null threshold, this must be set,
	 * since the comparison unboxes it.
	 */
	private Double immediateSales;
	private Double commissionRate;
	private Integer stylistId;
	private String stylistName;
	private Integer viewOrder;

	private Date paymentDateTime;

	/**
	 * The rate is a percentage. For example, sales 200 at rate 15 gives 200 * (15 / 100) = 30. A
	 * null rate counts as 0, as the commission list shows it; a null sales throws
	 * NullPointerException on unboxing.
	 */
	public Double getCommissionAmount() {
		Double rate = getCommissionRate();
		return sales * ((rate == null ? 0 : rate) / 100);
	}

	/**
	 * For a line without a quantity, this recomputes the rate on every call and writes it into
	 * commissionRate, replacing any value set earlier. With no effective plan it returns 0 and
	 * leaves the field untouched.
	 */
	public Double getCommissionRate() {
		// 数量あり商品は保存されたレートを返す
		if (isWithoutQty()) {
			// 数量なし商品は支払日時点で有効なプランから都度レートを決める
			CommissionPlan plan = StylistCommissionMgr.findEffective(stylistId, paymentDateTime);
			if (plan == null) {
				return 0d;
			} else {
				// 閾値2以上ならレート3、閾値1以上ならレート2、それ以外はレート1
				if (plan.getRateChangeThreshold2() != null && immediateSales >= plan.getRateChangeThreshold2()) {
					commissionRate = plan.getPrimaryRate3();
				} else if (plan.getRateChangeThreshold1() != null && immediateSales >= plan.getRateChangeThreshold1()) {
					commissionRate = plan.getPrimaryRate2();
				} else {
					commissionRate = plan.getPrimaryRate1();
				}
			}
		}
		return commissionRate;
	}

	public String getItemName() {
		return itemName;
	}

	public Date getPaymentDateTime() {
		return paymentDateTime;
	}

	public Integer getQty() {
		return qty;
	}

	public Double getSales() {
		return sales;
	}

	public Integer getStylistId() {
		return stylistId;
	}

	public String getStylistName() {
		return stylistName;
	}

	public boolean hasQty() {
			// Only null counts as no quantity, so a quantity of 0 still uses the stored rate.
			return qty != null;

	}

	public boolean isWithoutQty() {
		return !hasQty();
	}

	public void setCommissionRate(Double commissionRate) {
		this.commissionRate = commissionRate;
	}

	public void setImmediateSales(Double immediateSales) {
		this.immediateSales = immediateSales;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public void setPaymentDateTime(Date paymentDateTime) {
		this.paymentDateTime = paymentDateTime;
	}

	public void setPaymentId(Integer paymentId) {
		this.paymentId = paymentId;
	}

	public void setQty(Integer qty) {
		this.qty = qty;
	}

	public void setSales(Double sales) {
		this.sales = sales;
	}

	public void setStylistId(Integer stylistId) {
		this.stylistId = stylistId;
	}

	public void setStylistName(String stylistName) {
		this.stylistName = stylistName;
	}

	public void setViewOrder(Integer viewOrder) {
		this.viewOrder = viewOrder;
	}
}
