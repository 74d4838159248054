/*
 * Plain record of a customer's pet, tied to its owner by customerId, holding descriptive details,
 * two dates and a free memo; apart from toString it has only accessors with no checks.
 */
package au.com.alrirex.model;

import java.util.Date;

public class Pet extends BaseEntity {

	/**
	 * Owner's id; only the number is kept, not a customer object.
	 */
	private Integer customerId;
	private String name;
	private String petType;
	private String petTypeDetail;
	private String breed;
	private String genderCode;
	/**
	 * Primitive, so it reads false until set rather than unknown.
	 */
	private boolean desexedFlg;
	private Date birthday;
	/**
	 * Nothing here checks this against birthday, and either date may stay null.
	 */
	private Date deceasedDate;
	private String vet;
	private String memo;

	private static final long serialVersionUID = 3116993971639873784L;

	public Date getBirthday() {
		return birthday;
	}

	public String getBreed() {
		return breed;
	}

	public Integer getCustomerId() {
		return customerId;
	}

	public Date getDeceasedDate() {
		return deceasedDate;
	}

	public String getGenderCode() {
		return genderCode;
	}

	public String getMemo() {
		return memo;
	}

	public String getPetType() {
		return petType;
	}

	public String getPetTypeDetail() {
		return petTypeDetail;
	}

	public String getVet() {
		return vet;
	}

	public boolean isDesexedFlg() {
		return desexedFlg;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public void setBreed(String breed) {
		this.breed = breed;
	}

	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}

	public void setDeceasedDate(Date deceasedDate) {
		this.deceasedDate = deceasedDate;
	}

	public void setDesexedFlg(boolean desexedFlg) {
		this.desexedFlg = desexedFlg;
	}

	public void setGenderCode(String genderCode) {
		this.genderCode = genderCode;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPetType(String petType) {
		this.petType = petType;
	}

	public void setPetTypeDetail(String petTypeDetail) {
		this.petTypeDetail = petTypeDetail;
	}

	public void setVet(String vet) {
		this.vet = vet;
	}

	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		return name;
	}

}
