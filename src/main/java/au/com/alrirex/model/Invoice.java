/*
 * Holds one sale or invoice: booked services, goods and gift vouchers sold, vouchers redeemed,
 * payment details for up to two payment methods, and pre-summed totals set from outside. Derived
 * totals are worked out on each call by walking the three sale lists, while getSumGross,
 * getSumRefunds and getSumTax only add the stored sum fields. addTaxToSales and removeTaxFromSales
 * rewrite booking fees and goods sales in place when prices are not tax inclusive. Every total
 * read afterwards therefore reflects whichever of those two was called last.
 */
package au.com.alrirex.model;

import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.PriceCalculator;
import au.com.alrirex.util.Preferences;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Invoice extends BaseEntity {

	// invoice
	private Date invoiceIssueDate;
	private Date invoiceDueDate;
	/**
	 * Marks the record as an invoice; together with a null payment type code it makes
	 * isUnpaidInvoice true.
	 */
	private boolean invoiceFlg;
	
	// possibly null information
	private Integer customerId;
	private String customerName;
	private List<Booking> serviceSaleList;
	private List<SaleItem2> goodsSaleList;
	private List<GiftVoucherRedeem> voucherRedeemList;
	private Double sumBookingFee;
	private Double sumBookingFeeRefund;
	private Double sumGoodsSales;
	private Double sumGoodsSalesRefund;
	private Double sumGoodsTax;
	private Double sumBookingTip;
	private Double sumBookingTipRefund;
	private Double sumBookingTax;
	private Double sumTaxableGoodsSales;
	
	// gift voucher
	private Double sumVoucherSales;
	private Double sumVoucherRedeem;
	private List<GiftVoucher> voucherSaleList;
	
	// payment
	private Integer paymentNo;
	private PaymentMethod paymentMethod;
	private PaymentMethod paymentMethod2;
	private String paymentTypeCode;
	private String paymentTypeCode2;
	/**
	 * Read back as 0 when null, as are receive and receive2.
	 */
	private Double salesForPayment2;
	private Double receive;
	private Double receive2;
	private Date paymentDateTime;
	private Date refundDateTime;
	private Integer stylistId;
	private String memo;

	private static final long serialVersionUID = 2132837226011733804L;

	public void setMemo(final String memo) {
		this.memo = memo;
	}

	public void setPaymentDateTime(final Date paymentDateTime) {
		this.paymentDateTime = paymentDateTime;
	}

	/**
	 * Only when prices are entered without tax, replaces each booking fee and goods sale value
	 * with PriceCalculator.addTax at that item's own rate. Both lists must be non-null here, since
	 * they are iterated without a check. The change is in place and not guarded, so a second call
	 * adds tax again to values already taxed.
	 */
	public void addTaxToSales() {
		if(!Preferences.isTaxInclusiveFlg()) {
			for(Booking booking : getServiceSaleList()) {
				booking.setFee(PriceCalculator.addTax(booking.getFee(), booking.getTaxRate()));
			}
			for(SaleItem2 sale : getGoodsSaleList()) {
				AppLog.logDebug("Payment","org sale : " + sale.getSales());
				sale.setSales(PriceCalculator.addTax(sale.getSales(), sale.getTaxRate()));
				AppLog.logDebug("Payment","tax added : " + sale.getSales());
			}
		}
	}

	public void setPaymentMethod(final PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public void setPaymentMethod2(final PaymentMethod paymentMethod2) {
		this.paymentMethod2 = paymentMethod2;
	}

	public Integer getCustomerId() {
		return customerId;
	}

	public void setPaymentNo(final Integer paymentNo) {
		this.paymentNo = paymentNo;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setPaymentTypeCode(final String paymentTypeCode) {
		this.paymentTypeCode = paymentTypeCode;
	}

	public void setPaymentTypeCode2(final String paymentTypeCode2) {
		this.paymentTypeCode2 = paymentTypeCode2;
	}

	/**
	 * Adds getAmount of every goods item, booking and sold voucher, skipping a null list and any
	 * null amount, so an empty invoice gives 0. Example: goods amounts 10 and null plus one
	 * voucher of 20 give 30.
	 */
	public Double getTotalAmount() {
		double total = 0;
		if (getGoodsSaleList() != null) {
			for (SaleItem2 item : getGoodsSaleList()) {
				if (item.getAmount() != null) {
					total += item.getAmount();
				}
			}
		}
		
		if (getServiceSaleList() != null) {
			for (Booking booking : getServiceSaleList()) {
				if (booking.getAmount() != null) {
					total += booking.getAmount();
				}
			}
		}
		
		if (getVoucherSaleList() != null) {
			for (GiftVoucher record : getVoucherSaleList()) {
				if (record.getAmount() != null) {
					total += record.getAmount();
				}
			}
		}
		return total;
	}

	public void setReceive(final Double receive) {
		this.receive = receive;
	}

	public List<SaleItem2> getGoodsSaleList() {
		return goodsSaleList;
	}

	public void setReceive2(final Double receive2) {
		this.receive2 = receive2;
	}

	public Date getInvoiceDueDate() {
		return invoiceDueDate;
	}

	public void setRefundDateTime(final Date refundDateTime) {
		this.refundDateTime = refundDateTime;
	}

	public void setSalesForPayment2(final Double salesForPayment2) {
		this.salesForPayment2 = salesForPayment2;
	}

	public String getInvoiceNo() {
		// An unsaved invoice has no id yet, so the number comes from PaymentMgr.nextId, and that
		// call repeats on every read until the id is set.
		Integer no = id==null? PaymentMgr.nextId() : id;
		return "I" + FormatUtil.padInteger(no, 5);
	}

	public void setServiceSaleList(final List<Booking> serviceSaleList) {
		this.serviceSaleList = serviceSaleList;
	}

	public Date getInvoiceIssueDate() {
		return invoiceIssueDate;
	}

	public void setStylistId(Integer stylistId) {
		this.stylistId = stylistId;
	}

	public String getMemo() {
		return memo;
	}

	public void setSumBookingFee(final Double sumServiceFee) {
		this.sumBookingFee = sumServiceFee;
	}

	/**
	 * Unlike getTotalAmount this reads getSales and unboxes it, so a voucher with null sales
	 * throws; a null list gives 0.
	 */
	public Double getVoucherSalesTotal() {
		Double total = 0d;
		if (voucherSaleList != null) {
			for (GiftVoucher voucher : voucherSaleList) {
				total += voucher.getSales();
			}
		}
		return total;
	}

	public void setSumBookingFeeRefund(final Double sumServiceFeeRefund) {
		this.sumBookingFeeRefund = sumServiceFeeRefund;
	}

	/**
	 * Same rule as the voucher total: a null list gives 0, and a null sales value on any item
	 * throws.
	 */
	public Double getGoodsSalesTotal() {
		Double total = 0d;
		if (goodsSaleList != null) {
			for (SaleItem2 item : goodsSaleList) {
				total += item.getSales();
			}
		}
		return total;
		
	}

	public void setSumBookingTax(final Double sumServiceTax) {
		this.sumBookingTax = sumServiceTax;
	}

	/**
	 * Sums booking fees as they stand, so the result depends on any earlier addTaxToSales or
	 * removeTaxFromSales call.
	 */
	public Double getServiceSalesTotal() {
		if(serviceSaleList == null) {
			return 0d;
		}
		
		Double total = 0d;
		for (Booking booking : serviceSaleList) {
			total += booking.getFee();
		}
		return total;
	}

	public void setSumBookingTip(final Double sumServiceTip) {
		this.sumBookingTip = sumServiceTip;
	}

	/**
	 * Includes tips through getServiceSalesForPayment2, which getNetTotal leaves out. Example:
	 * fees 50, goods 20, vouchers 0 and tips 5 give 75.
	 */
	public Double getTotalSales() {
		return getServiceSalesTotal() + getGoodsSalesTotal() + getVoucherSalesTotal() + getServiceSalesForPayment2();
	}

	public void setSumBookingTipRefund(final Double sumServiceTipRefund) {
		this.sumBookingTipRefund = sumServiceTipRefund;
	}

	public Date getPaymentDateTime() {
		return paymentDateTime;
	}

	public void setSumGoodsSales(final Double sumProductSales) {
		this.sumGoodsSales = sumProductSales;
	}

	public PaymentMethod getPaymentMethod() {
		return this.paymentMethod;
	}

	public void setSumGoodsSalesRefund(final Double sumProductSalesRefund) {
		this.sumGoodsSalesRefund = sumProductSalesRefund;
	}

	public PaymentMethod getPaymentMethod2() {
		return paymentMethod2;
	}

	public void setSumGoodsTax(final Double sumProductTax) {
		this.sumGoodsTax = sumProductTax;
	}

	public Integer getPaymentNo() {
		return paymentNo;
	}

	public void setSumVoucherRedeem(final Double sumVoucherRedeem) {
		this.sumVoucherRedeem = sumVoucherRedeem;
	}

	public String getPaymentTypeCode() {
		return paymentTypeCode;
	}

	public void setSumVoucherSales(final Double sumVoucherSales) {
		this.sumVoucherSales = sumVoucherSales;
	}

	public String getPaymentTypeCode2() {
		return paymentTypeCode2;
	}

	public void setVoucherRedeemList(final List<GiftVoucherRedeem> voucherRedeemList) {
		this.voucherRedeemList = voucherRedeemList;
	}

	public Double getReceive() {
		return receive==null? 0 : receive;
	}

	public void setVoucherSaleList(final List<GiftVoucher> voucherSaleList) {
		this.voucherSaleList = voucherSaleList;
	}

	public Double getReceive2() {
		return receive2==null? 0 : receive2;
	}

	/**
	 * Mirrors addTaxToSales with the same condition and the same two lists, passing each value
	 * through PriceCalculator.removeTax; repeat calls are not guarded either.
	 */
	public void removeTaxFromSales() {
		if(!Preferences.isTaxInclusiveFlg()) {
			for(Booking booking : getServiceSaleList()) {
				booking.setFee(PriceCalculator.removeTax(booking.getFee(), booking.getTaxRate()));
			}
			for(SaleItem2 sale : getGoodsSaleList()) {
				sale.setSales(PriceCalculator.removeTax(sale.getSales(), sale.getTaxRate()));
			}
		}
	}

	public Date getRefundDateTime() {
		return refundDateTime;
	}

	/**
	 * Adds each booking's subtotal plus its refund tip and each goods item's subtotal. It relies
	 * on stored subtotals rather than PriceCalculator, and any null among them throws on unboxing.
	 */
	public Double getTaxTotal() {
		Double tax = 0d;
		if (serviceSaleList != null) {
			for (Booking booking : serviceSaleList) {
				tax += booking.getSubtotal() + booking.getRefundTip();
			}
		}

		if (goodsSaleList != null) {
			for (SaleItem2 sale : goodsSaleList) {
				tax += sale.getSubtotal();
			}
		}
		return tax;
	}

	/**
	 * Covers fees, goods and vouchers without tips; when prices are not tax inclusive, the tax
	 * from getTaxAmount is taken off. Example: 110 in sales with 10 extracted tax gives 100 in
	 * that mode and 110 otherwise.
	 */
	public Double getNetTotal() {
		Double total = getServiceSalesTotal() + getGoodsSalesTotal() + getVoucherSalesTotal();
		if (!Preferences.isTaxInclusiveFlg()) {
			total -= getTaxAmount();
		}
		return total;
	}

	public Double getSalesForPayment2() {
		return salesForPayment2==null? 0 : salesForPayment2;
	}

	public List<Booking> getServiceSaleList() {
		return serviceSaleList;
	}

	public Integer getStylistId() {
		return stylistId;
	}

	public Double getSumBookingTip() {
		return sumBookingTip;
	}

	/**
	 * These three add the stored sum fields directly, so each field they use must be set first or
	 * unboxing a null throws.
	 */
	public Double getSumGross() {
		return sumBookingFee + sumGoodsSales + sumVoucherSales + sumBookingTip;
	}

	public Double getSumRefunds() {
		return sumBookingFeeRefund + sumBookingTipRefund + sumGoodsSalesRefund;
	}

	public Double getSumTax() {
		return sumGoodsTax + sumBookingTax;
	}

	public Double getSumVoucherRedeem() {
		return sumVoucherRedeem;
	}

	/**
	 * Groups extracted tax by tax rate in a TreeMap, so keys come out in ascending rate order.
	 * Items whose extracted tax is 0 are left out, and a null tax rate throws because TreeMap
	 * compares keys. Example: two items at one rate extracting 10 and 5 yield a single entry of
	 * 15.
	 */
	public Map<Double, Double> getSalesByCategory() {
		Map<Double, Double> map = new TreeMap<Double, Double>();
		if (serviceSaleList != null) {
			for (Booking booking : serviceSaleList) {
				Double item = PriceCalculator.extractTax(booking.getFee(), booking.getTaxRate());
				if (item != 0) {
					Double current = map.get(booking.getTaxRate());
					current = (current == null) ? 0 : current;
					map.put(booking.getTaxRate(), current + item);
				}
			}
		}

		if (goodsSaleList != null) {
			for (SaleItem2 sale : goodsSaleList) {
				Double item = PriceCalculator.extractTax(sale.getSales(), sale.getTaxRate());
				if (item != 0) {
					Double current = map.get(sale.getTaxRate());
					current = (current == null) ? 0 : current;
					map.put(sale.getTaxRate(), current + item);
				}
			}
		}
		return map;
	}

	/**
	 * Totals PriceCalculator.extractTax over every booking fee and goods sale at its own rate;
	 * unlike getSalesByCategory it keeps zero results, which leave the sum unchanged.
	 */
	public Double getTaxAmount() {
		Double tax = 0d;
		if (serviceSaleList != null) {
			for (Booking booking : serviceSaleList) {
				tax += PriceCalculator.extractTax(booking.getFee(), booking.getTaxRate());
			}
		}

		if (goodsSaleList != null) {
			for (SaleItem2 sale : goodsSaleList) {
				tax += PriceCalculator.extractTax(sale.getSales(), sale.getTaxRate());
			}
		}
		return tax;
	}

	/**
	 * Sums the tip of each booking, skipping null tips; getTotalSales adds this on top of the
	 * fees.
	 */
	public Double getServiceSalesForPayment2() {
		Double total = 0d;
		if (serviceSaleList != null) {
			for (Booking booking : serviceSaleList) {
				if (booking.getTip() != null) {
					total += booking.getTip();
				}
			}
		}
		return total;
	}

	/**
	 * Returns a primitive, so each redeem value is unboxed and a null one throws; a null list
	 * gives 0.
	 */
	public double getVoucherRedeemTotal() {
		double total = 0d;
		if (voucherRedeemList != null) {
			for (GiftVoucherRedeem redeem : voucherRedeemList) {
				total += redeem.getRedeemValue();
			}
		}
		return total;
	}

	public List<GiftVoucher> getVoucherSaleList() {
		return voucherSaleList;
	}

	public boolean isInvoiceFlg() {
		return invoiceFlg;
	}
	
	public boolean isOverdue() {
		// Short-circuits, so the due date is read only for unpaid invoices; an unpaid invoice with
		// a null due date throws from Date.after.
		return isUnpaidInvoice() && new Date().after(getInvoiceDueDate());
	}
	
	public boolean hasPaymentType() {
		return getPaymentTypeCode() != null;
	}

	public boolean isUnpaidInvoice() {
		// True only for invoice records with no payment type code yet; once setPaymentTypeCode
		// receives a value, the invoice counts as paid.
		return paymentTypeCode == null && isInvoiceFlg();
	}

	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setGoodsSaleList(List<SaleItem2> goodsSaleList) {
		this.goodsSaleList = goodsSaleList;
	}

	public void setInvoiceDueDate(Date invoiceDueDate) {
		this.invoiceDueDate = invoiceDueDate;
	}

	public void setInvoiceFlg(boolean invoiceFlg) {
		this.invoiceFlg = invoiceFlg;
	}

	public void setInvoiceIssueDate(Date invoiceIssueDate) {
		this.invoiceIssueDate = invoiceIssueDate;
	}

}
