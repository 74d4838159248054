/*
 * Keeps the app's settings as key-value pairs in two SharedPreferences files, read and written
 * through static getters and setters. initialize must run first, because every accessor reads the
 * static fields it fills. When a key is absent, each getter returns a default; many defaults are
 * worked out at call time from the device locale, app resources or another stored setting. Most
 * writes to the main file go through the put helpers, which apply the edit and then notify
 * BackupManager. Dates and times are stored as strings made by fixed-pattern formatters. Encrypted
 * strings are read through getMigratedString. A fixed key map translates imported JSON onto the
 * current key names.
 */
package au.com.alrirex.util;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.dao.EntityMgrUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.tapgroom.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static holder for two SharedPreferences files. "pref_alrirex" holds the main settings; its
 * writes notify the backup service and it is the only file that is exported or imported.
 * "pref_sub" is private; most of its strings are stored encrypted and its writes never notify the
 * backup service.
 */
public class Preferences {

	// main preferences
	private static SharedPreferences appPreferences;

	// sub preferences (private)
	private static SharedPreferences subPreferences;

	/**
	 * Set in initialize and used only by the put helpers and the main-file branch of
	 * getMigratedString. dataChanged tells the platform backup service that the main file has
	 * changed; writes to the sub file never call it.
	 */
	private static BackupManager backupManager;

	/**
	 * Color.rgb gives an opaque ARGB int, here pure blue. Because the field is public and not
	 * final, reassigning it changes the default returned by getScheduleColorBooking and every
	 * getScheduleCellSmColorN while those keys are unset.
	 */
	public static int defaultCellColor = Color.rgb(0, 0, 255);

	/**
	 * The date and time strings written in this class use these patterns, all with Locale.US so
	 * the stored text does not change with the device locale. The online booking timestamp is the
	 * exception and uses EntityMgrUtil. Changing a pattern makes earlier stored values fail to
	 * parse, and the parse helpers then return null.
	 */
	private final static DateFormatter dateFormat = new DateFormatter("yyyy-MM-dd", Locale.US);
	/**
	 * 24-hour clock. The open and close time defaults, "10:00" and "17:00", must match this
	 * pattern or parseTime returns null for them.
	 */
	private final static DateFormatter timeFormat = new DateFormatter("HH:mm", Locale.US);
	/**
	 * Used for full timestamps. parseDateTime falls back to dateFormat when a stored string has no
	 * time part.
	 */
	private final static DateFormatter dateTimeFormat = new DateFormatter("yyyy-MM-dd HH:mm", Locale.US);

	/**
	 * Must be called once, before any other member; until then the three fields are null and every
	 * getter or setter throws NullPointerException. A second call replaces the held instances. The
	 * main file is opened with MODE_MULTI_PROCESS and the sub file with MODE_PRIVATE.
	 */
	public static void initialize(Context context) {
		backupManager = new BackupManager(context);
		appPreferences = context.getSharedPreferences("pref_alrirex", Context.MODE_MULTI_PROCESS);
		subPreferences = context.getSharedPreferences("pref_sub", Context.MODE_PRIVATE);
	}

	/**
	 * The online booking account and salon fields have no default, so callers get null until the
	 * matching setter has stored a value.
	 */
	public static String getOnlineBookingAccountName() {
		return appPreferences.getString("online.booking.account.name", null);
	}

	public static String getOnlineBookingSalonEmail() {
		return appPreferences.getString("online.booking.salon.email", null);
	}

	public static String getOnlineBookingSalonName() {
		return appPreferences.getString("online.booking.salon.name", null);
	}

	public static String getOnlineBookingSalonTel() {
		return appPreferences.getString("online.booking.salon.tel", null);
	}

	public static void setOnlineBookingAccountName(String accountName) {
		putStringPreference("online.booking.account.name", accountName);
	}

	public static void setOnlineBookingSalonEmail(String salonEmail) {
		putStringPreference("online.booking.salon.email", salonEmail);
	}

	public static void setOnlineBookingSalonName(String salonName) {
		putStringPreference("online.booking.salon.name", salonName);
	}

	public static void setOnlineBookingSalonTel(String salonTelNo) {
		putStringPreference("online.booking.salon.tel", salonTelNo);
	}

	/**
	 * Defaults to false, so status reflection stays off until it is explicitly enabled.
	 */
	public static boolean isOnlineBookingReflectBookingStatus() {
		return appPreferences.getBoolean("online.booking.reflect.booking.status", false);
	}

	public static void setOnlineBookingReflectBookingStatus(boolean onlineBookingReflectBookingStatus) {
		putBooleanPreference("online.booking.reflect.booking.status", onlineBookingReflectBookingStatus);
	}

	/**
	 * Defaults to 0 when no count has been recorded.
	 */
	public static int getOnlineBookingLastReflectBookingCount() {
		return appPreferences.getInt("online.booking.last.reflect.booking.count", 0);
	}

	public static void setOnlineBookingLastReflectBookingCount(int cnt) {
		putIntPreference("online.booking.last.reflect.booking.count", cnt);
	}

	/**
	 * Stored and parsed through EntityMgrUtil's timestamp format rather than the formatters above,
	 * so the getter and setter must both keep using EntityMgrUtil or they will disagree on the
	 * format.
	 */
	public static Date getOnlineBookingLastReflectBookingTstamp() {
		return EntityMgrUtil.parseTstamp(appPreferences.getString("online.booking.last.reflect.booking.tstamp", null));
	}

	public static void setOnlineBookingLastReflectBookingTstamp(Date date) {
		putStringPreference("online.booking.last.reflect.booking.tstamp", EntityMgrUtil.formatTstamp(date));
	}

	/**
	 * Off by default. The title, header and footer getters below are independent of this flag.
	 */
	public static boolean isSendConfirmationMessage() {
		return appPreferences.getBoolean("send.confirmation.message", false);
	}

	public static void setSendConfirmationMessage(boolean sendConfirmationMessage) {
		putBooleanPreference("send.confirmation.message", sendConfirmationMessage);
	}

	public static String getConfirmationMessageTitle() {
		// The default comes from a string resource, looked up on each call through the application
		// context, so it follows the app's current resource locale until a title is stored.
		return appPreferences.getString("confirmation.message.title", getResourceString(R.string.booking_confirmation));
	}

	public static void setConfirmationMessageTitle(String title) {
		putStringPreference("confirmation.message.title", title);
	}

	public static String getConfirmationMessageFooter() {
		return appPreferences.getString("confirmation.message.footer", null);
	}

	/**
	 * Defaults to true, unlike most flags here. The receipt, reminder and loyalty cc flags also
	 * default to true.
	 */
	public static boolean isConfirmationCcMyself() {
		return appPreferences.getBoolean("confirmation.cc.myself", true);
	}

	public static void setConfirmationCcMyself(boolean confirmationCcMyself) {
		putBooleanPreference("confirmation.cc.myself", confirmationCcMyself);
	}

	public static String getConfirmationMessageHeader() {
		return appPreferences.getString("confirmation.message.header", null);
	}

	/**
	 * Defaults to true. importPreferencesFromJson can also write it, from the JSON key
	 * "key.same.tax.rate.for.goods.service.flg".
	 */
	public static boolean isSameTaxrateGoodsServiceFlg() {
		return appPreferences.getBoolean("same.taxrate.goods.service.flg", true);
	}

	/**
	 * The token is stored encrypted in the main file. When the stored text only decrypts with the
	 * legacy suite, getMigratedString rewrites it with the new suite through putStringPreference,
	 * which also notifies backup. Null comes back when neither suite decrypts it.
	 */
	public static String getDropboxAccessToken() {
		return getMigratedString("dropbox.access.token", false);
	}

	public static void setDropboxAccessToken(String token) {
		// Writes with encryptNew, so a token stored here decrypts on the first try in
		// getMigratedString and never needs migrating.
		putStringPreference("dropbox.access.token", CommonUtil.encryptNew(token));
	}

	/**
	 * Unlike the access token, this credential is stored and returned as plain text.
	 */
	public static String getDropboxSltCredential() {
		return appPreferences.getString("dropbox.slt.credential", null);
	}

	public static void setDropboxSltCredential(String sltCredential) {
		putStringPreference("dropbox.slt.credential", sltCredential);
	}

	/**
	 * Each of the thirteen catalog tags has a matching string resource as its default. The import
	 * maps the JSON keys "catalog.category.N" onto these "catalog.tag.N" keys.
	 */
	public static String getCatalogTag1() {
		return appPreferences.getString("catalog.tag.1", getResourceString(R.string.catalog_category_1));
	}

	public static void setCatalogTag1(String catalogTag1) {
		putStringPreference("catalog.tag.1", catalogTag1);
	}

	public static String getCatalogTag11() {
		return appPreferences.getString("catalog.tag.1.1", getResourceString(R.string.catalog_category_1_1));
	}

	public static void setCatalogTag11(String catalogTag11) {
		putStringPreference("catalog.tag.1.1", catalogTag11);
	}

	public static String getCatalogTag12() {
		return appPreferences.getString("catalog.tag.1.2", getResourceString(R.string.catalog_category_1_2));
	}

	public static void setCatalogTag12(String catalogTag12) {
		putStringPreference("catalog.tag.1.2", catalogTag12);
	}

	public static String getCatalogTag2() {
		return appPreferences.getString("catalog.tag.2", getResourceString(R.string.catalog_category_2));
	}

	public static void setCatalogTag2(String catalogTag2) {
		putStringPreference("catalog.tag.2", catalogTag2);
	}

	public static String getCatalogTag21() {
		return appPreferences.getString("catalog.tag.2.1", getResourceString(R.string.catalog_category_2_1));
	}

	public static void setCatalogTag21(String catalogTag21) {
		putStringPreference("catalog.tag.2.1", catalogTag21);
	}

	public static String getCatalogTag22() {
		return appPreferences.getString("catalog.tag.2.2", getResourceString(R.string.catalog_category_2_2));
	}

	public static void setCatalogTag22(String catalogTag22) {
		putStringPreference("catalog.tag.2.2", catalogTag22);
	}

	public static String getCatalogTag23() {
		return appPreferences.getString("catalog.tag.2.3", getResourceString(R.string.catalog_category_2_3));
	}

	public static void setCatalogTag23(String catalogTag23) {
		putStringPreference("catalog.tag.2.3", catalogTag23);
	}

	public static String getCatalogTag3() {
		return appPreferences.getString("catalog.tag.3", getResourceString(R.string.catalog_category_3));
	}

	public static void setCatalogTag3(String catalogTag3) {
		putStringPreference("catalog.tag.3", catalogTag3);
	}

	public static String getCatalogTag31() {
		return appPreferences.getString("catalog.tag.3.1", getResourceString(R.string.catalog_category_3_1));
	}

	public static void setCatalogTag31(String catalogTag31) {
		putStringPreference("catalog.tag.3.1", catalogTag31);
	}

	public static String getCatalogTag32() {
		return appPreferences.getString("catalog.tag.3.2", getResourceString(R.string.catalog_category_3_2));
	}

	public static void setCatalogTag32(String catalogTag32) {
		putStringPreference("catalog.tag.3.2", catalogTag32);
	}

	public static String getCatalogTag33() {
		return appPreferences.getString("catalog.tag.3.3", getResourceString(R.string.catalog_category_3_3));
	}

	public static void setCatalogTag33(String catalogTag33) {
		putStringPreference("catalog.tag.3.3", catalogTag33);
	}

	public static String getCatalogTag34() {
		return appPreferences.getString("catalog.tag.3.4", getResourceString(R.string.catalog_category_3_4));
	}

	public static void setCatalogTag34(String catalogTag34) {
		putStringPreference("catalog.tag.3.4", catalogTag34);
	}

	public static String getCatalogTag35() {
		return appPreferences.getString("catalog.tag.3.5", getResourceString(R.string.catalog_category_3_5));
	}


	public static void setCatalogTag35(String catalogTag35) {
		putStringPreference("catalog.tag.3.5", catalogTag35);
	}

	/**
	 * Every closed-day flag defaults to false, so a fresh install treats all seven days as open.
	 */
	public static boolean isSatCloseFlg() {
		return appPreferences.getBoolean("sat.close.flg", false);
	}

	public static void setSatCloseFlg(boolean satCloseFlg) {
		putBooleanPreference("sat.close.flg", satCloseFlg);
	}

	public static boolean isSunCloseFlg() {
		return appPreferences.getBoolean("sun.close.flg", false);
	}

	public static void setSunCloseFlg(boolean sunCloseFlg) {
		putBooleanPreference("sun.close.flg", sunCloseFlg);
	}

	/**
	 * Only hours and minutes are stored, so the date part of any Date passed to a time setter is
	 * lost. If the stored text does not parse, parseTime logs the failure and this getter returns
	 * null rather than the default.
	 */
	public static Date getSunCloseTime() {
		return parseTime(appPreferences.getString("sun.close.time", "17:00"));
	}

	/**
	 * A null date makes formatTime return null. Putting a null string through a SharedPreferences
	 * editor removes the key, so the next read falls back to the default time.
	 */
	public static void setSunCloseTime(Date sunCloseTime) {
		putStringPreference("sun.close.time", formatTime(sunCloseTime));
	}

	public static Date getSunOpenTime() {
		return parseTime(appPreferences.getString("sun.open.time", "10:00"));
	}

	public static void setSunOpenTime(Date sunOpenTime) {
		putStringPreference("sun.open.time", formatTime(sunOpenTime));
	}

	public static boolean isShowGoogleCalendarEventFlg() {
		return appPreferences.getBoolean("show.google.calendar.event.flg", false);
	}

	public static void setShowGoogleCalendarEventFlg(boolean showGoogleCalendarEventFlg) {
		putBooleanPreference("show.google.calendar.event.flg", showGoogleCalendarEventFlg);
	}

	/**
	 * Colors are stored as ARGB ints. This default reads defaultCellColor at call time; the other
	 * schedule colors use fixed Color.rgb values.
	 */
	public static int getScheduleColorBooking() {
		return appPreferences.getInt("schedule.color.booking", defaultCellColor);
	}

	public static void setScheduleColorBooking(int scheduleColorBooking) {
		putIntPreference("schedule.color.booking", scheduleColorBooking);
	}

	/**
	 * The four overlap colors each have their own fixed default and are stored separately.
	 * removeScheduleColorKeys resets them all to these defaults.
	 */
	public static int getScheduleColorBookingOverlap1() {
		return appPreferences.getInt("schedule.color.booking.overlap.1", Color.rgb(0, 255, 127));
	}

	public static void setScheduleColorBookingOverlap1(int scheduleColorBookingOverlap1) {
		putIntPreference("schedule.color.booking.overlap.1", scheduleColorBookingOverlap1);
	}

	public static int getScheduleColorBookingOverlap2() {
		return appPreferences.getInt("schedule.color.booking.overlap.2", Color.rgb(124, 252, 0));
	}

	public static void setScheduleColorBookingOverlap2(int scheduleColorBookingOverlap2) {
		putIntPreference("schedule.color.booking.overlap.2", scheduleColorBookingOverlap2);
	}

	public static int getScheduleColorBookingOverlap3() {
		return appPreferences.getInt("schedule.color.booking.overlap.3", Color.rgb(107, 89, 204));
	}

	public static void setScheduleColorBookingOverlap3(int scheduleColorBookingOverlap3) {
		putIntPreference("schedule.color.booking.overlap.3", scheduleColorBookingOverlap3);
	}

	public static int getScheduleColorBookingOverlap4() {
		return appPreferences.getInt("schedule.color.booking.overlap.4", Color.rgb(0, 255, 255));
	}

	public static void setScheduleColorBookingOverlap4(int scheduleColorBookingOverlap4) {
		putIntPreference("schedule.color.booking.overlap.4", scheduleColorBookingOverlap4);
	}

	public static int getScheduleColorGeneralAppointment() {
		return appPreferences.getInt("schedule.color.general.appointment", Color.rgb(255, 255, 0));
	}

	public static void setScheduleColorGeneralAppointment(int scheduleColorGeneralAppointment) {
		putIntPreference("schedule.color.general.appointment", scheduleColorGeneralAppointment);
	}

	public static int getScheduleColorGoogleCalendar() {
		return appPreferences.getInt("schedule.color.google.calendar", Color.rgb(102, 51, 0));
	}

	public static void setScheduleColorGoogleCalendar(int scheduleColorGoogleCalendar) {
		putIntPreference("schedule.color.google.calendar", scheduleColorGoogleCalendar);
	}

	/**
	 * The kennel check-in and check-out colors are not among the keys removeScheduleColorKeys
	 * removes, so a reset keeps any stored values for them.
	 */
	public static int getScheduleColorKennelCheckIn() {
		return appPreferences.getInt("schedule.color.kennel.check.in", Color.rgb(0, 204, 0));
	}

	public static void setScheduleColorKennelCheckIn(int scheduleColorKennelCheckIn) {
		putIntPreference("schedule.color.kennel.check.in", scheduleColorKennelCheckIn);
	}

	public static int getScheduleColorKennelCheckOut() {
		return appPreferences.getInt("schedule.color.kennel.check.out", Color.rgb(255, 0, 127));
	}

	public static void setScheduleColorKennelCheckOut(int scheduleColorKennelCheckOut) {
		putIntPreference("schedule.color.kennel.check.out", scheduleColorKennelCheckOut);
	}

	public static int getScheduleColorWalkIn() {
		return appPreferences.getInt("schedule.color.walk.in", Color.rgb(232, 116, 21));
	}

	public static void setScheduleColorWalkIn(int scheduleColorWalkIn) {
		putIntPreference("schedule.color.walk.in", scheduleColorWalkIn);
	}

	/**
	 * Uses one editor, so all fourteen removals are applied together and the getters return their
	 * defaults afterwards. It edits the file directly rather than through the put helpers, so no
	 * backup notification is sent. The schedule.cell.sm.id.N keys are left in place.
	 */
	public static void removeScheduleColorKeys() {
		SharedPreferences.Editor editor = appPreferences.edit();
		editor.remove("schedule.color.booking");
		editor.remove("schedule.color.booking.overlap.1");
		editor.remove("schedule.color.booking.overlap.2");
		editor.remove("schedule.color.booking.overlap.3");
		editor.remove("schedule.color.booking.overlap.4");
		editor.remove("schedule.color.general.appointment");
		editor.remove("schedule.color.google.calendar");
		editor.remove("schedule.color.walk.in");
		editor.remove("schedule.cell.sm.color.1");
		editor.remove("schedule.cell.sm.color.2");
		editor.remove("schedule.cell.sm.color.3");
		editor.remove("schedule.cell.sm.color.4");
		editor.remove("schedule.cell.sm.color.5");
		editor.remove("schedule.cell.sm.color.6");
		editor.apply();
	}

	/**
	 * The setter stores a float, but the key may already hold an int, for example one written by
	 * putIntPreference. SharedPreferences throws ClassCastException when the stored type differs,
	 * and the int is then read and widened: a stored int 2 returns 2.0f. A stored string throws
	 * again from getInt and is not caught.
	 */
	public static float getDefaultBookingLength() {
		try {
			return appPreferences.getFloat("default.booking.length", 1.0f);
		} catch (ClassCastException cce) {
			return (float) appPreferences.getInt("default.booking.length", 1);
		}
	}

	public static void setDefaultBookingLength(float defaultBookingLength) {
		putFloatPreference("default.booking.length", defaultBookingLength);
	}

	/**
	 * Currency.getInstance(Locale) throws IllegalArgumentException for a locale it cannot map to a
	 * currency, such as one with no country, and the code then falls back to USD. The
	 * locale-derived symbol is only the default; a symbol stored with setCurrencySymbol wins. Each
	 * call writes a debug log line.
	 */
	public static String getDefaultCurrencySymbol() {
		Currency defaultCurrency;
		try {
			defaultCurrency = Currency.getInstance(Locale.getDefault());
		} catch (IllegalArgumentException e) {
			defaultCurrency = Currency.getInstance("USD");
		}
		AppLog.logDebugFormatted("Preference", "defaultLocale %s defaultCurrency %s", Locale.getDefault().getDisplayName(), defaultCurrency.getCurrencyCode());
		String defaultCurrencySymbol = defaultCurrency.getSymbol() != null ? defaultCurrency.getSymbol() : "$";
		return appPreferences.getString("currency.symbol", defaultCurrencySymbol);
	}

	public static void setCurrencySymbol(String currencySymbol) {
		putStringPreference("currency.symbol", currencySymbol);
	}

	/**
	 * Language is checked before country. A ja_US locale gives "0" because of its language, fr_CA
	 * gives "2" because of its country, and de_DE gives "1". The result is returned as a string
	 * code, not a pattern.
	 */
	public static String getDefaultDateFormatCode() {

		String defaultCode;
		if ("ja".equals(Locale.getDefault().getLanguage())
				|| "zh".equals(Locale.getDefault().getLanguage())
				|| "ko".equals(Locale.getDefault().getLanguage())) {
			defaultCode = "0";
		} else if ("US".equals(Locale.getDefault().getCountry()) || "CA".equals(Locale.getDefault().getCountry())) {
			defaultCode = "2";
		} else { // default
			defaultCode = "1";
		}

		return appPreferences.getString("date.format.code", defaultCode);
	}

	public static void setDateFormatCode(String dateFormatCode) {
		putStringPreference("date.format.code", dateFormatCode);
	}

	/**
	 * Build.MANUFACTURER and Build.MODEL joined by a space, read on each call until a custom name
	 * is stored.
	 */
	public static String getDeviceNameForSync() {
		return appPreferences.getString("device.name.for.sync", Build.MANUFACTURER + " " + Build.MODEL);
	}

	public static void setDeviceNameForSync(String deviceNameForSync) {
		putStringPreference("device.name.for.sync", deviceNameForSync);
	}

	/**
	 * The country comes from the resources configuration locale, not Locale.getDefault, so it can
	 * differ from the other locale-based defaults in this class. An AU device with nothing stored
	 * returns 6, a GB one 3, a US one 9 and any other country 0. An imported value is decremented
	 * before it is stored, so an imported 7 is stored as 6.
	 */
	public static int getFinancialYearStartMonth() {
		String countryCode = BaseApplication.getAppContext().getResources().getConfiguration().locale.getCountry();
		int defaultFisicalYearStartMonth = 0; // default to regular calender
												// month
		if ("AU".equals(countryCode) || "NZ".equals(countryCode)) {
			defaultFisicalYearStartMonth = 6;
		} else if ("HK".equals(countryCode) || "GB".equals(countryCode)
				|| "SG".equals(countryCode) || "ZA".equals(countryCode)) {
			defaultFisicalYearStartMonth = 3;
		} else if ("US".equals(countryCode)) {
			defaultFisicalYearStartMonth = 9;
		}
		return appPreferences.getInt("financial.year.start.month", defaultFisicalYearStartMonth);
	}

	public static void setFinancialYearStartMonth(int financialYearStartMonth) {
		putIntPreference("financial.year.start.month", financialYearStartMonth);
	}

	/**
	 * The default follows the device's default language at the time of the call until a code is
	 * stored.
	 */
	public static String getLanguageCode() {
		String lc = appPreferences.getString("language.code", Locale.getDefault().getLanguage() == null ? "en" : Locale.getDefault().getLanguage());
		return lc;
	}

	public static void setLanguageCode(String languageCode) {
		putStringPreference("language.code", languageCode);
	}

	public static void setLastDeveloperPayloadForBilling(String developerPayloadForBilling) {
		putStringPreference("last.developer.payload.for.billing", developerPayloadForBilling);
	}

	public static String getLastDeveloperPayloadForBilling() {
		return appPreferences.getString("last.developer.payload.for.billing", null);
	}

	/**
	 * Stored as a long. The default 0 is returned when no value has been recorded.
	 */
	public static long getLastFinancialYearEndingMonth() {
		return appPreferences.getLong("last.financial.year.ending.month", 0L);
	}

	public static void setLastFinancialYearEndingMonth(long lastFinancialYearEndingMonth) {
		putLongPreference("last.financial.year.ending.month", lastFinancialYearEndingMonth);
	}

	/**
	 * Same CJK language test as getDefaultDateFormatCode: ja, zh or ko give "0", every other
	 * language gives "2". The country plays no part.
	 */
	public static String getPriceRoundoffCode() {
		String defaultCode;
		if ("ja".equals(Locale.getDefault().getLanguage())
				|| "zh".equals(Locale.getDefault().getLanguage())
				|| "ko".equals(Locale.getDefault().getLanguage())) {
			defaultCode = "0";
		} else {
			defaultCode = "2";
		}
		return appPreferences.getString("price.roundoff.code", defaultCode);
	}

	public static void setPriceRoundoffCode(String priceRoundoffCode) {
		putStringPreference("price.roundoff.code", priceRoundoffCode);
	}

	/**
	 * The key text is shared by this getter and its setter, so any change to it must be made in
	 * both or stored values stop being found. An empty locale country falls back to "US".
	 */
	public static String getSmsCountryCode() {
		String countryCode = Locale.getDefault().getCountry();
		if (CommonUtil.isEmpty(countryCode)) {
			countryCode = "US";
		}
		return appPreferences.getString("sms.counrty.code", countryCode);
	}

	public static void setSmsCountryCode(String smsCountryCode) {
		putStringPreference("sms.counrty.code", smsCountryCode);
	}

	/**
	 * The confirmation bodies for SMS and for other channels share one default resource, but each
	 * has its own stored key, so editing one leaves the other on the default.
	 */
	public static String getTemplateConfirmationOthersBody1() {
		return appPreferences.getString("template.confirmation.others.body.1", getResourceString(R.string.default_confirmation_template));
	}

	public static void setTemplateConfirmationOthersBody1(String templateConfirmationOthersBody1) {
		putStringPreference("template.confirmation.others.body.1", templateConfirmationOthersBody1);
	}

	public static String getTemplateConfirmationSmsBody1() {
		return appPreferences.getString("template.confirmation.sms.body.1", getResourceString(R.string.default_confirmation_template));
	}

	public static void setTemplateConfirmationSmsBody1(String templateConfirmationSmsBody1) {
		putStringPreference("template.confirmation.sms.body.1", templateConfirmationSmsBody1);
	}

	public static String getTemplateReminderFooter() {
		return appPreferences.getString("template.reminder.footer", null);
	}

	public static String getTemplateReminderHeader() {
		return appPreferences.getString("template.reminder.header", null);
	}

	public static boolean isReminderCcMyself() {
		return appPreferences.getBoolean("reminder.cc.myself", true);
	}

	public static void setReminderCcMyself(boolean reminderCcMyself) {
		putBooleanPreference("reminder.cc.myself", reminderCcMyself);
	}

	public static String getTemplateReminderOthersBody1() {
		return appPreferences.getString("template.reminder.others.body.1", getResourceString(R.string.default_reminder_template));
	}

	public static void setTemplateReminderOthersBody1(String templateReminderOthersBody1) {
		putStringPreference("template.reminder.others.body.1", templateReminderOthersBody1);
	}

	public static String getTemplateReminderSmsBody1() {
		return appPreferences.getString("template.reminder.sms.body.1", getResourceString(R.string.default_reminder_template));
	}

	/**
	 * Passing null throws NullPointerException at the contains check. When the text is rejected,
	 * the method returns without a write, so the previously stored template stays.
	 */
	public static void setTemplateReminderSmsBody1(String templateReminderSmsBody1) {
		// text holding an object replacement character is not saved
		if (templateReminderSmsBody1.contains("\ufffc")) {
			return;
		}
		putStringPreference("template.reminder.sms.body.1", templateReminderSmsBody1);
	}

	public static String getTemplateReminderTitle() {
		return appPreferences.getString("template.reminder.title", getResourceString(R.string.reminder_subject));
	}

	public static void setTemplateReminderTitle(String templateReminderTitle) {
		putStringPreference("template.reminder.title", templateReminderTitle);
	}

	public static boolean isTueCloseFlg() {
		return appPreferences.getBoolean("tue.close.flg", false);
	}

	public static void setTueCloseFlg(boolean tueCloseFlg) {
		putBooleanPreference("tue.close.flg", tueCloseFlg);
	}

	public static Date getTueCloseTime() {
		return parseTime(appPreferences.getString("tue.close.time", "17:00"));
	}

	public static void setTueCloseTime(Date tueCloseTime) {
		putStringPreference("tue.close.time", formatTime(tueCloseTime));
	}

	public static Date getTueOpenTime() {
		return parseTime(appPreferences.getString("tue.open.time", "10:00"));
	}

	public static void setTueOpenTime(Date tueOpenTime) {
		putStringPreference("tue.open.time", formatTime(tueOpenTime));
	}

	/**
	 * Stored in plain text in the main file, so it is included in exports and in backups of that
	 * file.
	 */
	public static String getGmailOauthToken() {
		return appPreferences.getString("gmail.oauth.token", null);
	}

	public static void setGmailOauthToken(String gmailOauthToken) {
		putStringPreference("gmail.oauth.token", gmailOauthToken);
	}

	public static Date getMonCloseTime() {
		return parseTime(appPreferences.getString("mon.close.time", "17:00"));
	}

	public static void setMonCloseTime(Date monCloseTime) {
		putStringPreference("mon.close.time", formatTime(monCloseTime));
	}

	public static Date getMonOpenTime() {
		return parseTime(appPreferences.getString("mon.open.time", "10:00"));
	}

	public static void setMonOpenTime(Date monOpenTime) {
		putStringPreference("mon.open.time", formatTime(monOpenTime));
	}

	/**
	 * Defaults to false. The interval and last upload time below are stored separately.
	 */
	public static boolean isAutoDataUploadFlg() {
		return appPreferences.getBoolean("auto.data.upload.for.sync.flg", false);
	}

	public static void setAutoDataUploadFlg(boolean autoDataUploadFlg) {
		putBooleanPreference("auto.data.upload.for.sync.flg", autoDataUploadFlg);
	}

	/**
	 * Stored as a long. It is 0 until setAutoDataUploadLastUploadTime records a value.
	 */
	public static long getAutoDataUploadLastUploadTime() {
		return appPreferences.getLong("auto.data.upload.for.sync.last.upload.time", 0);
	}

	public static void setAutoDataUploadLastUploadTime(long autoDataUploadLastUploadTime) {
		putLongPreference("auto.data.upload.for.sync.last.upload.time", autoDataUploadLastUploadTime);
	}

	/**
	 * Defaults to 10.
	 */
	public static int getAutoDataUploadIntervalMins() {
		return appPreferences.getInt("auto.data.upload.for.sync.interval.mins", 10);
	}

	public static void setAutoDataUploadIntervalMins(int autoDataUploadIntervalMins) {
		putIntPreference("auto.data.upload.for.sync.interval.mins", autoDataUploadIntervalMins);
	}


	public static boolean isAutoReminderUseFlg() {
		return appPreferences.getBoolean("auto.reminder.use.flg", false);
	}

	public static void setAutoReminderUseFlg(boolean autoReminderUseFlg) {
		putBooleanPreference("auto.reminder.use.flg", autoReminderUseFlg);
	}

	public static int getAutoReminderTargetBookingOffset() {
		return appPreferences.getInt("auto.reminder.target.booking.offset", 1);
	}

	public static void setAutoReminderTargetBookingOffset(int autoReminderTargetBookingOffset) {
		putIntPreference("auto.reminder.target.booking.offset", autoReminderTargetBookingOffset);
	}

	public static int getAutoReminderSendMinutes() {
		return appPreferences.getInt("auto.reminder.send.minutes", 0);
	}

	public static void setAutoReminderSendMinutes(int sendMinutes) {
		putIntPreference("auto.reminder.send.minutes", sendMinutes);
	}

	/**
	 * Defaults to 17, and getAutoReminderSendMinutes defaults to 0.
	 */
	public static int getAutoReminderSendTime() {
		return appPreferences.getInt("auto.reminder.send.time", 17);
	}

	public static void setAutoReminderSendTime(int sendTime) {
		putIntPreference("auto.reminder.send.time", sendTime);
	}

	public static int getLastReminderSendMethod() {
		return appPreferences.getInt("last.reminder.send.method", 0);
	}

	public static void setLastReminderSendMethod(int preferStaffPref) {
		putIntPreference("last.reminder.send.method", preferStaffPref);
	}

	/**
	 * The default is worked out from the older auto.reminder.use.flg: 1 when that flag is true,
	 * otherwise 0. Once a mode is stored, the flag no longer affects this result.
	 */
	public static int getAutoReminderMode() {
		return appPreferences.getInt("auto.reminder.mode", isAutoReminderUseFlg() ? 1 : 0);
	}

	public static void setAutoReminderMode(int mode) {
		putIntPreference("auto.reminder.mode", mode);
	}

	public static String getLastReminderTestEmail() {
		return appPreferences.getString("last.reminder.test.email", null);
	}

	public static void setLastReminderTestEmail(String val) {
		putStringPreference("last.reminder.test.email", val);
	}

	public static String getLastReminderTestTel() {
		return appPreferences.getString("last.reminder.test.tel", null);
	}

	public static void setLastReminderTestTel(String val) {
		putStringPreference("last.reminder.test.tel", val);
	}

	/**
	 * Stored with the date-only pattern, so the time of day is dropped. Null is returned when the
	 * key is absent or its text does not parse.
	 */
	public static Date getLastVersionCheckDate() {
		return parseDate(appPreferences.getString("last.version.check.date", null));
	}

	public static void setLastVersionCheckDate(Date lastVersionCheckDate) {
		putStringPreference("last.version.check.date", formatDate(lastVersionCheckDate));
	}


	public static Date getLastSystemDateCheckDate() {
		return parseDate(appPreferences.getString("last.system.date.check.date", null));
	}

	public static void setLastSystemDateCheckDate(Date date) {
		putStringPreference("last.system.date.check.date", formatDate(date));
	}

	/**
	 * Stored and compared as plain text, defaulting to "0000". isPasswordProtectAccountingFlg
	 * treats that exact value as "no password set".
	 */
	public static String getAdminPassword() {
		return appPreferences.getString("admin.password", "0000");
	}

	public static void setAdminPassword(String adminPassword) {
		putStringPreference("admin.password", adminPassword);
	}

	/**
	 * Until the flag has been stored, accounting protection follows the password: a device still
	 * on "0000" gets false, and one with any other password gets true. An explicitly stored flag
	 * overrides this in both directions.
	 */
	public static boolean isPasswordProtectAccountingFlg() {
		boolean defaultFlg = !"0000".equals(getAdminPassword());
		return appPreferences.getBoolean("password.protect.accounting.flg", defaultFlg);
	}

	public static void setPasswordProtectAccountingFlg(boolean accountingFlg) {
		putBooleanPreference("password.protect.accounting.flg", accountingFlg);
	}

	/**
	 * The goods, marketing, statistics and report flags default to false no matter what the
	 * password is. Only the accounting flag depends on it.
	 */
	public static boolean isPasswordProtectGoodsFlg() {
		return appPreferences.getBoolean("password.protect.goods.flg", false);
	}

	public static void setPasswordProtectGoodsFlg(boolean goodsFlg) {
		putBooleanPreference("password.protect.goods.flg", goodsFlg);
	}

	public static boolean isPasswordProtectMarketingFlg() {
		return appPreferences.getBoolean("password.protect.marketing.flg", false);
	}

	public static void setPasswordProtectMarketingFlg(boolean marketingFlg) {
		putBooleanPreference("password.protect.marketing.flg", marketingFlg);
	}

	public static boolean isPasswordProtectStatisticsFlg() {
		return appPreferences.getBoolean("password.protect.statistics.flg", false);
	}

	public static void setPasswordProtectStatisticsFlg(boolean statisticsFlg) {
		putBooleanPreference("password.protect.statistics.flg", statisticsFlg);
	}

	public static boolean isPasswordProtectReportFlg() {
		return appPreferences.getBoolean("password.protect.report.flg", false);
	}

	public static void setPasswordProtectReportFlg(boolean reportFlg) {
		putBooleanPreference("password.protect.report.flg", reportFlg);
	}

	public static int getSecurityAuthMethod() {
		return appPreferences.getInt("security.auth.method", 0);
	}

	public static void setSecurityAuthMethod(int val) {
		putIntPreference("security.auth.method", val);
	}

	/**
	 * The default is false when the device language is Japanese or AppFlavor.isTapPos() is true,
	 * and true otherwise. The getter and setter names differ ("Enabled" and "Enable") but use the
	 * same key.
	 */
	public static boolean isTipEnabledFlg() {
		boolean defaultFlg = !"ja".equals(Locale.getDefault().getLanguage()) && !(AppFlavor.isTapPos());
		return appPreferences.getBoolean("tip.enable.flg", defaultFlg);
	}

	public static void setTipEnableFlg(boolean tipEnabledFlg) {
		putBooleanPreference("tip.enable.flg", tipEnabledFlg);
	}

	/**
	 * Defaults to "1".
	 */
	public static String getTimeFormatCode() {
		return appPreferences.getString("time.format.code", "1");
	}

	public static void setTimeFormatCode(String timeFormatCode) {
		putStringPreference("time.format.code", timeFormatCode);
	}

	public static boolean isTaxInclusiveFlg() {
		return appPreferences.getBoolean("tax.inclusive.flg", true);
	}

	public static void setTaxInclusiveFlg(boolean taxInclusiveFlg) {
		putBooleanPreference("tax.inclusive.flg", taxInclusiveFlg);
	}

	public static boolean isThuCloseFlg() {
		return appPreferences.getBoolean("thu.close.flg", false);
	}

	public static void setThuCloseFlg(boolean thuCloseFlg) {
		putBooleanPreference("thu.close.flg", thuCloseFlg);
	}

	/**
	 * The default title is the loyalty resource string, with " [name]" appended when receipt salon
	 * name 1 is non-empty. A stored title replaces the whole default, salon name included.
	 */
	public static String getTemplateLoyaltyRewardTitle() {
		String defaultTitle = getResourceString(R.string.loyalty_program);
		if (CommonUtil.isEmpty(getReceiptSalonName1()) == false) {
			defaultTitle += " [" + getReceiptSalonName1() + "]";
		}
		return appPreferences.getString("template.loyalty.reward.title", defaultTitle);
	}

	public static void setTemplateLoyaltyRewardTitle(String templateLoyaltyRewardTitle) {
		putStringPreference("template.loyalty.reward.title", templateLoyaltyRewardTitle);
	}

	public static String getTemplateLoyaltyRewardOthersBody() {
		return appPreferences.getString("template.loyalty.reward.others.body", getResourceString(R.string.default_loyalty_reward_template));
	}

	public static void setTemplateLoyaltyRewardOthersBody(String templateLoyaltyRewardOthersBody) {
		putStringPreference("template.loyalty.reward.others.body", templateLoyaltyRewardOthersBody);
	}

	public static String getTemplateLoyaltyRewardSmsBody() {
		return appPreferences.getString("template.loyalty.reward.sms.body", getResourceString(R.string.default_loyalty_reward_template));
	}

	public static void setTemplateLoyaltyRewardSmsBody(String templateLoyaltyRewardSmsBody) {
		putStringPreference("template.loyalty.reward.sms.body", templateLoyaltyRewardSmsBody);
	}

	public static boolean isLoyaltyRewardCcMyself() {
		return appPreferences.getBoolean("loyalty.reward.cc.myself", true);
	}

	public static String getInvoicePaymentInfo() {
		return appPreferences.getString("invoice.payment.info", null);
	}

	public static void setInvoicePaymentInfo(String invoicePaymentInfo) {
		putStringPreference("invoice.payment.info", invoicePaymentInfo);
	}

	public static boolean isUseLoyaltyProgram() {
		return appPreferences.getBoolean("use.loyalty.program", false);
	}

	public static void setUseLoyaltyProgram(boolean useLoyaltyProgram) {
		putBooleanPreference("use.loyalty.program", useLoyaltyProgram);
	}

	/**
	 * Loyalty amounts are stored as floats. Their getters go through getFloatPreference, so an int
	 * stored under the same key, as the import can write, is still readable.
	 */
	public static void setLoyaltyEarnSpentReqAmount(float loyaltyEarnSpentReqAmount) {
		putFloatPreference("loyalty.earn.spent.req.amount", loyaltyEarnSpentReqAmount);
	}

	public static float getLoyaltyEarnSpentReqAmount() {
		return getFloatPreference("loyalty.earn.spent.req.amount", 0);
	}

	/**
	 * The double is narrowed to float before storing, so the value read back is that float widened
	 * to a double: 0.1 comes back as 0.10000000149011612.
	 */
	public static void setLoyaltyVisitEarnMinPurchase(double loyaltyVisitEarnMinPurchase) {
		putFloatPreference("loyalty.visit.earn.min.purchase", (float) loyaltyVisitEarnMinPurchase);
	}

	public static double getLoyaltyVisitEarnMinPurchase() {
		return getFloatPreference("loyalty.visit.earn.min.purchase", 0);
	}

	public static void setLoyaltyDiscountReqPoint(int loyaltyDiscountReqPoint) {
		putIntPreference("loyalty.discount.req.point", loyaltyDiscountReqPoint);
	}

	public static int getLoyaltyDiscountReqPoint() {
		return appPreferences.getInt("loyalty.discount.req.point", 0);
	}

	public static void setLoyaltyEarnType(int loyaltyEarnType) {
		putIntPreference("loyalty.earn.type", loyaltyEarnType);
	}

	public static int getLoyaltyEarnType() {
		return appPreferences.getInt("loyalty.earn.type", 0);
	}

	public static void setLoyaltyPointExpiry(int loyaltyPointExpiry) {
		putIntPreference("loyalty.point.expiry", loyaltyPointExpiry);
	}

	public static int getLoyaltyPointExpiry() {
		return appPreferences.getInt("loyalty.point.expiry", 0);
	}

	public static void setLoyaltyEarnOnlyWithService(boolean loyaltyEarnOnlyWithService) {
		putBooleanPreference("loyalty.earn.only.with.service", loyaltyEarnOnlyWithService);
	}

	public static boolean isLoyaltyEarnOnlyWithService() {
		return appPreferences.getBoolean("loyalty.earn.only.with.service", false);
	}

	public static void setLoyaltyDiscountAmount(float loyaltyDiscountAmount) {
		putFloatPreference("loyalty.discount.amount", loyaltyDiscountAmount);
	}

	public static float getLoyaltyDiscountAmount() {
		return getFloatPreference("loyalty.discount.amount", 0);
	}

	public static void setLoyaltyDiscountType(int loyaltyDiscountType) {
		putIntPreference("loyalty.discount.type", loyaltyDiscountType);
	}

	public static int getLoyaltyDiscountType() {
		return appPreferences.getInt("loyalty.discount.type", 0);
	}

	public static void setLoyaltyRewardType(int loyaltyRewardType) {
		putIntPreference("loyalty.reward.type", loyaltyRewardType);
	}

	public static int getLoyaltyRewardType() {
		return appPreferences.getInt("loyalty.reward.type", 0);
	}

	public static boolean isWedCloseFlg() {
		return appPreferences.getBoolean("wed.close.flg", false);
	}

	public static void setWedCloseFlg(boolean wedCloseFlg) {
		putBooleanPreference("wed.close.flg", wedCloseFlg);
	}

	public static Date getWedCloseTime() {
		return parseTime(appPreferences.getString("wed.close.time", "17:00"));
	}

	public static void setWedCloseTime(Date wedCloseTime) {
		putStringPreference("wed.close.time", formatTime(wedCloseTime));
	}

	public static Date getWedOpenTime() {
		return parseTime(appPreferences.getString("wed.open.time", "10:00"));
	}

	public static void setWedOpenTime(Date wedOpenTime) {
		putStringPreference("wed.open.time", formatTime(wedOpenTime));
	}

	/**
	 * Returns the map produced by SharedPreferences.getAll for the main file only. That map must
	 * not be modified; exportPreferencesToFile reads it.
	 */
	public static Map<String, ?> getAllPreferences() {
		return appPreferences.getAll();
	}

	public static String getPreferenceString(String key) {
		return appPreferences.getString(key, null);
	}

	/**
	 * Returns -1 when the key is absent. A key that holds another type makes SharedPreferences
	 * throw ClassCastException.
	 */
	public static int getIntPreference(String key) {
		return appPreferences.getInt(key, -1);
	}

	public static boolean hasPreference(String key) {
		return appPreferences.contains(key);
	}

	/**
	 * apply updates the in-memory values at once and writes to disk in the background, so a getter
	 * called straight after sees the new value. dataChanged is then called so the backup service
	 * picks up the change.
	 */
	private static void putStringPreference(String key, String value) {
		appPreferences.edit().putString(key, value).apply();
		backupManager.dataChanged();
	}

	private static void putLongPreference(String key, long value) {
		appPreferences.edit().putLong(key, value).apply();
		backupManager.dataChanged();
	}

	/**
	 * Public, unlike the other put helpers, so callers can write any int key to the main file with
	 * the same backup notification.
	 */
	public static void putIntPreference(String key, int value) {
		appPreferences.edit().putInt(key, value).apply();
		backupManager.dataChanged();
	}

	private static void putBooleanPreference(String key, boolean value) {
		appPreferences.edit().putBoolean(key, value).apply();
		backupManager.dataChanged();
	}

	private static void putFloatPreference(String key, float value) {
		appPreferences.edit().putFloat(key, value).apply();
		backupManager.dataChanged();
	}

	/**
	 * Same fallback as getDefaultBookingLength: if the key holds an int, it is read with the
	 * default truncated to int and then widened back to float.
	 */
	private static float getFloatPreference(String key, float defaultValue) {
		try {
			return appPreferences.getFloat(key, defaultValue);
		} catch (ClassCastException e) {
			return appPreferences.getInt(key, (int) defaultValue);
		}
	}

	// stored access
	public static String getStoredSoid() {
		// Every encrypted value in the sub file is written with encryptNew and read through
		// getMigratedString with isSubPreferences true. Legacy values are therefore migrated in
		// place, with no backup notification.
		return getMigratedString("soid", true);
	}

	public static void setStoredSoid(String soid) {
		subPreferences.edit().putString("soid", CommonUtil.encryptNew(soid)).apply();
	}

	public static String getStoredPid() {
		return getMigratedString("pid", true);
	}

	public static void setStoredPid(String pid) {
		subPreferences.edit().putString("pid", CommonUtil.encryptNew(pid)).apply();
	}

	public static String getStoredSpt() {
		return getMigratedString("spt", true);
	}

	public static void setStoredSpt(String spt) {
		subPreferences.edit().putString("spt", CommonUtil.encryptNew(spt)).apply();
	}

	/**
	 * Int and boolean values in the sub file are stored unencrypted. The ints default to -1 and
	 * the booleans to false.
	 */
	public static int getStoredCr() {
		return subPreferences.getInt("cr", -1);
	}

	public static void setStoredCr(int cr) {
		subPreferences.edit().putInt("cr", cr).apply();
	}

	public static int getStoredPs() {
		return subPreferences.getInt("ps", -1);
	}

	public static void setStoredPs(int ps) {
		subPreferences.edit().putInt("ps", ps).apply();
	}

	/**
	 * Stored as a date-only string that is then encrypted. Reading reverses this: decrypt, then
	 * parse. A value that decrypts but does not parse gives null.
	 */
	public static Date getStoredDateArd() {
		return parseDate(getMigratedString("ard", true));
	}

	public static void setStoredDateArd(Date ard) {
		subPreferences.edit().putString("ard", CommonUtil.encryptNew(formatDate(ard))).apply();
	}

	/**
	 * Stored with the date-time pattern. parseDateTime also accepts a date-only string through its
	 * fallback.
	 */
	public static Date getStoredEd() {
		return parseDateTime(getMigratedString("ed", true));
	}

	public static void setStoredEd(Date ed) {
		subPreferences.edit().putString("ed", CommonUtil.encryptNew(formatDateTime(ed))).apply();
	}

	/**
	 * Read only here: this class has no setter for this key.
	 */
	public static Date getStoredSecd() {
		return parseDate(getMigratedString("secd", true));
	}

	public static Date getStoredSpd() {
		return parseDate(getMigratedString("spd", true));
	}

	public static void setStoredSpd(Date spd) {
		subPreferences.edit().putString("spd", CommonUtil.encryptNew(formatDate(spd))).apply();
	}

	public static Date getStoredSvcd() {
		return parseDate(getMigratedString("svcd", true));
	}

	public static void setStoredSvcd(Date svcd) {
		subPreferences.edit().putString("svcd", CommonUtil.encryptNew(formatDate(svcd))).apply();
	}

	public static boolean isStoredIr() {
		return subPreferences.getBoolean("ir", false);
	}

	public static void setStoredIr(boolean ir) {
		subPreferences.edit().putBoolean("ir", ir).apply();
	}

	public static boolean isStoredSir() {
		return subPreferences.getBoolean("sir", false);
	}

	public static void setStoredSir(boolean sir) {
		subPreferences.edit().putBoolean("sir", sir).apply();
	}

	/**
	 * Unlike the other strings in the sub file, this value is stored and returned as plain text,
	 * without encryption.
	 */
	public static String getStoredGa2() {
		return subPreferences.getString("ga2", null);
	}

	public static void setStoredGa2(String ga2) {
		subPreferences.edit().putString("ga2", ga2).apply();
	}

	/**
	 * Stored in the main file, so unlike the stored values above it is exported and notifies
	 * backup when written.
	 */
	public static String getFirebaseAccount() {
		return appPreferences.getString("firebase.account", null);
	}

	public static void setFirebaseAccount(String account) {
		putStringPreference("firebase.account", account);
	}

	/**
	 * Copies each entry of the main file into a JSONObject and writes it as UTF-8 text, replacing
	 * the file's contents. A JSONException or IOException is printed and swallowed, so callers
	 * cannot tell whether the file was written. Encrypted values such as the Dropbox token are
	 * exported in their encrypted form.
	 */
	static void exportPreferencesToFile(File file) {
		JSONObject pref_json = new JSONObject();
		Map<String, ?> allPref = getAllPreferences();
		try {
			for (Map.Entry pref : allPref.entrySet()) {
				pref_json.put((String) pref.getKey(), pref.getValue());
			}
			AppLog.logDebugFormatted("Preference", "pref json - %s entries", pref_json.length());
			org.apache.commons.io.FileUtils.writeStringToFile(file, pref_json.toString(), "UTF-8");
		} catch (JSONException | IOException e) {
			e.printStackTrace();
		}
	}

	// reads an encrypted value, re-encrypting values stored with the legacy suite
	private static String getMigratedString(String key, boolean isSubPreferences) {
		// The new suite is tried first, and the legacy suite only when that yields null. A value
		// that only the legacy suite decrypts is re-encrypted under the same key in the file it
		// came from, so on the next read decryptNew succeeds and migration happens once. The plain
		// text is returned either way, and null when neither suite decrypts it.
		SharedPreferences pref = isSubPreferences ? subPreferences : appPreferences;

		String val = pref.getString(key, null);
		String decryptedVal = CommonUtil.decryptNew(val);
		if (decryptedVal == null) {
			decryptedVal = CommonUtil.decryptLegacy(val);
			if (decryptedVal != null) {
				AppLog.logDebugFormatted("Preference", "migrating to new suite : %s", key);
				if (isSubPreferences == false) {
					putStringPreference(key, CommonUtil.encryptNew(decryptedVal));
				} else {
					subPreferences.edit().putString(key, CommonUtil.encryptNew(decryptedVal)).apply();
				}
			}
		}
		return decryptedVal;
	}

	/**
	 * Entries that look the same on both sides keep their names; the others rename the import keys
	 * to current keys. The loop writes only keys present in this map, so extra JSON keys are
	 * ignored.
	 */
	public static void importPreferencesFromJson(JSONObject importedPref) {
		Map<String, String> keyMap = new HashMap<>();
		keyMap.put("key.receipt.salon.name.1", "receipt.salon.name.1");
		keyMap.put("key.receipt.salon.name.2", "receipt.salon.name.2");
		keyMap.put("key.receipt.tel", "receipt.tel.no");
		keyMap.put("key.receipt.other.info", "receipt.other.info");
		keyMap.put("key.reminder.subject", "template.reminder.title");
		keyMap.put("template.confirmation.others.body.1", "template.confirmation.others.body.1");
		keyMap.put("template.confirmation.sms.body.1", "template.confirmation.sms.body.1");
		keyMap.put("template.reminder.others.body.1", "template.reminder.others.body.1");
		keyMap.put("template.reminder.sms.body.1", "template.reminder.sms.body.1");
		keyMap.put("template.loyalty.reward.title", "template.loyalty.reward.title");
		keyMap.put("template.loyalty.reward.others.body", "template.loyalty.reward.others.body");
		keyMap.put("template.loyalty.reward.sms.body", "template.loyalty.reward.sms.body");
		keyMap.put("use.loyalty.program", "use.loyalty.program");
		keyMap.put("loyalty.earn.spent.req.amount", "loyalty.earn.spent.req.amount");
		keyMap.put("loyalty.discount.req.point", "loyalty.discount.req.point");
		keyMap.put("loyalty.discount.type", "loyalty.discount.type");
		keyMap.put("loyalty.reward.type", "loyalty.reward.type");
		keyMap.put("loyalty.discount.amount", "loyalty.discount.amount");
		keyMap.put("loyalty.point.expiry", "loyalty.point.expiry");
		keyMap.put("loyalty.earn.only.with.service", "loyalty.earn.only.with.service");
		keyMap.put("loyalty.earn.type", "loyalty.earn.type");
		keyMap.put("loyalty.visit.earn.min.purchase", "loyalty.visit.earn.min.purchase");
		keyMap.put("key.confirmation.subject", "confirmation.message.title");
		keyMap.put("fiscal.year.start.month", "financial.year.start.month");
		keyMap.put("key.same.tax.rate.for.goods.service.flg", "same.taxrate.goods.service.flg");
		// Adds three entries for each day, for example "key.schedule.mon.open.time" to
		// "mon.open.time", which makes 21 schedule entries in all.
		String[] days = {
				"mon", "tue", "wed", "thu", "fri", "sat", "sun"
		};
		for (String day : days) {
			keyMap.put("key.schedule." + day + ".open.time", day + ".open.time");
			keyMap.put("key.schedule." + day + ".close.time", day + ".close.time");
			keyMap.put("key.schedule." + day + ".close.flg", day + ".close.flg");
		}
		// These thirteen tag suffixes match the catalog tag getters above.
		String[] tags = {"1", "1.1", "1.2", "2", "2.1", "2.2", "2.3", "3", "3.1", "3.2", "3.3", "3.4", "3.5"};
		for (String tag : tags) {
			keyMap.put("catalog.category." + tag, "catalog.tag." + tag);
		}
		keyMap.put("key.schedule.nonnamed.flg", "show.non.named.stylist");
		keyMap.put("key.tax.include.flg", "tax.inclusive.flg");
		keyMap.put("send.confirmation.message", "send.confirmation.message");
		keyMap.put("default.booking.length", "default.booking.length");

		// All imported values go through one editor and are applied once at the end, without a
		// backup notification. An entry that throws is skipped, but the others are still written.
		SharedPreferences.Editor editor = appPreferences.edit();
		for (String importKey : keyMap.keySet()) {
			try {
				// JSONObject.get throws JSONException when the key is missing, so absent keys
				// reach the catch below, are logged, and are skipped.
				Object val = importedPref.get(importKey);
				if (val != null) {
					String prefKey = keyMap.get(importKey);
					if (val instanceof String) {
						String sVal = (String) val;
						// Only the last five characters of a time string are kept, so a value
						// ending in "09:30" is stored as "09:30". A string shorter than five
						// characters throws inside the try and is skipped.
						if (prefKey.endsWith("open.time") || prefKey.endsWith("close.time")) {
							sVal = sVal.substring(sVal.length() - 5);
						}
						// This test applies to every key. A string that is exactly "yes" or "no",
						// in any case, is stored as a boolean, even under a key that the string
						// getters read.
						if ("yes".equalsIgnoreCase(sVal)) {
							editor.putBoolean(prefKey, true);
						} else if ("no".equalsIgnoreCase(sVal)) {
							editor.putBoolean(prefKey, false);
						} else {
							editor.putString(prefKey, sVal);
						}
					} else if (val instanceof Integer) {
						// An imported financial year month of 7 is stored as 6. Other int values
						// are stored unchanged.
						int iVal = (Integer) val;
						// need to cusomize for financial.year.
						if (prefKey.equals("financial.year.start.month")) {
							iVal--;
						}
						editor.putInt(prefKey, iVal);
					} else if (val instanceof Boolean) {
						editor.putBoolean(prefKey, (Boolean) val);
					} else if (val instanceof Double) {
						editor.putFloat(prefKey, ((Double) val).floatValue());
					}
					AppLog.logDebugFormatted("Preference", "updating pref with Json : %s %s %s", importKey, prefKey, val);
				} else {
					AppLog.logDebugFormatted("Preference", "data for iosKey %s not found in json", importKey);
				}
			} catch (Exception e) {
				AppLog.logDebugFormatted("Preference", "error %s", e.getMessage());
			}
		}
		editor.apply();
	}


	/**
	 * Clears only the main file. The sub file and its stored values are not touched, and no backup
	 * notification is sent. Afterwards every main-file getter returns its default.
	 */
	public static void clearAllPreferences(Context context) {
		SharedPreferences.Editor editor = appPreferences.edit();
		editor.clear();
		editor.apply();
	}


	public static String getReceiptEposPrinterAddress() {
		return appPreferences.getString("receipt.epos.printer.address", null);
	}

	public static void setReceiptEposPrinterAddress(String receiptEposPrinterAddress) {
		putStringPreference("receipt.epos.printer.address", receiptEposPrinterAddress);
	}

	public static String getReceiptEposPrinterName() {
		return appPreferences.getString("receipt.epos.printer.name", null);
	}

	public static void setReceiptEposPrinterName(String receiptEposPrinterName) {
		putStringPreference("receipt.epos.printer.name", receiptEposPrinterName);
	}

	public static String getReceiptOtherInfo() {
		return appPreferences.getString("receipt.other.info", null);
	}

	public static void setReceiptOtherInfo(String receiptOtherInfo) {
		putStringPreference("receipt.other.info", receiptOtherInfo);
	}

	public static String getReceiptSalonName1() {
		return appPreferences.getString("receipt.salon.name.1", null);
	}

	public static void setReceiptSalonName1(String receiptSalonName1) {
		putStringPreference("receipt.salon.name.1", receiptSalonName1);
	}

	public static String getReceiptSalonName2() {
		return appPreferences.getString("receipt.salon.name.2", null);
	}

	public static void setReceiptSalonName2(String receiptSalonName2) {
		putStringPreference("receipt.salon.name.2", receiptSalonName2);
	}

	public static String getReceiptTelNo() {
		return appPreferences.getString("receipt.tel.no", null);
	}

	public static void setReceiptTelNo(String receiptTelNo) {
		putStringPreference("receipt.tel.no", receiptTelNo);
	}

	public static boolean isReceiptCcMyself() {
		return appPreferences.getBoolean("receipt.cc.myself", true);
	}

	public static void setReceiptCcMyself(boolean receiptCcMyself) {
		putBooleanPreference("receipt.cc.myself", receiptCcMyself);
	}

	/**
	 * The receipt printer ints default to 0, and the address and name strings to null.
	 */
	public static int getReceiptPrinterConnectionType() {
		return appPreferences.getInt("receipt.printer.connection.type", 0);
	}

	public static void setReceiptPrinterConnectionType(int receiptPrinterConnectionType) {
		putIntPreference("receipt.printer.connection.type", receiptPrinterConnectionType);
	}

	public static String getReceiptPrinterModel() {
		// Until a model is stored, the first entry of AppConfig.printerModels is the
		// default, so that array must not be empty.
		return appPreferences.getString("receipt.printer.model", AppConfig.printerModels[0]);
	}

	public static void setReceiptPrinterModel(String receiptPrinterModel) {
		putStringPreference("receipt.printer.model", receiptPrinterModel);
	}

	public static int getReceiptPrinterLanguageCode() {
		return appPreferences.getInt("receipt.printer.language.code", 0);
	}

	public static void setReceiptPrinterLanguageCode(int receiptPrinterLanguageCode) {
		putIntPreference("receipt.printer.language.code", receiptPrinterLanguageCode);
	}

	public static String getReceiptPrinterAddress() {
		return appPreferences.getString("receipt.printer.address", null);
	}

	public static void setReceiptPrinterAddress(String receiptPrinterAddress) {
		putStringPreference("receipt.printer.address", receiptPrinterAddress);
	}

	public static String getReceiptEspcPrinterName() {
		return appPreferences.getString("receipt.espc.printer.name", null);
	}

	public static void setReceiptEspcPrinterName(String receiptEspcPrinterName) {
		putStringPreference("receipt.espc.printer.name", receiptEspcPrinterName);
	}

	public static int getReceiptPaperWidthCode() {
		return appPreferences.getInt("receipt.paper.width.code", 0);
	}

	public static void setReceiptPaperWidthCode(int receiptPaperWidthCode) {
		putIntPreference("receipt.paper.width.code", receiptPaperWidthCode);
	}

	/**
	 * Defaults to 7.
	 */
	public static int getAutoBackupInterval() {
		return appPreferences.getInt("auto.backup.interval", 7);
	}

	public static void setAutoBackupInterval(int autoBackupInterval) {
		putIntPreference("auto.backup.interval", autoBackupInterval);
	}

	public static boolean isAutoBackupNotifyWhenCompleteFlg() {
		return appPreferences.getBoolean("auto.backup.notify.when.complete.flg", true);
	}

	public static void setAutoBackupNotifyWhenCompleteFlg(boolean autoBackupNotifyWhenCompleteFlg) {
		putBooleanPreference("auto.backup.notify.when.complete.flg", autoBackupNotifyWhenCompleteFlg);
	}

	/**
	 * The auto backup flags use fixed keys that their setters share; if a key text changes, values
	 * already stored under the old key are no longer read.
	 */
	public static boolean isAutoBackupEnabledFlg() {
		return appPreferences.getBoolean("auto.backup.enabled.flg", false); // don't do auto backup by default
	}

	public static void setAutoBackupEnabledFlg(boolean autoBackupEnabledFlg) {
		putBooleanPreference("auto.backup.enabled.flg", autoBackupEnabledFlg);
	}

	public static boolean isAutoBackupWifiOnly() {
		return appPreferences.getBoolean("auto.bakcup.wifi.only", false); // no wifi required by default
	}

	public static void setAutoBackupWifiOnly(boolean autoBackupWifiOnly) {
		putBooleanPreference("auto.bakcup.wifi.only", autoBackupWifiOnly);
	}

	/**
	 * Stored with the date-time pattern. Null is returned when nothing is stored.
	 */
	public static Date getAutoBackupDropboxLastDatetime() {
		return parseDateTime(appPreferences.getString("auto.backup.dropbox.last.bakup.datetime", null));
	}

	public static void setAutoBackupDropboxLastDatetime(Date autoBackupDropboxLastDatetime) {
		putStringPreference("auto.backup.dropbox.last.bakup.datetime", formatDateTime(autoBackupDropboxLastDatetime));
	}

	public static int getCalendarStartDayOfWeek() {
		return appPreferences.getInt("calendar.start.day.of.week", 2); // Monday as default
	}

	public static void setCalendarStartDayOfWeek(int calendarStartDayOfWeek) {
		putIntPreference("calendar.start.day.of.week", calendarStartDayOfWeek);
	}

	public static boolean isUseKennelFlg() {
		return appPreferences.getBoolean("use.kennel.flg", false);
	}

	public static void setUseKennelFlg(boolean useKennelFlg) {
		putBooleanPreference("use.kennel.flg", useKennelFlg);
	}

	public static boolean isSyncGoogleCalendarFlg() {
		return appPreferences.getBoolean("sync.google.calendar.flg", false);
	}

	public static void setSyncGoogleCalendarFlg(boolean syncGoogleCalendarFlg) {
		putBooleanPreference("sync.google.calendar.flg", syncGoogleCalendarFlg);
	}

	public static Date getLastBackupRemindDate() {
		return parseDate(appPreferences.getString("last.backup.remind.date", null));
	}

	public static void setLastBackupRemindDate(Date lastBackupRemindDate) {
		putStringPreference("last.backup.remind.date", formatDateTime(lastBackupRemindDate));
	}

	/**
	 * Stored with the date-time pattern and read back with parseDateTime.
	 */
	public static Date getLastReviewAskDate() {
		return parseDateTime(appPreferences.getString("last.review.ask.date", null));
	}

	public static void setLastReviewAskDate(Date lastReviewAskDate) {
		putStringPreference("last.review.ask.date", formatDateTime(lastReviewAskDate));
	}

	/**
	 * Defaults to 0.
	 */
	public static int getReviewAskCount() {
		return appPreferences.getInt("review.ask.count", 0);
	}

	public static void setReviewAskCount(int reviewAskCount) {
		putIntPreference("review.ask.count", reviewAskCount);
	}

	public static boolean isReviewOutOut() {
		return appPreferences.getBoolean("review.out.out", false);
	}

	public static void setReviewOutOut(boolean reviewOutOut) {
		putBooleanPreference("review.out.out", reviewOutOut);
	}

	/**
	 * The default is USD unless the locale's currency code is in
	 * AppConfig.currencyCodes. A locale using a listed code gets that code; one using an
	 * unlisted code still gets USD.
	 */
	public static String getPaypalCurrencyCode() {
		// Stays USD unless the locale's currency code is found in the loop below.
		String defaultCurrency = "USD";
		Currency defaultCur;
		try {
			defaultCur = Currency.getInstance(Locale.getDefault());
		} catch (IllegalArgumentException e) {
			defaultCur = Currency.getInstance("USD");
		}
		AppLog.logDebugFormatted("Preference", "defaultLocale %s defaultCurrency %s", Locale.getDefault().getDisplayName(), defaultCur.getCurrencyCode());

		String defaultCurrencySymbol = defaultCur.getSymbol() != null ? defaultCur.getSymbol() : "$";
		// Linear search over AppConfig.currencyCodes, comparing ISO codes exactly. It stops at the
		// first match.
		for (String supportedCur : AppConfig.currencyCodes) {
			if (supportedCur.equals(defaultCur.getCurrencyCode())) {
				defaultCurrency = defaultCur.getCurrencyCode();
				break;
			}
		}
		return appPreferences.getString("paypal.currency.code", defaultCurrency);
	}

	public static void setPaypalCurrencyCode(String paypalCurrencyCode) {
		putStringPreference("paypal.currency.code", paypalCurrencyCode);
	}

	public static void setPaypalMerchantAccount(String paypalMerchantAccount) {
		putStringPreference("paypal.merchant.account", paypalMerchantAccount);
	}

	public static String getPaypalMerchantAccount() {
		return appPreferences.getString("paypal.merchant.account", null);
	}

	public static boolean isPaypalHereIntegrationFlg() {
		return appPreferences.getBoolean("paypal.here.integration.flg", false);
	}

	/**
	 * The default is worked out from the older PayPal Here flag, 1 when it is set and 0 otherwise,
	 * until a type is stored.
	 */
	public static int getCardReaderIntegrationType() {
		return appPreferences.getInt("card.reader.integration.type", isPaypalHereIntegrationFlg() ? 1 : 0);
	}

	public static void setCardReaderIntegrationType(int cardReaderIntegrationType) {
		putIntPreference("card.reader.integration.type", cardReaderIntegrationType);
	}

	public static int getCustomerSearchTarget() {
		return appPreferences.getInt("customer.search.target", 0);
	}

	public static void setCustomerSearchTarget(int customerSearchTarget) {
		putIntPreference("customer.search.target", customerSearchTarget);
	}

	/**
	 * BaseApplication.isTablet is read on each call, so the default is 4 columns on tablets and 3
	 * otherwise.
	 */
	public static int getLastCatalogListColumnNum() {
		return appPreferences.getInt("last.catalog.list.column.num", BaseApplication.isTablet ? 4 : 3);
	}

	public static void setLastCatalogListColumnNum(int lastCatalogListColumnNum) {
		putIntPreference("last.catalog.list.column.num", lastCatalogListColumnNum);
	}

	/**
	 * The checkout discount mode and unit default to 0.
	 */
	public static int getCheckoutDiscountMode() {
		return appPreferences.getInt("checkout.discount.mode", 0);
	}

	public static void setCheckoutDiscountMode(int checkoutDiscountMode) {
		putIntPreference("checkout.discount.mode", checkoutDiscountMode);
	}

	public static int getCheckoutTotalDiscountUnit() {
		return appPreferences.getInt("checkout.total.discount.unit", 0);
	}

	public static void setCheckoutTotalDiscountUnit(int checkoutTotalDiscountUnit) {
		putIntPreference("checkout.total.discount.unit", checkoutTotalDiscountUnit);
	}

	public static Date getSatOpenTime() {
		return parseTime(appPreferences.getString("sat.open.time", "10:00"));
	}

	public static void setSatOpenTime(Date satOpenTime) {
		putStringPreference("sat.open.time", formatTime(satOpenTime));
	}

	public static Date getSatCloseTime() {
		return parseTime(appPreferences.getString("sat.close.time", "17:00"));
	}

	public static void setSatCloseTime(Date satCloseTime) {
		putStringPreference("sat.close.time", formatTime(satCloseTime));
	}

	public static Date getFriOpenTime() {
		return parseTime(appPreferences.getString("fri.open.time", "10:00"));
	}

	public static void setFriOpenTime(Date friOpenTime) {
		putStringPreference("fri.open.time", formatTime(friOpenTime));
	}

	public static Date getFriCloseTime() {
		return parseTime(appPreferences.getString("fri.close.time", "17:00"));
	}

	public static void setFriCloseTime(Date friCloseTime) {
		putStringPreference("fri.close.time", formatTime(friCloseTime));
	}

	public static boolean isFriCloseFlg() {
		return appPreferences.getBoolean("fri.close.flg", false);
	}

	public static void setFriCloseFlg(boolean friCloseFlg) {
		putBooleanPreference("fri.close.flg", friCloseFlg);
	}

	public static Date getThuOpenTime() {
		return parseTime(appPreferences.getString("thu.open.time", "10:00"));
	}

	public static void setThuOpenTime(Date thuOpenTime) {
		putStringPreference("thu.open.time", formatTime(thuOpenTime));
	}

	public static Date getThuCloseTime() {
		return parseTime(appPreferences.getString("thu.close.time", "17:00"));
	}

	public static void setThuCloseTime(Date thuCloseTime) {
		putStringPreference("thu.close.time", formatTime(thuCloseTime));
	}

	public static boolean isMonCloseFlg() {
		return appPreferences.getBoolean("mon.close.flg", false);
	}

	public static void setMonCloseFlg(boolean monCloseFlg) {
		putBooleanPreference("mon.close.flg", monCloseFlg);
	}


	/**
	 * day uses the Calendar.DAY_OF_WEEK constants, from SUNDAY 1 to SATURDAY 7. Any other value,
	 * such as 0, falls through to Sunday, so this method never throws on its argument.
	 */
	public static Date getCloseTimeForDay(int day) {
		switch (day) {
			case Calendar.MONDAY:
				return Preferences.getMonCloseTime();
			case Calendar.TUESDAY:
				return Preferences.getTueCloseTime();
			case Calendar.WEDNESDAY:
				return Preferences.getWedCloseTime();
			case Calendar.THURSDAY:
				return Preferences.getThuCloseTime();
			case Calendar.FRIDAY:
				return Preferences.getFriCloseTime();
			case Calendar.SATURDAY:
				return Preferences.getSatCloseTime();
			case Calendar.SUNDAY:
			default:
				return Preferences.getSunCloseTime();
		}
	}

	/**
	 * Same day mapping as getCloseTimeForDay, including the fallback to Sunday for an unknown day,
	 * so a wrong constant silently overwrites Sunday's close time.
	 */
	public static void setCloseTimeForDay(Date date, int day) {
		switch (day) {
			case Calendar.MONDAY:
				Preferences.setMonCloseTime(date);
				break;
			case Calendar.TUESDAY:
				Preferences.setTueCloseTime(date);
				break;
			case Calendar.WEDNESDAY:
				Preferences.setWedCloseTime(date);
				break;
			case Calendar.THURSDAY:
				Preferences.setThuCloseTime(date);
				break;
			case Calendar.FRIDAY:
				Preferences.setFriCloseTime(date);
				break;
			case Calendar.SATURDAY:
				Preferences.setSatCloseTime(date);
				break;
			case Calendar.SUNDAY:
			default:
				Preferences.setSunCloseTime(date);
				break;
		}
	}

	/**
	 * Unknown day values return Sunday's open time, as the close-time lookup does.
	 */
	public static Date getOpenTimeForDay(int day) {
		switch (day) {
			case Calendar.MONDAY:
				return Preferences.getMonOpenTime();
			case Calendar.TUESDAY:
				return Preferences.getTueOpenTime();
			case Calendar.WEDNESDAY:
				return Preferences.getWedOpenTime();
			case Calendar.THURSDAY:
				return Preferences.getThuOpenTime();
			case Calendar.FRIDAY:
				return Preferences.getFriOpenTime();
			case Calendar.SATURDAY:
				return Preferences.getSatOpenTime();
			case Calendar.SUNDAY:
			default:
				return Preferences.getSunOpenTime();
		}
	}

	/**
	 * An unknown day value writes Sunday's open time.
	 */
	public static void setOpenTimeForDay(Date date, int day) {
		switch (day) {
			case Calendar.MONDAY:
				Preferences.setMonOpenTime(date);
				break;
			case Calendar.TUESDAY:
				Preferences.setTueOpenTime(date);
				break;
			case Calendar.WEDNESDAY:
				Preferences.setWedOpenTime(date);
				break;
			case Calendar.THURSDAY:
				Preferences.setThuOpenTime(date);
				break;
			case Calendar.FRIDAY:
				Preferences.setFriOpenTime(date);
				break;
			case Calendar.SATURDAY:
				Preferences.setSatOpenTime(date);
				break;
			case Calendar.SUNDAY:
			default:
				Preferences.setSunOpenTime(date);
				break;
		}
	}

	/**
	 * Unknown day values report Sunday's flag.
	 */
	public static boolean isDayClosed(int day) {
		switch (day) {
			case Calendar.MONDAY:
				return Preferences.isMonCloseFlg();
			case Calendar.TUESDAY:
				return Preferences.isTueCloseFlg();
			case Calendar.WEDNESDAY:
				return Preferences.isWedCloseFlg();
			case Calendar.THURSDAY:
				return Preferences.isThuCloseFlg();
			case Calendar.FRIDAY:
				return Preferences.isFriCloseFlg();
			case Calendar.SATURDAY:
				return Preferences.isSatCloseFlg();
			case Calendar.SUNDAY:
			default:
				return Preferences.isSunCloseFlg();
		}
	}

	/**
	 * Starts from Monday's close time and replaces it whenever
	 * SystemTimeUtil.isTimeAfter(candidate, kept) is true. Days flagged closed are included,
	 * because no close flag is checked. Each winning getter is called twice, so a day's stored
	 * value is parsed again when it is taken.
	 */
	public static Date getEarliestCloseTime() {
		Date earliestCloseTime = Preferences.getMonCloseTime();
		if (SystemTimeUtil.isTimeAfter(Preferences.getTueCloseTime(), earliestCloseTime)) {
			earliestCloseTime = Preferences.getTueCloseTime();
		}
		if (SystemTimeUtil.isTimeAfter(Preferences.getWedCloseTime(), earliestCloseTime)) {
			earliestCloseTime = Preferences.getWedCloseTime();
		}
		if (SystemTimeUtil.isTimeAfter(Preferences.getThuCloseTime(), earliestCloseTime)) {
			earliestCloseTime = Preferences.getThuCloseTime();
		}
		if (SystemTimeUtil.isTimeAfter(Preferences.getFriCloseTime(), earliestCloseTime)) {
			earliestCloseTime = Preferences.getFriCloseTime();
		}
		if (SystemTimeUtil.isTimeAfter(Preferences.getSatCloseTime(), earliestCloseTime)) {
			earliestCloseTime = Preferences.getSatCloseTime();
		}
		if (SystemTimeUtil.isTimeAfter(Preferences.getSunCloseTime(), earliestCloseTime)) {
			earliestCloseTime = Preferences.getSunCloseTime();
		}
		return earliestCloseTime;
	}

	/**
	 * The comparison arguments are in the opposite order to getEarliestCloseTime: the kept value
	 * is replaced when isTimeAfter(kept, candidate) is true. As there, closed days are included.
	 */
	public static Date getLatestOpenTime() {
		Date latestOpenTime = Preferences.getMonOpenTime();
		if (SystemTimeUtil.isTimeAfter(latestOpenTime, Preferences.getTueOpenTime())) {
			latestOpenTime = Preferences.getTueOpenTime();
		}
		if (SystemTimeUtil.isTimeAfter(latestOpenTime, Preferences.getWedOpenTime())) {
			latestOpenTime = Preferences.getWedOpenTime();
		}
		if (SystemTimeUtil.isTimeAfter(latestOpenTime, Preferences.getThuOpenTime())) {
			latestOpenTime = Preferences.getThuOpenTime();
		}
		if (SystemTimeUtil.isTimeAfter(latestOpenTime, Preferences.getFriOpenTime())) {
			latestOpenTime = Preferences.getFriOpenTime();
		}
		if (SystemTimeUtil.isTimeAfter(latestOpenTime, Preferences.getSatOpenTime())) {
			latestOpenTime = Preferences.getSatOpenTime();
		}
		if (SystemTimeUtil.isTimeAfter(latestOpenTime, Preferences.getSunOpenTime())) {
			latestOpenTime = Preferences.getSunOpenTime();
		}
		return latestOpenTime;
	}

	/**
	 * A string that does not match the date-time pattern is logged and retried with the date-only
	 * pattern, so values written by formatDate can also be read. If both fail, null is returned.
	 */
	static Date parseDateTime(String str) {
		if (str == null) {
			return null;
		}
		try {
			return dateTimeFormat.parse(str);
		} catch (ParseException pe) {
			AppLog.logInfo("Preference", "Parse fail " + pe.getMessage());
			// fall back
			return parseDate(str);
		}
	}

	/**
	 * A null input or text that does not parse gives null, never an exception. The failure is
	 * logged at info level.
	 */
	static Date parseDate(String str) {
		if (str == null) {
			return null;
		}
		try {
			return dateFormat.parse(str);
		} catch (ParseException pe) {
			AppLog.logInfo("EntityMgr", "Parse fail " + pe.getMessage());
			return null;
		}
	}

	/**
	 * A null date gives null, which removes the key when a setter stores it.
	 */
	static String formatDateTime(Date date) {
		if (date == null) {
			return null;
		}
		return dateTimeFormat.format(date);
	}

	static String formatDate(Date date) {
		if (date == null) {
			return null;
		}
		return dateFormat.format(date);
	}

	private static String formatTime(Date date) {
		if (date == null) {
			return null;
		}
		return timeFormat.format(date);
	}

	/**
	 * Public, unlike the other parse helpers. The input must match HH:mm.
	 */
	public static Date parseTime(String str) {
		if (str == null) {
			return null;
		}
		try {
			return timeFormat.parse(str);
		} catch (ParseException pe) {
			AppLog.logInfo("Preference", "Parse fail " + pe.getMessage());
			return null;
		}
	}

	/**
	 * Depends on BaseApplication.getAppContext being ready, so resource-based defaults cannot be
	 * read before the application context exists.
	 */
	private static String getResourceString(int id) {
		return BaseApplication.getAppContext().getString(id);
	}


	/**
	 * Defaults to 1 when no payment number has been stored.
	 */
	public static int getNextPaymentNo() {
		return appPreferences.getInt("next.payment.no", 1);
	}

	public static void setNextPaymentNo(int nextPaymentNo) {
		putIntPreference("next.payment.no", nextPaymentNo);
	}

	public static int getVersionHistoryChecked() {
		return appPreferences.getInt("version.history.checked", 0);
	}

	public static void setVersionHistoryChecked(int versionHistoryChecked) {
		putIntPreference("version.history.checked", versionHistoryChecked);
	}

	public static boolean isScheduleInstructionShowedFlg() {
		return appPreferences.getBoolean("schedule.instruction.showed.flg", false);
	}

	public static void setScheduleInstructionShowedFlg(boolean scheduleInstructionShowedFlg) {
		putBooleanPreference("schedule.instruction.showed.flg", scheduleInstructionShowedFlg);
	}

	public static boolean isUseMultiDeviceSync() {
		return appPreferences.getBoolean("use.multi.device.sync", false);
	}

	public static void setUseMultiDeviceSync(boolean useMultiDeviceSync) {
		putBooleanPreference("use.multi.device.sync", useMultiDeviceSync);
	}

	public static boolean isShowTextOnBookingCellFlg() {
		return appPreferences.getBoolean("show.text.on.booking.cell.flg", false);
	}

	public static void setShowTextOnBookingCellFlg(boolean showTextOnBookingCellFlg) {
		putBooleanPreference("show.text.on.booking.cell.flg", showTextOnBookingCellFlg);
	}

	public static boolean isShowNonNamedStylist() {
		return appPreferences.getBoolean("show.non.named.stylist", false);
	}

	public static void setShowNonNamedStylist(boolean showNonNamedStylist) {
		putBooleanPreference("show.non.named.stylist", showNonNamedStylist);
	}

	public static int getScheduleVerticalZoomProgress() {
		return appPreferences.getInt("schedule_vertical_zoom_progress", 10);
	}

	public static void setScheduleVerticalZoomProgress(int scheduleVerticalZoomProgress) {
		putIntPreference("schedule_vertical_zoom_progress", scheduleVerticalZoomProgress);
	}

	/**
	 * Defaults to -1, unlike the day column count next to it, which defaults to 3.
	 */
	public static int getScheduleLastStylistColumnNumberProgress() {
		return appPreferences.getInt("schedule.last.stylist.column.number.progress", -1);
	}

	public static void setScheduleLastStylistColumnNumberProgress(int scheduleLastStylistColumnNumberProgress) {
		putIntPreference("schedule.last.stylist.column.number.progress", scheduleLastStylistColumnNumberProgress);
	}

	public static int getScheduleLastDayColumnNumberProgress() {
		return appPreferences.getInt("schedule.last.day.column.number.progress", 3);
	}

	public static void setScheduleLastDayColumnNumberProgress(int scheduleLastDayColumnNumberProgress) {
		putIntPreference("schedule.last.day.column.number.progress", scheduleLastDayColumnNumberProgress);
	}

	public static int getScheduleLastPageNumForExcessStylist() {
		return appPreferences.getInt("schedule.last.page.num.for.excess.stylist", 0);
	}

	public static void setScheduleLastPageNumForExcessStylist(int scheduleLastPageNumForExcessStylist) {
		putIntPreference("schedule.last.page.num.for.excess.stylist", scheduleLastPageNumForExcessStylist);
	}

	public static int getScheduleLastSelectedStylistId() {
		return appPreferences.getInt("schedule.last.selected.stylist.id", 0);
	}

	public static void setScheduleLastSelectedStylistId(int scheduleLastSelectedStylistId) {
		putIntPreference("schedule.last.selected.stylist.id", scheduleLastSelectedStylistId);
	}


	/**
	 * The six schedule.cell.sm slots each pair a color, defaulting to defaultCellColor, with an
	 * id, defaulting to -1. removeScheduleColorKeys resets the colors but leaves the ids.
	 */
	public static int getScheduleCellSmColor1() {
		return appPreferences.getInt("schedule.cell.sm.color.1", defaultCellColor);
	}

	public static void setScheduleCellSmColor1(int scheduleCellSmColor1) {
		putIntPreference("schedule.cell.sm.color.1", scheduleCellSmColor1);
	}

	public static int getScheduleCellSmId1() {
		return appPreferences.getInt("schedule.cell.sm.id.1", -1);
	}

	public static void setScheduleCellSmId1(int scheduleCellSmId1) {
		putIntPreference("schedule.cell.sm.id.1", scheduleCellSmId1);
	}

	public static int getScheduleCellSmColor2() {
		return appPreferences.getInt("schedule.cell.sm.color.2", defaultCellColor);
	}

	public static void setScheduleCellSmColor2(int scheduleCellSmColor2) {
		putIntPreference("schedule.cell.sm.color.2", scheduleCellSmColor2);
	}

	public static int getScheduleCellSmId2() {
		return appPreferences.getInt("schedule.cell.sm.id.2", -1);
	}

	public static void setScheduleCellSmId2(int scheduleCellSmId2) {
		putIntPreference("schedule.cell.sm.id.2", scheduleCellSmId2);
	}

	public static int getScheduleCellSmColor3() {
		return appPreferences.getInt("schedule.cell.sm.color.3", defaultCellColor);
	}

	public static void setScheduleCellSmColor3(int scheduleCellSmColor3) {
		putIntPreference("schedule.cell.sm.color.3", scheduleCellSmColor3);
	}

	public static int getScheduleCellSmId3() {
		return appPreferences.getInt("schedule.cell.sm.id.3", -1);
	}

	public static void setScheduleCellSmId3(int scheduleCellSmId3) {
		putIntPreference("schedule.cell.sm.id.3", scheduleCellSmId3);
	}

	public static int getScheduleCellSmColor4() {
		return appPreferences.getInt("schedule.cell.sm.color.4", defaultCellColor);
	}

	public static void setScheduleCellSmColor4(int scheduleCellSmColor4) {
		putIntPreference("schedule.cell.sm.color.4", scheduleCellSmColor4);
	}

	public static int getScheduleCellSmId4() {
		return appPreferences.getInt("schedule.cell.sm.id.4", -1);
	}

	public static void setScheduleCellSmId4(int scheduleCellSmId4) {
		putIntPreference("schedule.cell.sm.id.4", scheduleCellSmId4);
	}

	public static int getScheduleCellSmColor5() {
		return appPreferences.getInt("schedule.cell.sm.color.5", defaultCellColor);
	}

	public static void setScheduleCellSmColor5(int scheduleCellSmColor5) {
		putIntPreference("schedule.cell.sm.color.5", scheduleCellSmColor5);
	}

	public static int getScheduleCellSmId5() {
		return appPreferences.getInt("schedule.cell.sm.id.5", -1);
	}

	public static void setScheduleCellSmId5(int scheduleCellSmId5) {
		putIntPreference("schedule.cell.sm.id.5", scheduleCellSmId5);
	}

	public static int getScheduleCellSmColor6() {
		return appPreferences.getInt("schedule.cell.sm.color.6", defaultCellColor);
	}

	public static void setScheduleCellSmColor6(int scheduleCellSmColor6) {
		putIntPreference("schedule.cell.sm.color.6", scheduleCellSmColor6);
	}

	/**
	 * The sixth id slot follows the same -1 default as the other five.
	 */
	public static int getScheduleCellSmId6() {
		return appPreferences.getInt("schedule.cell.sm.id.6", -1);
	}

	public static void setScheduleCellSmId6(int scheduleCellSmId6) {
		putIntPreference("schedule.cell.sm.id.6", scheduleCellSmId6);
	}
}
