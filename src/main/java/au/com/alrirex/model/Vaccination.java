/*
 * Records one vaccination given to a pet, linked by customer and pet ids, with apply and expiry
 * dates and a memo, and presents itself as a NamedItem.
 */
package au.com.alrirex.model;

import au.com.alrirex.util.FormatUtil;
import java.util.Date;

public class Vaccination extends BaseEntity implements NamedItem {

	private Integer customerId;
	private Integer petId;
	private String vaccination;
	private Date applyDate;
	private Date expiryDate;
	private String memo;

	public Date getApplyDate() {
		return applyDate;
	}

	public Integer getCustomerId() {
		return customerId;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public String getMemo() {
		return memo;
	}

	public Integer getPetId() {
		return petId;
	}

	public String getVaccination() {
		return vaccination;
	}

	public void setApplyDate(Date applyDate) {
		this.applyDate = applyDate;
	}

	public void setCustomerId(Integer id) {
		this.customerId = id;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setPetId(Integer id) {
		this.petId = id;
	}

	public void setVaccination(String vaccination) {
		this.vaccination = vaccination;
	}
	
	@Override
	public String getName() {
		return String.format("%s : %s", vaccination, FormatUtil.formatDate(applyDate));
	}

	@Override
	public Integer getViewOrder() {
		return 0;
	}

}
