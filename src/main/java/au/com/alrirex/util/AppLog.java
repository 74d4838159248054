/*
 * Routes logging through the BaseApplication.debuggable flag. In debuggable builds, messages go to
 * Android Log and exceptions print their stack traces. Otherwise only logException and
 * logCrashlyticsMessage emit anything, sending to Firebase Crashlytics, and every other method
 * does nothing.
 */
package au.com.alrirex.util;

import android.util.Log;

import au.com.alrirex.BaseApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AppLog {
	
	public static final void logException(Exception ex){
	  if (BaseApplication.debuggable)
        ex.printStackTrace();
    else
      FirebaseCrashlytics.getInstance().recordException(ex);
	}
	
	public static final void logCrashlyticsMessage(String tag, String logMsg){
    if(BaseApplication.debuggable)
      logDebug(tag, logMsg);
    else
      FirebaseCrashlytics.getInstance().log(logMsg);
	}
	
	public static final void logDebug(String tag, String logMsg){
		if(BaseApplication.debuggable)
			Log.d(tag, logMsg == null?"(null)":logMsg);
	}
	
	public static final void logDebugFormatted(String tag, String logMsg, Object... args){
		// String.format runs only in debuggable builds, so the formatting cost and any format
		// mismatch appear only there.
		if(BaseApplication.debuggable)
			Log.d(tag, String.format(logMsg, args));
	}
	
	public static final void logError(String tag, String logMsg){
    if(BaseApplication.debuggable)
      Log.e(tag, logMsg);
	}
	
	public static final void logInfo(String tag, String logMsg){
    if(BaseApplication.debuggable)
      Log.i(tag, logMsg);
	}
	
	public static final void logWarning(String tag, String logMsg){
	  if(BaseApplication.debuggable)
	    Log.w(tag, logMsg);
	}
	
	public static final void logThrowable(String tag, Throwable throwable){
	  if(BaseApplication.debuggable)
	    Log.w(tag, throwable);
	}
}
