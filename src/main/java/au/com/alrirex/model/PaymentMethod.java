/*
 * Describes a way of paying, with a display name, process type code, surcharge and view order,
 * exposed through NamedItem for named, ordered lists.
 */
package au.com.alrirex.model;

public class PaymentMethod extends BaseEntity implements NamedItem {

	private String processTypeCode;
	private String name;
	private Double surcharge;
	private Integer viewOrder;

	private static final long serialVersionUID = -2442454908126810395L;

	public String getProcessTypeCode() {
		return processTypeCode;
	}

	public Double getSurcharge() {
		return surcharge;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProcessTypeCode(String processTypeCode) {
		this.processTypeCode = processTypeCode;
	}

	public void setSurcharge(Double surcharge) {
		this.surcharge = surcharge;
	}

	public void setViewOrder(Integer viewOrder) {
		this.viewOrder = viewOrder;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Integer getViewOrder() {
		return viewOrder;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
