/*
 * Holds a customer record: contact details, referral link, visit and sales totals, loyalty points,
 * and flags that shape how the record appears in searches. The int constructor builds a walk-in
 * placeholder when given -10, and isWalkIn recognises that same id later. isBirthdayNear compares
 * only month and day, checking the birthday in three adjacent years against a 30-day window around
 * a given date. toString switches to a phone-prefixed label when one of the phone search flags is
 * set.
 */
package au.com.alrirex.model;

import java.util.Calendar;
import java.util.Date;

import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.LabelLookup;
import net.tapgroom.R;

public class Customer extends BaseEntity {

	private static final long serialVersionUID = 8188982533735366727L;

	private String aliasName;
	private String name;
	private String genderCode;
	private Date birthday;
	private String zipCode;
	private String address;
	private String phoneNumber;
	private String phoneNumber2;
	private String email;

	private Integer referralCustomerId;
	private String referralCustomerName;
	private String memo;
	private String alert;
	private int visitCount;
	private Date latestVisitDate;
	private Double totalSales;

	private String breedForSearch;
	private String petNameForSearch;

	private Date lastPointAcquireDate;
	private int currentPoint;
	private int lifetimePoint;

	private boolean whatsappFlg;
	private boolean lineFlg;

	private int referralCount;
	private String latestPhoto;

	private boolean isSelected;
	/**
	 * When set, toString puts the first phone before the name; this flag is checked before
	 * phone2SearchFlg, so it wins if both are set.
	 */
	private boolean phone1SearchFlg;
	private boolean phone2SearchFlg;

	public Customer() {

	}

	/**
	 * Any id is stored, but only -10 also gets the walk-in label as its name and gender code "10".
	 * Other ids leave every other field at its default.
	 */
	public Customer(int i) {
		this();
		setId(i);
		if (i == -10) {
			setId(-10);
			setName(LabelLookup.getLabelById(R.string.walk_in));
			setGenderCode("10");
		}
	}

	public void setReferralCustomerId(Integer referralCustomerId) {
		this.referralCustomerId = referralCustomerId;
	}

	public void setReferralCustomerName(String referralCustomerName) {
		this.referralCustomerName = referralCustomerName;
	}

	public String getAddress() {
		return address;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public void setTotalSales(Double totalSales) {
		this.totalSales = totalSales;
	}

	public String getAlert() {
		return alert;
	}

	public void setVisitCount(int visitCount) {
		this.visitCount = visitCount;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setWhatsappFlg(boolean whatsappFlg) {
		this.whatsappFlg = whatsappFlg;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public Date getBirthday() {
		return birthday;
	}

	public String getBreedForSearch() {
		return breedForSearch;
	}

	public int getCurrentPoint() {
		return currentPoint;
	}

	public String getEmail() {
		return email;
	}

	public String getGenderCode() {
		return genderCode;
	}

	public Date getLastPointAcquireDate() {
		return lastPointAcquireDate;
	}

	public String getLatestPhoto() {
		return latestPhoto;
	}

	public Date getLatestVisitDate() {
		return latestVisitDate;
	}

	public int getLifetimePoint() {
		return lifetimePoint;
	}

	public String getMemo() {
		return memo;
	}

	public String getPetNameForSearch() {
		return petNameForSearch;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getPhoneNumber2() {
		return phoneNumber2;
	}

	public int getReferralCount() {
		return referralCount;
	}

	public Integer getReferralCustomerId() {
		return referralCustomerId;
	}

	public String getReferralCustomerName() {
		return referralCustomerName;
	}

	public Double getTotalSales() {
		return totalSales;
	}

	public int getVisitCount() {
		return visitCount;
	}

	public String getZipCode() {
		return zipCode;
	}

	/**
	 * Returns false for a null birthday. Otherwise it returns true when the birthday's month and
	 * day lie within 15 days either side of now's, with the year ignored.
	 */
	public boolean isBirthdayNear(Date now) {
		if (birthday == null)
			return false;

		boolean result = false;
		Calendar cal = Calendar.getInstance();
		// 年を2000年に揃えて月日だけで比較する
		cal.setTime(birthday);
		// 2000 is a leap year, so a 29 February birthday keeps its day here.
		cal.set(Calendar.YEAR, 2000);
		Date split = cal.getTime();
		// The same month and day in 1999 and 2001 catch windows that cross the year end. Example:
		// now 28 December gives a window from 13 December 2000 to 12 January 2001; a 5 January
		// birthday misses as 5 January 2000 but matches as 5 January 2001.
		cal.add(Calendar.YEAR, -1);
		Date splitPrev = cal.getTime();
		cal.add(Calendar.YEAR, 2);
		Date splitNext = cal.getTime();

		cal.setTime(now);
		cal.set(Calendar.YEAR, 2000);
		// The upper bound is 15 days after now, and the lower bound, taken next, is 15 days
		// before. before and after are strict, so both ends are excluded and the time of day of
		// both dates counts at the edges.
		cal.add(Calendar.DAY_OF_YEAR, 15);

		Date neverBefore = cal.getTime();
		cal.add(Calendar.DAY_OF_YEAR, -30);

		Date neverAfter = cal.getTime();
		if ((split.before(neverBefore) && split.after(neverAfter))
				|| (splitPrev.before(neverBefore) && splitPrev.after(neverAfter))
				|| (splitNext.before(neverBefore) && splitNext.after(neverAfter))) {
			result = true;
		}
		AppLog.logDebugFormatted("Customer", "birthday %s < %s < %s close? %b", FormatUtil.formatDate(neverAfter), FormatUtil.formatDate(split), FormatUtil.formatDate(neverBefore), result);

		return result;
	}

	public boolean isLineFlg() {
		return lineFlg;
	}

	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * -10 is the id the walk-in constructor assigns; a null id is never a walk-in.
	 */
	public boolean isWalkIn() {
		return getId() != null && getId().intValue() == -10;
	}

	public boolean isWhatsappFlg() {
		return whatsappFlg;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public void setCurrentPoint(int currentPoint) {
		this.currentPoint = currentPoint;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setGenderCode(String genderCode) {
		this.genderCode = genderCode;
	}

	public void setLastPointAcquireDate(Date lastPointAcquireDate) {
		this.lastPointAcquireDate = lastPointAcquireDate;
	}

	public void setLatestPhoto(String latestPhoto) {
		this.latestPhoto = latestPhoto;
	}

	public void setLatestVisitDate(Date latestVisitDate) {
		this.latestVisitDate = latestVisitDate;
	}

	public void setLifetimePoint(int lifetimePoint) {
		this.lifetimePoint = lifetimePoint;
	}

	public void setLineFlg(boolean lineFlg) {
		this.lineFlg = lineFlg;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setName(String name) {
		this.name = name;
	};

	@Override
	public String toString() {
		// The chosen phone goes through FormatUtil.keepDigits and is followed by the name in
		// parentheses. With neither flag set the bare name is returned, which may be null.
		if (phone1SearchFlg)
			return String.format("%s (%s)", FormatUtil.keepDigits(phoneNumber), name);

		if (phone2SearchFlg)
			return String.format("%s (%s)", FormatUtil.keepDigits(phoneNumber2), name);

		return name;
	}

	public void setPetNameForSearch(String petNameForSearch) {
		this.petNameForSearch = petNameForSearch;
	}

	public void setPhone1SearchFlg(boolean phone1SearchFlg) {
		this.phone1SearchFlg = phone1SearchFlg;
	}

	public void setPhone2SearchFlg(boolean phone2SearchFlg) {
		this.phone2SearchFlg = phone2SearchFlg;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setPhoneNumber2(String phoneNumber2) {
		this.phoneNumber2 = phoneNumber2;
	}

	public void setReferralCount(int referralCount) {
		this.referralCount = referralCount;
	}

}
