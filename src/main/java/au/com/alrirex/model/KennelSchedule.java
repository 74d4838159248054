/*
 * Holds a weekly schedule with a start time, an end time and a flag for each day, plus a name and
 * a display order. The getters ending in 2 resolve a day's effective hours: they use the stored
 * time only when the day's flag is clear and the time is set, and otherwise the matching weekday
 * default from Preferences. getStartTime, getEndTime and isDayEnabled take a day number, 2 for
 * Monday through 7 for Saturday, with every other number meaning Sunday, and pass it to those
 * per-day methods. The record with id -11 is the kennel, which falls back to a label when unnamed.
 */
package au.com.alrirex.model;

import java.util.Date;

import au.com.alrirex.util.LabelLookup;
import au.com.alrirex.util.Preferences;
import net.tapgroom.R;

public class KennelSchedule extends BaseEntity implements NamedItem {

	private static final long serialVersionUID = -4585965525510897137L;

	/**
	 * Returned through NamedItem's getViewOrder; null when never set.
	 */
	private Integer viewOrder;

	private String name;

	/**
	 * Stored start times per day. The plain getters return them directly, and the getters ending
	 * in 2 use them only when the day's flag is clear.
	 */
	private Date monStart;
	private Date tueStart;
	private Date wedStart;
	private Date thuStart;
	private Date friStart;
	private Date satStart;
	private Date sunStart;

	private Date monEnd;
	private Date tueEnd;
	private Date wedEnd;
	private Date thuEnd;
	private Date friEnd;
	private Date satEnd;
	private Date sunEnd;

	/**
	 * A set flag makes that day's getters ending in 2 ignore the stored times and return the
	 * Preferences defaults; isDayEnabled reports these flags as they are.
	 */
	private boolean monFlg;
	private boolean tueFlg;
	private boolean wedFlg;
	private boolean thuFlg;
	private boolean friFlg;
	private boolean satFlg;
	private boolean sunFlg;

	public void setSatFlg(boolean satFlg) {
		this.satFlg = satFlg;
	}

	public void setSatStart(Date satStart) {
		this.satStart = satStart;
	}

	// 曜日番号 (2=Mon ... 6=Fri, 7=Sat, else=Sun)
	/**
	 * 指定曜日の終了時刻を返す。フラグが立っているか未設定の場合は既定値。
	 */
	public Date getEndTime(int dow) {
		// The cases are listed in a different order from getStartTime but map the same numbers.
		// For example, 4 returns getWedEnd2, while 1, 0 or 8 all return getSunEnd2.
		switch (dow) {
		case 3:
			return getTueEnd2(); // Tuesday
		case 4:
			return getWedEnd2(); // Wednesday
		case 5:
			return getThuEnd2(); // Thursday
		case 6:
			return getFriEnd2(); // Friday
		case 7:
			return getSatEnd2(); // Saturday
		case 2:
			return getMonEnd2(); // Monday
		default:
			return getSunEnd2(); // Sunday
		}
	}

	public void setSunEnd(Date sunEnd) {
		this.sunEnd = sunEnd;
	}

	public void setSunFlg(boolean sunFlg) {
		this.sunFlg = sunFlg;
	}

	public void setSunStart(Date sunStart) {
		this.sunStart = sunStart;
	}

	public Date getFriEnd2() {
		// Example: with friFlg clear and friEnd set, this returns friEnd; with friFlg set, or
		// friEnd null, it returns the Friday close time from Preferences. Every other day's start
		// and end getter ending in 2 follows this same rule.
		if (!friFlg && friEnd != null) {
			return friEnd;
		}
		return Preferences.getFriCloseTime();
	}

	/**
	 * Returns the raw stored time, possibly null, with no flag check or default; each plain day
	 * getter behaves the same way.
	 */
	public Date getFriEnd() {
		return friEnd;
	}

	public void setThuEnd(Date thuEnd) {
		this.thuEnd = thuEnd;
	};

	public void setThuFlg(boolean thuFlg) {
		this.thuFlg = thuFlg;
	}

	public Date getFriStart2() {
		if (!friFlg && friStart != null) {
			return friStart;
		}
		return Preferences.getFriOpenTime();
	}

	public void setThuStart(Date thuStart) {
		this.thuStart = thuStart;
	}

	public Date getFriStart() {
		return friStart;
	}

	public void setTueEnd(Date tueEnd) {
		this.tueEnd = tueEnd;
	}

	public Date getMonEnd2() {
		if (!monFlg && monEnd != null) {
			return monEnd;
		}
		return Preferences.getMonCloseTime();
	}

	public void setTueFlg(boolean tueFlg) {
		this.tueFlg = tueFlg;
	};

	public void setTueStart(Date tueStart) {
		this.tueStart = tueStart;
	}

	public Date getMonEnd() {
		return monEnd;
	}

	public void setViewOrder(Integer viewOrder) {
		this.viewOrder = viewOrder;
	}

	public Date getMonStart2() {
		if (!monFlg && monStart != null) {
			return monStart;
		}

		return Preferences.getMonOpenTime();
	}

	public void setWedEnd(Date wedEnd) {
		this.wedEnd = wedEnd;
	}

	public Date getMonStart() {
		return monStart;
	}

	public void setWedFlg(boolean wedFlg) {
		this.wedFlg = wedFlg;
	}

	public Date getSatEnd2() {
		if (!satFlg && satEnd != null) {
			return satEnd;
		}
		return Preferences.getSatCloseTime();
	}

	public void setWedStart(Date wedStart) {
		this.wedStart = wedStart;
	}

	public Date getSatEnd() {
		return satEnd;
	}

	public Date getSatStart2() {
		if (!satFlg && satStart != null) {
			return satStart;
		}
		return Preferences.getSatOpenTime();
	}

	public Date getSatStart() {
		return satStart;
	}

	// 曜日番号 (2=Mon ... 6=Fri, 7=Sat, else=Sun)
	/**
	 * 指定曜日の開始時刻を返す。フラグが立っているか未設定の場合は既定値。
	 */
	public Date getStartTime(int dow) {
		// Any number outside 2 to 7, including 1 and 0, resolves to Sunday's start time.
		switch (dow) {
		case 2:
			return getMonStart2(); // Monday
		case 3:
			return getTueStart2(); // Tuesday
		case 4:
			return getWedStart2(); // Wednesday
		case 5:
			return getThuStart2(); // Thursday
		case 6:
			return getFriStart2(); // Friday
		case 7:
			return getSatStart2(); // Saturday
		default:
			return getSunStart2(); // Sunday
		}
	}

	public Date getSunEnd2() {
		if (!sunFlg && sunEnd != null) {
			return sunEnd;
		}

		return Preferences.getSunCloseTime();
	}

	public Date getSunEnd() {
		return sunEnd;
	}

	public Date getSunStart2() {
		if (!sunFlg && sunStart != null) {
			return sunStart;
		}
		return Preferences.getSunOpenTime();
	}

	public Date getSunStart() {
		return sunStart;
	}

	public Date getThuEnd2() {
		if (!thuFlg && thuEnd != null) {
			return thuEnd;
		}
		return Preferences.getThuCloseTime();
	}

	public Date getThuEnd() {
		return thuEnd;
	}

	public Date getThuStart2() {
		if (!thuFlg && thuStart != null) {
			return thuStart;
		}
		return Preferences.getThuOpenTime();
	}

	public Date getThuStart() {
		return thuStart;
	}

	public Date getTueEnd2() {
		if (!tueFlg && tueEnd != null) {
			return tueEnd;
		}
		return Preferences.getTueCloseTime();
	}

	public Date getTueEnd() {
		return tueEnd;
	}

	public Date getTueStart2() {
		if (!tueFlg && tueStart != null) {
			return tueStart;
		}
		return Preferences.getTueOpenTime();
	}

	@Override
	public String getName() {
		// An explicit name wins, an unnamed kennel gets the kennel label, and any other unnamed
		// schedule returns null.
		if (name != null)
			return name;
		if (isKennel())
			return LabelLookup.getLabelById(R.string.kennel);
		return null;
	}

	public Date getTueStart() {
		return tueStart;
	}

	public Date getWedEnd2() {
		if (!wedFlg && wedEnd != null) {
			return wedEnd;
		}
		return Preferences.getWedCloseTime();
	}

	public Date getWedEnd() {
		return wedEnd;
	}

	public Date getWedStart2() {
		if (!wedFlg && wedStart != null) {
			return wedStart;
		}
		return Preferences.getWedOpenTime();
	}

	public Date getWedStart() {
		return wedStart;
	}

	/**
	 * 指定曜日のフラグを返す。
	 * 曜日番号 (2=Mon ... 6=Fri, 7=Sat, else=Sun)
	 */
	public boolean isDayEnabled(int dow) {
		// Returns only the stored flag, not whether effective hours exist; out-of-range numbers
		// read sunFlg.
		switch (dow) {
		case 2:
			return isMonFlg(); // Monday
		case 3:
			return isTueFlg(); // Tuesday
		case 4:
			return isWedFlg(); // Wednesday
		case 5:
			return isThuFlg(); // Thursday
		case 6:
			return isFriFlg(); // Friday
		case 7:
			return isSatFlg(); // Saturday
		default:
			return isSunFlg(); // Sunday
		}
	}

	public boolean isFriFlg() {
		return friFlg;
	}

	public boolean isKennel() {
		// Compares the inherited id with -11 using equals, so a null id gives false rather than an
		// unboxing error.
		return Integer.valueOf(-11).equals(id);
	}

	public boolean isMonFlg() {
		return monFlg;
	}

	@Override
	public Integer getViewOrder() {
		return viewOrder;
	}

	public boolean isSatFlg() {
		return satFlg;
	}

	public boolean isSunFlg() {
		return sunFlg;
	}

	public boolean isThuFlg() {
		return thuFlg;
	}

	public boolean isTueFlg() {
		return tueFlg;
	}

	public boolean isWedFlg() {
		return wedFlg;
	}

	public void setFriEnd(Date friEnd) {
		this.friEnd = friEnd;
	};

	public void setFriFlg(boolean friFlg) {
		this.friFlg = friFlg;
	}

	@Override
	public String toString() {
		// Returns the stored name only, without the kennel label fallback that getName applies, so
		// it can be null.
		return name;
	}

	public void setFriStart(Date friStart) {
		this.friStart = friStart;
	}

	public void setMonEnd(Date monEnd) {
		this.monEnd = monEnd;
	}

	public void setMonFlg(boolean monFlg) {
		this.monFlg = monFlg;
	}

	public void setMonStart(Date monStart) {
		this.monStart = monStart;
	}

	public void setName(String name) {
		this.name = name;
	};

	public void setSatEnd(Date satEnd) {
		this.satEnd = satEnd;
	}

}
