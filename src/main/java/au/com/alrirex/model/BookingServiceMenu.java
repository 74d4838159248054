/*
 * Links a booking to one service menu entry, keeping the menu id and name both as its own fields
 * and inside a nested ServiceMenu object.
 */
package au.com.alrirex.model;

public class BookingServiceMenu extends BaseEntity {

	private Integer bookingId;

	// serviceMenuMaster
	private Integer serviceMenuMasterId;
	private String serviceMenuName;

	private ServiceMenu serviceMenuMaster = new ServiceMenu();

	private static final long serialVersionUID = 8126291595521207062L;

	public Integer getBookingId() {
		return bookingId;
	}

	public ServiceMenu getServiceMenu() {
		return serviceMenuMaster;
	}

	public Integer getServiceMenuMasterId() {
		return serviceMenuMasterId;
	}

	public String getServiceMenuName() {
		return serviceMenuName;
	}

	public void setBookingId(Integer bookingId) {
		this.bookingId = bookingId;
	}

	/**
	 * Replacing the nested object does not carry over serviceMenuMasterId or serviceMenuName, so
	 * call this before those setters; they copy their values into whichever object is current, and
	 * after a null here they throw.
	 */
	public void setServiceMenu(ServiceMenu serviceMenu) {
		this.serviceMenuMaster = serviceMenu;
	}

	public void setServiceMenuMasterId(Integer serviceMenuMasterId) {
		this.serviceMenuMasterId = serviceMenuMasterId;
		serviceMenuMaster.setId(serviceMenuMasterId);
	}

	public void setServiceMenuName(String serviceMenuName) {
		this.serviceMenuName = serviceMenuName;
		serviceMenuMaster.setMenu(serviceMenuName);
	}

}
