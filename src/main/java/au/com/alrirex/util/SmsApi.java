/*
 * Client for the server's SMS endpoint: each call posts a form with a numeric mode and the stored
 * account to one URI and reads a JSON reply. The calls are synchronous network requests, and the
 * reminder receiver makes them from worker threads. Failures are caught and logged, so callers see
 * 0, false, null or a partial list rather than an exception.
 */
package au.com.alrirex.util;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.dao.EntityMgrUtil;
import au.com.alrirex.model.SmsLedgerEntry;

import okhttp3.Response;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsApi {
	public static int getSmsBalance(){
		// Returns 0 with no account and on any failure, so an error looks the same as an empty
		// balance.
		if(Preferences.getFirebaseAccount() == null)
			return 0;
		int balance = 0;
		Response res = null;
		try{
			Map<String, String> reqParams = createRequestParams(4);
			res = WebServiceClient.postForm(buildApiUri(), reqParams);
			String buffer = res.body().string();
			AppLog.logDebugFormatted("SmsApiUtil", "balance response : %s", buffer);
			JSONObject json = new JSONObject(buffer);
			balance = json.getInt("balance");
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			// The body is closed in finally whether or not parsing succeeded.
			if(res != null && res.body() != null)
				res.body().close();
		}
		return balance;
	}
	
	/**
	 * Returns null if the request itself fails; a parsing failure instead yields whatever
	 * parseHistory had built.
	 */
	public static List<SmsLedgerEntry> getSmsHistory(Date target){
		List<SmsLedgerEntry> ledgers = null;
		try {
			Map<String, String> reqParams = createRequestParams(3);
			reqParams.put("month", FormatUtil.formatYearMonthIso(target));
			Response res = WebServiceClient.postForm(buildApiUri(), reqParams);
			ledgers = parseHistory(res);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ledgers;
	}
	
	public static boolean sendEmailMessages(JSONArray msgArray, String title){
		boolean success = false;
		try {
			Map<String, String> reqParams = createRequestParams(7);
			// This replaces the account value set by createRequestParams, since put on the same
			// key overwrites it.
			reqParams.put("account", "dummy");
			reqParams.put("msg_only","");
			reqParams.put("messages", msgArray.toString());
			reqParams.put("reply_to", "info@mail.example");
			reqParams.put("subject", title);
			Response res = WebServiceClient.postForm(buildApiUri(), reqParams);
			int resCode = parseResultCode(res);
			success = resCode == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	
	public static boolean sendSmsMessages(JSONArray msgArray){
		boolean success = false;
		try {
			Map<String, String> reqParams = createRequestParams(2);
			reqParams.put("messages", msgArray.toString());
			reqParams.put("test_mode", "0");
			Response res = WebServiceClient.postForm(buildApiUri(), reqParams);
			int resCode = parseResultCode(res);
			// Success means a result_code of exactly 1; an unreadable reply parses as 0 and so
			// reports false.
			success = resCode == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	
	public static boolean transferCredit(int amount, String oldAccount, String packageName, String toAccount){
		boolean success = false;
		try {
			Map<String, String> reqParams = createRequestParams(1);
			reqParams.put("credit", Integer.toString(amount));
			// The old account goes in the token field and the target account in toid.
			reqParams.put("token", oldAccount);
			reqParams.put("pn", BaseApplication.packageName);
			reqParams.put("pid", packageName);
			reqParams.put("dev", Preferences.getSmsCountryCode());
			reqParams.put("toid", toAccount);
			Response res = WebServiceClient.postForm(buildApiUri(), reqParams);
			int resCode = parseResultCode(res);
			success = resCode == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	
	private static URI buildApiUri() throws URISyntaxException{
		// Uses the URI constructor taking scheme, host, path and fragment, which quotes illegal
		// characters; the configured path is joined to the script name with no separator added.
		URI uri = new URI(AppConfig.serverScheme, AppConfig.serverHost, AppConfig.serverPath + "sms/sms_api.php", null);
		return uri;
	}
	
	/**
	 * Returns a new mutable map on each call, so callers can add their own fields.
	 */
	private static Map<String, String> createRequestParams(int mode){
		Map<String, String> params = new HashMap<String, String>();
		params.put("mode", Integer.toString(mode));
		params.put("account", Preferences.getFirebaseAccount());
		return params;
	}
	
	public static int parseResultCode(Response res){
		int code = 0;
		try {
			String buffer = res.body().string();
			AppLog.logDebugFormatted("SmsApiUtil", "response : %s ", buffer);
			JSONObject json = new JSONObject(buffer);
			code = json.getInt("result_code");
			AppLog.logDebugFormatted("SmsApiUtil", "response code : %d", code);
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if(res != null && res.body() != null)
				res.body().close();
		}
		
		return code;
	}
	
	private static List<SmsLedgerEntry> parseHistory(Response res){
		List<SmsLedgerEntry> smsHistory = new ArrayList<SmsLedgerEntry>();
		try {
			String buffer = res.body().string();
			AppLog.logDebugFormatted("SmsApiUtil", "response : %s ", buffer);
			JSONObject json = new JSONObject(buffer);
			JSONArray history = json.getJSONArray("history");
			AppLog.logDebugFormatted("SmsApiUtil", "history size : %d", history.length());
			for(int i = 0; i < history.length(); i++){
				JSONObject element = history.getJSONObject(i);
				SmsLedgerEntry ledger = new SmsLedgerEntry();
				ledger.setDelta(element.getInt("delta"));
				ledger.setFailedCount(element.getInt("failed_count"));
				ledger.setDateTime(EntityMgrUtil.parseDateTime(element.getString("date_time")));
				smsHistory.add(ledger);
			}
			// Running balances start from opening_balance: opening 100 with deltas -5 then +50
			// gives 95 and 145, and an undated entry of 100 is put first.
			int openingBalance = json.getInt("opening_balance");
			// running balance from the opening balance
			int bal = 0;
			for(SmsLedgerEntry le : smsHistory){
				bal += le.getDelta();
				le.setBalance(openingBalance + bal);
			}
			// add opening balance
			SmsLedgerEntry ole = new SmsLedgerEntry();
			ole.setDelta(openingBalance);
			ole.setBalance(openingBalance);
			smsHistory.add(0, ole);
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if(res != null && res.body() != null)
				res.body().close();
		}
		
		AppLog.logDebugFormatted("SmsApiUtil", "smsHistory size : %d", smsHistory.size());
		return smsHistory;
	}
}
