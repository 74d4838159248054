/*
 * Holds one appointment: its time span, its stylist and customer (each as an id plus an optional
 * loaded object), the list of booked service menus, payment and refund figures, and photo and
 * drawing strings. It also acts as a SaleItem3 line: amount maps to fee and subtotal to
 * refundPrice, while quantity and staff id are fixed at 1 and their setters ignore their
 * arguments. Helper methods build a text summary of the booked menus, sum their prices through
 * AppDataCache, test the -10 and -11 sentinel ids, and make a partial copy that shares stylist,
 * customer and menu list with the original.
 */
package au.com.alrirex.model;

import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Booking extends BaseEntity implements SaleItem3 {

	private static final long serialVersionUID = 8158639925551806244L;

	private String drawing1;

	private String drawing2;

	private String photo1;

	private String photo2;

	private String photo3;

	private Date endDateTime;

	private Double fee;

	private long googleCalendarEventId;

	private boolean isGoogleCalendarEvent;

	private String memo;

	private Date reminderSentDateTime;

	private Date startDateTime;

	private Double tip;

	private boolean serviceCompleteFlg;

	private boolean newCustomerFlg;

	private boolean onlineBookingFlg;

	private boolean nonNamedFlg;

	private Double breakLength;

	private Double breakOffset;

	/**
	 * This id can be set without the customer object, or the reverse, which is why
	 * isWalkInCustomer checks both.
	 */
	private Integer customerId;

	private Integer masterBookingId;

	private Integer stylistId;

	private Double discount;

	private Double taxRate;

	private KennelSchedule stylist;

	private Customer customer;

	private Invoice payment;

	private Integer paymentId;

	/**
	 * Backs the SaleItem3 subtotal: setSubtotal writes this field, and getSubtotal reads it and
	 * returns 0 when it is null.
	 */
	private Double refundPrice;

	private Double refundTip;

	private int colorOffset;

	private List<BookingServiceMenu> serviceMenuList;

	public void setPayment(Invoice payment) {
		this.payment = payment;
	}

	public void setPaymentId(Integer paymentId) {
		this.paymentId = paymentId;
	}

	/**
	 * Copies references, not contents. The copy and this booking share one serviceMenuList,
	 * stylist and customer, so a change to the list through either booking shows in both. Times,
	 * fee, tip, discount, payment, flags and media keep the defaults of a new instance.
	 */
	public Booking copyBasics() {
		Booking booking = new Booking();
		booking.setStylist(this.stylist);
		booking.setStylistId(this.stylistId);
		booking.setServiceMenuList(this.serviceMenuList);
		booking.setBreakLength(this.breakLength);
		booking.setBreakOffset(this.breakOffset);
		booking.setCustomer(this.customer);
		booking.setCustomerId(this.customerId);
		booking.setMasterBookingId(this.masterBookingId);
		booking.setMemo(this.memo);
		return booking;
	}

	public void setPhoto1(String photo1) {
		this.photo1 = photo1;
	}

	public void setPhoto2(String photo2) {
		this.photo2 = photo2;
	}

	public Double getBreakLength() {
		return breakLength;
	}

	public void setPhoto3(String photo3) {
		this.photo3 = photo3;
	}

	public void setRefundTip(Double refundTip) {
		this.refundTip = refundTip;
	}

	public Double getBreakOffset() {
		return breakOffset;
	}

	public Customer getCustomer() {
		return customer;
	}

	public List<BookingServiceMenu> getServiceMenuList() {
		return serviceMenuList;
	}

	public Integer getCustomerId() {
		return customerId;
	}

	public void setStylist(KennelSchedule stylist) {
		this.stylist = stylist;
	}

	public String getDrawing1() {
		return drawing1;
	}

	public void setStylistId(Integer stylistId) {
		this.stylistId = stylistId;
	}

	public String getDrawing2() {
		return drawing2;
	}

	public void setTip(Double tip) {
		this.tip = tip;
	}

	public Date getEndDateTime() {
		return endDateTime;
	}

	public Double getFee() {
		return fee;
	}

	public void setReminderSentDateTime(Date reminderSentDateTime) {
		this.reminderSentDateTime = reminderSentDateTime;
	}

	public void setStartDateTime(Date startDateTime) {
		this.startDateTime = startDateTime;
	}

	public long getGoogleCalendarEventId() {
		return googleCalendarEventId;
	}

	public boolean isGoogleCalendarEvent() {
		return isGoogleCalendarEvent;
	}

	// -11 marks a booking without an assigned stylist
	public boolean isStylistUnassigned() {
		// The null check must come first, because comparing a null Integer with an int literal
		// unboxes it and throws NullPointerException.
		return stylistId != null && stylistId == -11;
	}


	@Override
	public Double getDiscount() {
		return discount;
	}

	@Override
	public void setAmount(Double price) {
		// Amount and fee are one value: setAmount writes fee and getAmount reads it, so a null fee
		// comes back as a null amount.
		setFee(price);
	}

	@Override
	public void setDiscount(Double subtotal) {
		// Despite the parameter name, this stores the discount, not the subtotal.
		this.discount = subtotal;
	}

	@Override
	public void setTaxRate(Double rate) {
		this.taxRate = rate;
	}

	@Override
	public Integer getStaffId() {
		// Always 1, whatever setStaffId was given, because the setter below discards its argument.
		return 1;
	}

	@Override
	public void setStaffId(Integer staffId) {
	}

	public void setEndDateTime(Date endDateTime) {
		this.endDateTime = endDateTime;
	}

	@Override
	public void setSubtotal(Double subtotal) {
		this.refundPrice = subtotal;
	}

	public void setFee(Double fee) {
		this.fee = fee;
	}

	public void setGoogleCalendarEvent(boolean isGoogleCalendarEvent) {
		this.isGoogleCalendarEvent = isGoogleCalendarEvent;
	}

	public void setGoogleCalendarEventId(long googleCalendarEventId) {
		this.googleCalendarEventId = googleCalendarEventId;
	}

	public void setMasterBookingId(Integer masterBookingId) {
		this.masterBookingId = masterBookingId;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setNewCustomer(boolean newCustomer) {
		this.newCustomerFlg = newCustomer;
	}

	public void setNonNamed(boolean nonNamed) {
		this.nonNamedFlg = nonNamed;
	}

	public void setOnlineBooking(boolean onlineBooking) {
		this.onlineBookingFlg = onlineBooking;
	}

	@Override
	public Integer getQuantity() {
		// Fixed at 1, and setQuantity ignores its argument.
		return 1;
	}

	@Override
	public void setQuantity(Integer n) {
	}

	// for SaleItem3 interface
	@Override
	public Double getSubtotal() {
		return refundPrice == null ? 0 : refundPrice;
	}

	public Integer getPaymentId() {
		return paymentId;
	}

	public String getPhoto1() {
		return photo1;
	}

	public String getPhoto2() {
		return photo2;
	}

	public String getPhoto3() {
		return photo3;
	}

	public Double getRefundTip() {
		// A null value reads as 0, as in getSubtotal, while getTip returns null unchanged.
		return (refundTip == null ? 0 : refundTip);
	}

	public Date getReminderSentDateTime() {
		return reminderSentDateTime;
	}

	public Date getStartDateTime() {
		return startDateTime;
	}

	@Override
	public Double getTaxRate() {
		return taxRate;
	}

	public KennelSchedule getStylist() {
		return stylist;
	}

	public Integer getStylistId() {
		return stylistId;
	}

	public Double getTip() {
		return tip;
	}

	@Override
	public Double getAmount() {
		return this.getFee();
	}

	public String getMemo() {
		return memo;
	}

	public Integer getMasterBookingId() {
		return masterBookingId;
	}

	public boolean isNewCustomer() {
		return newCustomerFlg;
	}

	public boolean isNonNamed() {
		return nonNamedFlg;
	}

	public boolean isOnlineBooking() {
		return onlineBookingFlg;
	}

	/**
	 * Groups the booked entries by ServiceMenu, relying on its equals and hashCode, and writes
	 * each as its name with " * n" when it repeats. For example, menus [Cut, Cut, Wash] give "Cut
	 * * 2, Wash" on one line, or the two names on separate lines. Entries with no loaded
	 * ServiceMenu are skipped, and the output follows HashMap iteration order, not booking order.
	 */
	public String serviceMenuSummary(boolean isOneLine) {
		if (getServiceMenuList() == null || getServiceMenuList().size() == 0) return "";
		Map<ServiceMenu, Integer> menuMap = new HashMap<>();
		int count;
		for (BookingServiceMenu bsm : getServiceMenuList()) {
			ServiceMenu menu = bsm.getServiceMenu();
			if (menu == null) continue;
			count = menuMap.get(menu) == null ? 0 : menuMap.get(menu);
			menuMap.put(menu, count + 1);
		}
		List<String> list = new ArrayList<>();
		for (Map.Entry<ServiceMenu, Integer> entry : menuMap.entrySet()) {
			if(entry.getValue() > 1) {
				list.add(String.format("%s * %d", entry.getKey().getName(), entry.getValue()));
			} else {
				list.add(String.format("%s", entry.getKey().getName()));
			}
		}
		return FormatUtil.joinList(list, isOneLine ? ", " : "\n");
	}

	public boolean isServiceComplete() {
		return serviceCompleteFlg;
	}

	// -10 is the id of the walk-in customer
	public boolean isWalkInCustomer() {
		// True if either the id field or the loaded customer's id is -10, so a booking with only
		// one of the two set is still recognised.
		return (getCustomerId() != null && getCustomerId() == -10) ||
				(getCustomer() != null && getCustomer().getId() != null && getCustomer().getId() == -10);
	}

	public void setBreakLength(Double breakLength) {
		this.breakLength = breakLength;
	}

	public void setBreakOffset(Double breakOffset) {
		this.breakOffset = breakOffset;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}

	public void setDrawing1(String drawing1) {
		this.drawing1 = drawing1;
	}

	public void setDrawing2(String drawing2) {
		this.drawing2 = drawing2;
	}

	public void setServiceCompleteFlg(boolean serviceCompleteFlg) {
		this.serviceCompleteFlg = serviceCompleteFlg;
	}

	public void setServiceMenuList(List<BookingServiceMenu> serviceMenuList) {
		this.serviceMenuList = serviceMenuList;
	}

	/**
	 * Sums the prices of the service menus; checkout and the uncollected-sales report use it as
	 * the booking's price. Throws NullPointerException when no menu list is set, unlike
	 * serviceMenuSummary.
	 */
	public double totalDuration() {
		// Each entry's price comes from AppDataCache by the entry's master id, not from the entry
		// itself. For example, menus priced 30.0 and 45.0 give 75.0.
		double duration = 0.0;
		for (BookingServiceMenu booking : getServiceMenuList()) {
			duration += AppDataCache.getItem(booking.getServiceMenuMasterId()).getPrice();
		}
		return duration;
	}
}
