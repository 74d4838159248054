/*
 * Keeps the online booking service in step with this device: account and device registration, PIN
 * checks, pushing stylists, service menu and booked slots, and pulling the salon details. Each
 * request starts from createParams, adds its own form fields, is posted to endpointUri through
 * WebServiceClient, and is judged by the integer result_code that parseResultCode reads from the
 * JSON reply. Errors inside the request blocks are caught and printed, so callers get false or 0
 * instead of an exception. refreshMasterIfNeeded runs the master upload on its own thread.
 */
package au.com.alrirex.util;

import okhttp3.Response;

import au.com.alrirex.BaseApplication;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.ClosedDateDao;
import au.com.alrirex.dao.StylistMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.model.StylistOffDay;

import net.tapgroom.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineBookingUtil {

	private static final String TAG = "OnlineBookingUtil";
	/**
	 * Used only by formatTime, so every time in the master JSON except the DEF_TIME marker follows
	 * the HH:mm pattern.
	 */
	private static final DateFormatter timeFormat = new DateFormatter("HH:mm", Locale.US);
	private static final String DEF_TIME = "0:00"; // to indicate non-work day for the stylist

	// 'register token' mode
	public static boolean registerToken(final String token, final String accountId, final String deviceId) {
		AppLog.logDebugFormatted(TAG, "register token : %s : %s : %s", accountId, token, deviceId);
		// Only result_code 1 counts as success; any other code, including 0 from a failed parse,
		// and any request error leave this false.
		boolean result = false;
		try {
			Map<String, String> params = createParams(2, accountId);
			params.put("token", token);
			params.put("device_id", deviceId);
			Response resp = WebServiceClient.postForm(endpointUri(), params);
			if (parseResultCode(resp) == 1) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 'check pin' mode
	public static boolean checkPin(final String pin, final String accountId) {
		AppLog.logDebugFormatted(TAG, "checkPin : %s, %s", "***", accountId);
		boolean result = false;
		try {
			Map<String, String> params = createParams(5,accountId);
			params.put("pin", pin);
			Response resp = WebServiceClient.postForm(endpointUri(), params);
			// True only for result_code 1; a wrong PIN and a failed request look the same to the
			// caller.
			if (parseResultCode(resp) == 1)
				result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 'register device pin' mode
	public static int generatePinAndSend(final String accountId, final String deviceId) {
		AppLog.logDebugFormatted(TAG, "generatePinAndSendTodevice : %s : deviceId : %s", accountId, deviceId);
		int result = 0;
		try {
			Map<String, String> params = createParams(4, accountId);
			params.put("device_id", deviceId);
			Response resp = WebServiceClient.postForm(endpointUri(), params);
			// Unlike the boolean calls, the raw result_code goes back to the caller; 0 means the
			// request or its parsing failed.
			return parseResultCode(resp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// check if user name is available or not (reserved)
	public static boolean checkUserNameAvailable(final String userName) {
		AppLog.logDebug(TAG, "checkUserNameAvairable");
		boolean result = false;
		try {
			Map<String, String> params = createParams(1, userName);
			Response resp = WebServiceClient.postForm(endpointUri(), params);
			// Here result_code 2, not 1, marks the name as free; the user name travels in the
			// account field set by createParams.
			if (parseResultCode(resp) == 2)
				result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// change account name
	public static boolean changeAccount(final String accountId, final String newAccountId, final String deviceId) {
		AppLog.logDebugFormatted(TAG, "change account : %s : %s : %s", newAccountId, accountId, deviceId);
		boolean result = false;
		try {
			// The new name goes in the account field, the current id in the token field, and
			// original_account is read from Preferences, so Preferences must still hold the old
			// name when this is called.
			Map<String, String> params = createParams(7, newAccountId);
			params.put("token", accountId);
			params.put("device_id", deviceId);
			params.put("original_account", Preferences.getOnlineBookingAccountName());
			Response resp = WebServiceClient.postForm(endpointUri(), params);
			if (parseResultCode(resp) == 1)
				result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// connect this device to the account
	public static boolean connectDeviceToAccount(final String accountId, final String deviceId) {
		AppLog.logDebugFormatted(TAG, "connectDeviceToAccount : %s", accountId);
		boolean result = false;
		try {
			// Sends only the device id with the account; the PIN variant below also sends token
			// and pin, and its log leaves both out.
			Map<String, String> params = createParams(8, accountId);
			params.put("device_id", deviceId);
			Response resp = WebServiceClient.postForm(endpointUri(), params);
			if (parseResultCode(resp) == 1)
				result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// connect this device to the account, verified by the pin
	public static boolean connectDeviceToAccountWithPin(final String token, final String accountId, final String deviceId, final String pin) {
		AppLog.logDebugFormatted(TAG, "connectDeviceToAccount : %s", accountId);
		boolean result = false;
		try {
			Map<String, String> params = createParams(6, accountId);
			params.put("pin", pin);
			params.put("token", token);
			params.put("device_id", deviceId);
			Response resp = WebServiceClient.postForm(endpointUri(), params);
			if (parseResultCode(resp) == 1)
				result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// master data for the 'refresh online master' mode
    private static String toOnlineMasterJson(final String stylistDefaultName) {
        // Result shape: {"stylist": [default entry, then one per active stylist], "menu": [one per
        // cached service menu]}, where each stylist has a start and end for every weekday plus
        // leave_dates.
        JSONObject master = new JSONObject();

        // stylist
        List<KennelSchedule> stylists = StylistMgr.findAllActive();
        JSONArray stylistArray = new JSONArray();

        // stylist default
        JSONObject jDefStylist = null;
        // A default entry with the fixed id -99 comes first; its weekly hours are the shop's
        // opening hours from Preferences, and a closed day becomes DEF_TIME for both start and
        // end.
        try {
            jDefStylist = new JSONObject();
            jDefStylist.put("id", -99);
            jDefStylist.put("name", stylistDefaultName);
            // formatTime returns null for a missing time, and JSONObject.put with a null value
            // leaves the key out, so that day's start or end is simply absent.
            jDefStylist.put("mon_start", Preferences.isMonCloseFlg() ? DEF_TIME : formatTime(Preferences.getMonOpenTime()));
            jDefStylist.put("mon_end", Preferences.isMonCloseFlg() ? DEF_TIME : formatTime(Preferences.getMonCloseTime()));
            jDefStylist.put("tue_start", Preferences.isTueCloseFlg() ? DEF_TIME : formatTime(Preferences.getTueOpenTime()));
            jDefStylist.put("tue_end", Preferences.isTueCloseFlg() ? DEF_TIME : formatTime(Preferences.getTueCloseTime()));
            jDefStylist.put("wed_start", Preferences.isWedCloseFlg() ? DEF_TIME : formatTime(Preferences.getWedOpenTime()));
            jDefStylist.put("wed_end", Preferences.isWedCloseFlg() ? DEF_TIME: formatTime(Preferences.getWedCloseTime()));
            jDefStylist.put("thu_start", Preferences.isThuCloseFlg() ? DEF_TIME : formatTime(Preferences.getThuOpenTime()));
            jDefStylist.put("thu_end",  Preferences.isThuCloseFlg() ? DEF_TIME : formatTime(Preferences.getThuCloseTime()));
            jDefStylist.put("fri_start", Preferences.isFriCloseFlg() ? DEF_TIME : formatTime(Preferences.getFriOpenTime()));
            jDefStylist.put("fri_end", Preferences.isFriCloseFlg() ? DEF_TIME : formatTime(Preferences.getFriCloseTime()));
            jDefStylist.put("sat_start", Preferences.isSatCloseFlg() ? DEF_TIME : formatTime(Preferences.getSatOpenTime()));
            jDefStylist.put("sat_end", Preferences.isSatCloseFlg() ? DEF_TIME : formatTime(Preferences.getSatCloseTime()));
            jDefStylist.put("sun_start", Preferences.isSunCloseFlg() ? DEF_TIME : formatTime(Preferences.getSunOpenTime()));
            jDefStylist.put("sun_end", Preferences.isSunCloseFlg() ? DEF_TIME : formatTime(Preferences.getSunCloseTime()));

			// default stylist default off days 
			jDefStylist.put("leave_dates", leaveDatesJson(-20));

            stylistArray.put(jDefStylist);
        } catch (JSONException e) {
            e.printStackTrace();
        }

		// store stylists
        for (KennelSchedule stylist : stylists) {
            // Each stylist gets its own try, so one failing entry is left out while the rest are
            // kept.
            try {
                JSONObject jStylist = new JSONObject();
                jStylist.put("id", stylist.getId());
                jStylist.put("name", stylist.getName());
                // A set day flag makes that weekday a non-work day: both start and end become
                // DEF_TIME and the stored times are ignored.
                jStylist.put("mon_start", stylist.isMonFlg() ? DEF_TIME : formatTime(stylist.getMonStart2()));
                jStylist.put("mon_end", stylist.isMonFlg() ? DEF_TIME : formatTime(stylist.getMonEnd2()));
                jStylist.put("tue_start", stylist.isTueFlg() ? DEF_TIME : formatTime(stylist.getTueStart2()));
                jStylist.put("tue_end", stylist.isTueFlg() ? DEF_TIME : formatTime(stylist.getTueEnd2()));
                jStylist.put("wed_start", stylist.isWedFlg() ? DEF_TIME : formatTime(stylist.getWedStart2()));
                jStylist.put("wed_end", stylist.isWedFlg() ? DEF_TIME : formatTime(stylist.getWedEnd2()));
                jStylist.put("thu_start", stylist.isThuFlg() ? DEF_TIME : formatTime(stylist.getThuStart2()));
                jStylist.put("thu_end",  stylist.isThuFlg() ? DEF_TIME : formatTime(stylist.getThuEnd2()));
                jStylist.put("fri_start", stylist.isFriFlg() ? DEF_TIME : formatTime(stylist.getFriStart2()));
                jStylist.put("fri_end", stylist.isFriFlg() ? DEF_TIME : formatTime(stylist.getFriEnd2()));
                jStylist.put("sat_start", stylist.isSatFlg() ? DEF_TIME : formatTime(stylist.getSatStart2()));
                jStylist.put("sat_end", stylist.isSatFlg() ? DEF_TIME : formatTime(stylist.getSatEnd2()));
                jStylist.put("sun_start", stylist.isSunFlg() ? DEF_TIME : formatTime(stylist.getSunStart2()));
                jStylist.put("sun_end", stylist.isSunFlg() ? DEF_TIME : formatTime(stylist.getSunEnd2()));
                
				// stylists off days
				jStylist.put("leave_dates", leaveDatesJson(stylist.getId()));

				stylistArray.put(jStylist);
            } catch (JSONException e) {
				e.printStackTrace(); 
			}
        }
        
		try {
            master.put("stylist", stylistArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // service menu
        JSONArray menuArray = new JSONArray();
        // Only JSONException is caught per item; any other exception leaves this method and ends
        // refreshOnlineMaster with false.
        for (ServiceMenu menu : AppDataCache.getItems()) {
            try {
                JSONObject jMenu = new JSONObject();
                jMenu.put("id", menu.getId());
                jMenu.put("name", menu.getName());
                // Price and default length are copied as they are; no unit conversion happens
                // here.
                jMenu.put("fee", menu.getPrice());
                jMenu.put("length", menu.getDefaultLength());
                jMenu.put("gender", menu.getGenderCode());
				jMenu.put("category", menu.getCategory().getName());
				menuArray.put(jMenu);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            master.put("menu", menuArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonString = master.toString();
        AppLog.logDebug(TAG, "jsonString: " + jsonString);

        return jsonString;
    }

	// add slot block 
	public static boolean sendBlockedSlots(final String accountId) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, 3);
		// The booking query runs outside the try, so a failure reading bookings reaches the caller
		// instead of returning false; the range runs from now to the same moment three years
		// later.
		List<Booking> bookings =  BookingDao.getBookingsInRange(new Date(), cal.getTime(), true);

		JSONArray jArray = new JSONArray();

		for (Booking b: bookings) {
			// Bookings with no stylist, or not active, block no stylist's slot, so they are left
			// out.
			if (b.getStylistId() == null || !b.isActive())
				continue;
			// Each slot is a three-element array [stylistId, start, end], with date-times from
			// FormatUtil.formatDateTime.
			JSONArray jSlotData = new JSONArray();
			jSlotData.put(b.getStylistId());
			jSlotData.put(FormatUtil.formatDateTime(b.getStartDateTime()));
			jSlotData.put(FormatUtil.formatDateTime(b.getEndDateTime()));
			jArray.put(jSlotData);
		}

		AppLog.logDebug(TAG, jArray.toString());

		boolean result = false;
		try {
			Map<String, String> params = createParams(10, accountId);
			params.put("block_slot_data", jArray.toString());
			Response resp = WebServiceClient.postFormWithProtocol(endpointUri(), params, true);
			if (parseResultCode(resp) == 1)
				result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


    public static boolean refreshOnlineMaster(final String accountId, final String stylistDefaultName) {
        AppLog.logDebugFormatted(TAG, "refresh online master : %s", accountId);
        boolean result = false;
        // The master JSON and the salon name, phone and email from Preferences go in one request;
        // an exception while building the JSON also ends here and yields false.
        try {
			Map<String, String> params = createParams(3, accountId);
			String json = toOnlineMasterJson(stylistDefaultName);
			params.put("master_data", json);
			String name = Preferences.getOnlineBookingSalonName();
			params.put("salon_name", name);
			String tel = Preferences.getOnlineBookingSalonTel();
			params.put("salon_tel", tel);
			String email = Preferences.getOnlineBookingSalonEmail();
			params.put("salon_email", email);
            Response resp = WebServiceClient.postForm(endpointUri(), params);
			if (parseResultCode(resp) == 1)
				result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void refreshMasterIfNeeded() {
		// Skipped when no online booking account name is stored, or when the subscription isn't
		// valid in a non-debuggable build; a debuggable build uploads even without a subscription.
		if (Preferences.getOnlineBookingAccountName() == null || (!SubscriptionUtil.isSubscriptionValid() && !BaseApplication.debuggable)) {
			AppLog.logDebugFormatted(TAG, "no need to refresh online booking master : %b", SubscriptionUtil.isSubscriptionValid());
			return;
		}
        // The upload runs on a new thread so the caller doesn't wait on the network; its result is
        // discarded, and the account name is read again when the thread runs.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The localized non_named string becomes the name of the default stylist entry.
                refreshOnlineMaster(Preferences.getOnlineBookingAccountName(), BaseApplication.getApplication().getString(R.string.non_named));
            }
        });
        thread.start();
    }

	private static URI endpointUri() throws URISyntaxException {
		// The four-argument URI constructor quotes characters that are illegal in a path; the
		// script name is appended straight to AppConfig.serverPath with no slash inserted between
		// them.
		return new URI(AppConfig.serverScheme, AppConfig.serverHost, AppConfig.serverPath + "booking/online_booking_setup.php", null);
	}
	
	// leave dates of the stylist from three days ago onwards
	private static JSONArray leaveDatesJson(final Integer stylistId) {
		List<StylistOffDay> offDays = ClosedDateDao.listDayOffs(stylistId, false);
		JSONArray jArray = new JSONArray();

		// The cutoff is this moment minus three days, and only off dates strictly later than it
		// are sent: at noon on a Thursday the cutoff is Monday noon, so an off date at the start
		// of Monday is dropped and one at the start of Tuesday is kept.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -3);
		for (StylistOffDay w: offDays) {
			if (cal.getTime().before(w.getOffDate())) {
				jArray.put(FormatUtil.formatDate(w.getOffDate()));
			}
		}
		return jArray;
	}

	/**
	 * Common fields of every request: mode, account, os fixed at "0", and pkg, which is 1, 2 or 3
	 * from the AppFlavor checks in that order and 0 for any other app.
	 */
	private static Map<String, String> createParams(final int mode, final String accountId) {
		int pkg = 0;
		if (AppFlavor.isTapNail())
			pkg = 1;
		else if (AppFlavor.isTapGroom())
			pkg = 2;
		else if (AppFlavor.isTapBiz())
			pkg = 3;

		Map<String, String> params = new HashMap<String, String>();
		params.put("mode", Integer.toString(mode));
		params.put("account", accountId);
		params.put("os", "0");
		params.put("pkg", Integer.toString(pkg));
		return params;
	}

	/**
	 * Reads the whole body once, then parses result_code; a null response, a missing body, text
	 * that isn't JSON or an absent key all return 0.
	 */
	public static int parseResultCode(Response response) {
		try {
			String jsonString = response.body().string();
			AppLog.logDebugFormatted(TAG, "response : %s ", jsonString);
			JSONObject jObj = new JSONObject(jsonString);
			int result =  jObj.getInt("result_code");
			AppLog.logDebugFormatted(TAG, "response code : %d", result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed in finally so a failed read or parse still releases the body.
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}
		
		// error
		return 0;
	}

	// update salon info
	public static void downloadSalonInfo(final String accountId) {
		AppLog.logDebugFormatted(TAG, "downloadOnlineSalonInfo : %s", accountId);
		try {
			Map<String, String> params = createParams(9, accountId);
			Response resp = WebServiceClient.postForm(endpointUri(), params);
			String jsonString = resp.body().string();
			AppLog.logDebugFormatted(TAG, "response : %s ", jsonString);
			JSONObject jObj = new JSONObject(jsonString);
			// getString throws when any of the three keys is missing, and Preferences are written
			// only after all three are read, so a partial reply changes none of them.
			String name = jObj.getString("salon_name");
			String tel = jObj.getString("salon_tel");
			String email = jObj.getString("salon_email");
			AppLog.logDebugFormatted(TAG, "name,tel,email : %s %s %s", name, tel, email);
			Preferences.setOnlineBookingSalonName(name);
			Preferences.setOnlineBookingSalonEmail(email);
			Preferences.setOnlineBookingSalonTel(tel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * A null date comes back as null, so a missing time never reaches timeFormat.
     */
    static String formatTime(Date date) {
        if (date == null)
            return null;
        return timeFormat.format(date);
    }
}
