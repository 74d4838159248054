/*
 * Defines a kind of gift voucher: its face value, sale price, validity in days and display order,
 * the last shown with its name through NamedItem.
 */
package au.com.alrirex.model;

public class GiftVoucherMaster extends BaseEntity implements NamedItem {
	private static final long serialVersionUID = 3913094034874376780L;

	private String name;
	private Double value;
	private Double price;
	/**
	 * Primitive, so 0 when unset; GiftVoucher.getExpiryDate adds this many days to the issue or
	 * payment time, so 0 gives an expiry equal to that time.
	 */
	private int validDays;

	private Integer viewOrder;

	public int getValidDays() {
		return validDays;
	}

	public Double getValue() {
		return value;
	}

	/**
	 * Setter
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void setValidDays(int validDays) {
		this.validDays = validDays;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	public void setViewOrder(Integer viewOrder) {
		this.viewOrder = viewOrder;
	}

	/**
	 * Interface Implementation
	 */
	@Override
	public String getName() {
		return name;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	@Override
	public Integer getViewOrder() {
		return this.viewOrder;
	}

}
