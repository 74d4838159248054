package au.com.alrirex.model;

public class GiftVoucherRedeem extends BaseEntity {
	private static final long serialVersionUID = 377185701149557278L;

	private Integer giftVoucherId;
	private Integer paymentId;
	private Double redeemValue;

	private GiftVoucher giftVoucher;
	private Invoice payment;

	public GiftVoucher getGiftVoucher() {
		return giftVoucher;
	}

	/**
	 * @return the giftVoucherId
	 */
	public Integer getGiftVoucherId() {
		return giftVoucherId;
	}

	/**
	 * @return the payment
	 */
	public Invoice getPayment() {
		return payment;
	}

	/**
	 * @return the paymentId
	 */
	public Integer getPaymentId() {
		return paymentId;
	}

	/**
	 * @return the redeemValue
	 */
	public Double getRedeemValue() {
		return redeemValue;
	}

	/**
	 * @param giftVoucher the giftVoucher to set
	 */
	public void setGiftVoucher(GiftVoucher giftVoucher) {
		// Keeps giftVoucherId in step with the object. A null voucher leaves the previous id in
		// place.
		this.giftVoucher = giftVoucher;
		if ( giftVoucher != null ) this.giftVoucherId = giftVoucher.getId();
	}

	/**
	 * @param giftVoucherId the giftVoucherId to set
	 */
	public void setGiftVoucherId(Integer giftVoucherId) {
		this.giftVoucherId = giftVoucherId;
	}

	/**
	 * @param payment the payment to set
	 */
	public void setPayment(Invoice payment) {
		this.payment = payment;
		// Payment must not be null. Its id is copied now, so an id the invoice gets later is not
		// picked up.
		this.paymentId = payment.getId();
	}

	/**
	 * @param paymentId the paymentId to set
	 */
	public void setPaymentId(Integer paymentId) {
		this.paymentId = paymentId;
	}

	/**
	 * @param redeemValue the redeemValue to set
	 */
	public void setRedeemValue(Double redeemValue) {
		this.redeemValue = redeemValue;
	}

}
