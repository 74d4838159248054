package au.com.alrirex.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import au.com.alrirex.model.ServerInfo;

import java.util.Date;

public class VersionChecker {

	/**
	 * Check its version is up-to-date comparing mustVersion / recommendVersion
	 *
	 * @param context
	 * @return 0 = nothing , 1 = recommend , 2 = must do update
	 */
	public static int checkAppVersion(Context context) {
		int appVersion;
		ServerInfo serverInfo = WebServiceClient.fetchServerInfo();

		if (serverInfo == null) {
			return 0;
		}

		Preferences.setLastVersionCheckDate(new Date());
		int mustVersion = serverInfo.getMustVersion();
		int recommendVersion = serverInfo.getRecommendVersion();

		if (mustVersion == 0 && recommendVersion == 0) {
			AppLog.logDebug("VersionCheckUtil", "must, recommend both 0 (not set)");
			return 0;
		}

		// compare with min must version /

		PackageInfo info;

		// get package info for this app here
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			appVersion = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}

		if (mustVersion == 0 || appVersion >= mustVersion) {

			if (recommendVersion != 0 && appVersion < recommendVersion) {
				AppLog.logDebug("VersionCheckUtil", "orlder than recommend : " + recommendVersion + " : " + appVersion);
				return 1;
			}
			AppLog.logDebug("VersionCheckUtil", "version is OK : " + appVersion);
			return 0;

		} else {
			AppLog.logDebug("VersionCheckUtil", "orlder than must : " + mustVersion + " : " + appVersion);
			Preferences.setLastVersionCheckDate(null);
			return 2;
		}
	}

	// check whether its time to validate server version

	public static boolean isVersionCheckDue() {
		Date lastCheckDate = Preferences.getLastVersionCheckDate();

		if (lastCheckDate == null) {
			return true;
		}

		// check again after 1 week passed
		Date now = new Date();
		if (now.getTime() - lastCheckDate.getTime() > 1000L * 24 * 60 * 60 * 7) {
			return true;
		}

		AppLog.logDebug("VersionCheckUtil", "no need to check version");
		return false;
	}
}
