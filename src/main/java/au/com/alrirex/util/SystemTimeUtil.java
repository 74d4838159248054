/*
 * Date and time helpers, plus a daily check of the device clock against network time.
 * shouldCheckSystemTime allows the check only when there is no valid subscription, the network is
 * up and no successful check is stored for today. checkSystemTime then runs SystemTimeCheckTask,
 * which queries an NTP server off the main thread. If the device date is more than 14 days off,
 * the task shows a dialog that cannot be cancelled and whose buttons finish the Activity.
 * Otherwise it records today's date in Preferences.
 */
package au.com.alrirex.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import net.tapgroom.R;

public class SystemTimeUtil {

    private static final String TAG = "SystemTimeUtil";

    /*
     * returns first time when this app is installed
     */
    public static long getFirstInstallTime(Context context) {
        // Returns the first-install time in epoch milliseconds, or 0 when the package lookup or
        // the logging fails, since every exception is swallowed.
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            long appFirstInstall = packageInfo.firstInstallTime;
            AppLog.logDebug(TAG, "appFirstInstall : " + FormatUtil.formatDateTime(new Date(appFirstInstall)));
            return appFirstInstall;
        }
        catch (Exception e) {
        }
        return 0;
    }

    public static float getDecimalHour(Date calendarTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(calendarTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        // Seconds are dropped, so 14:45:30 gives 14 + 45/60 = 14.75.
        float minPercent = (float) min / 60;
        return hour + minPercent;
    }

    public static boolean isSameTimeOfDay(Date dt1, Date dt2) {
        // Compares only hour and minute in the default time zone, so 09:05:59 on one day and
        // 09:05:01 on another count as the same time.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        String s1 = sdf.format(dt1);
        String s2 = sdf.format(dt2);
        return s1.compareTo(s2) == 0 ? true : false;
    }

    public static boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR))
                && (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    private static boolean wasCheckedToday() {
        if(Preferences.getLastSystemDateCheckDate() == null) {
            return false; // first time
        }
        // Compares calendar year, month and day of the stored date with now in the default time
        // zone, so a check at 23:59 does not cover 00:01 the next day.
        Calendar today = new GregorianCalendar();
        Calendar checked = new GregorianCalendar();
        checked.setTime(Preferences.getLastSystemDateCheckDate());

        if(today.get(Calendar.YEAR) == checked.get(Calendar.YEAR) &&
                today.get(Calendar.MONTH) == checked.get(Calendar.MONTH) &&
                today.get(Calendar.DATE) == checked.get(Calendar.DATE)) {
            AppLog.logDebug(TAG,  "already checked today : " + today.getTime());
            return true;
        }
        return false;
    }

    public static boolean shouldCheckSystemTime(Context context) {
        // All three must hold; if any one fails, the check is skipped.
        if(SubscriptionUtil.isSubscriptionValid() == false && NetworkUtil.isNetworkAvailable(context) &&
            wasCheckedToday() == false) {
            return true;
        }
        AppLog.logDebug(TAG, "no need to check system time ");

        return false;
    }

    public static boolean isTimeAfter(Date dt1, Date dt2) {
        // The fixed-width, zero-padded format makes string order match time order. The date is
        // dropped, so 23:00 on any day counts as after 01:00 on any later day.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        String s1 = sdf.format(dt1);
        String s2 = sdf.format(dt2);
        return s1.compareTo(s2) > 0 ? true : false;
    }

    /**
     * This is an instance method because the task is a non-static inner class. The context is
     * later cast to Activity when a dialog button is pressed.
     */
    public void checkSystemTime(Context context) {
        new SystemTimeCheckTask(context).execute();
    }

    public class SystemTimeCheckTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "SystemTimeCheckTask";
        Context context;
        long ntpTime;

        public SystemTimeCheckTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SntpClient sntpClient = new SntpClient();
            // The timeout is 10000 ms, and a system property can override the host. A failed
            // request falls through to false without recording a check, so the next call tries
            // again.
            if (sntpClient.requestTime(System.getProperty("tapgroom.ntp.host", "pool.ntp.org"), 10000)) {
                ntpTime = sntpClient.getOffset() + SystemClock.elapsedRealtime() - sntpClient.getResponseTime();

                if(ntpTime == 0) {
                    return false;
                }
                long diff =  Math.abs(new Date().getTime() - ntpTime);
                // The threshold is 1000 x 60 x 60 x 24 x 14 = 1,209,600,000 ms. The difference is
                // absolute, so a clock that is ahead and one that is behind both trigger the
                // dialog.
                if(diff > (1000L * 60 * 60 * 24 * 14)) { // 14 days
                    AppLog.logDebug(TAG, "date large offset : " + (new Date()).toString() + " vs " + (new Date(ntpTime)).toString());
                    return true;
                }
                else {
                    AppLog.logDebug(TAG, "date offset OK : " + (new Date()).toString() + " vs " + (new Date(ntpTime)).toString());
                    // Only an in-range result is recorded, so a large offset is checked again on
                    // every call until the clock is corrected.
                    Preferences.setLastSystemDateCheckDate(new Date());
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(context == null) {
                return;
            }
            if(result) { //notify dialog
                if(result) {
                    HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(context);
                    String currentDate = FormatUtil.formatDate(new Date(ntpTime));
                    String deviceDate = FormatUtil.formatDate(new Date());
                    AppLog.logDebug(TAG, "current : " + currentDate + " device : " + deviceDate);
                    String msg = context.getString(R.string.msg_system_date_not_correct,
                            context.getString(R.string.app_name), deviceDate, currentDate);
                    builder.setMessage(msg);
                    builder.setTitle(R.string.information);
                    builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            context.startActivity(intent);
                            ((Activity) context).finish();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((Activity) context).finish();
                        }
                    });
                    builder.setCancelable(false);
                    builder.create().show();
                }
            }
        }
    }

}
