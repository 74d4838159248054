/*
 * Holds one uncollected-sale report row built from a Booking, an Invoice or both. The date, id,
 * customer name and amount getters prefer the invoice and fall back to the booking, and return
 * null or 0 when neither is set. isInvoiced and hasSr place the row in the report's groups.
 */
package au.com.alrirex.activity.report;

import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Invoice;

import java.util.Date;

public class UncollectedSale {
	
	private Booking booking;
	private Invoice invoice;
	
	public Booking getBooking() {
		return booking;
	}
	public Date getDate() {
		if (invoice != null) {
			return invoice.getInvoiceIssueDate();
		}
		if (booking != null) {
			return booking.getEndDateTime();
		}
		return null;
	}
	public Integer getPaymentId() {
		if (invoice != null) {
			return invoice.getId();
		}
		if (booking != null) {
			return booking.getId();
		}
		return null;
	}
	public String getInvoiceNo() {
		// The number is returned only when the invoice's flag is set, so an invoice without it
		// still yields null.
		if (invoice != null && invoice.isInvoiceFlg()) {
			return invoice.getInvoiceNo();
		}
		return null;
	}
	public String getCustomerName() {
		if (invoice != null) {
			return invoice.getCustomerName();
		}
		if (booking != null) {
			return booking.getCustomer().getName();
		}
		return null;
	}
	public Invoice getInvoice() {
		return invoice;
	}
	public double getSalesAmount() {
		if (invoice != null) {
			return invoice.getTotalAmount();
		}
		if (booking != null) {
			// Without an invoice, the amount is the booking's totalDuration() value.
			return booking.totalDuration();
		}
		return 0;
	}
	public boolean isInvoiced() {
		// A row counts as invoiced only while its invoice is unpaid.
		if (invoice != null && invoice.isUnpaidInvoice()) {
			return true;
		}
		return false;
	}
	public boolean hasSr() {
		if (booking != null && booking.isServiceComplete()) {
			return true;
		}
		return false;
	}
	public void setBooking(Booking booking) {
		this.booking = booking;
	}
	public void setInvoice(Invoice invoice) {
		this.invoice = invoice;
	}
	
}
