/*
 * Sets up the app process when Android creates it and keeps shared state in static fields that
 * other code reads through the class. onCreate runs the steps in a fixed order: it stores the
 * instance, detects a debuggable build, sets paths and fonts, migrates preferences by stored
 * version, opens the database and hands it to BaseMgr, migrates message templates, creates folders
 * and measures the screen. After that it starts two repeating background jobs. A daemon Timer
 * uploads the local database when it is newer than the remote copy, and a scheduled executor
 * pushes blocked slots to online booking whenever the booking count or latest booking timestamp
 * changes. Each scheduling method cancels its previous job before starting a new one, so calling
 * it again replaces the job rather than adding a second one.
 */
package au.com.alrirex;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import au.com.alrirex.activity.MessageTemplateActivity;
import au.com.alrirex.data.DatabaseHelper;
import au.com.alrirex.dao.BaseMgr;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.EntityMgrUtil;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.AutoBookingReminderReceiver;
import au.com.alrirex.util.DataSyncExecutor;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.NetworkUtil;
import au.com.alrirex.util.OnlineBookingUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SubscriptionUtil;
import au.com.alrirex.util.SyncProperties;
import au.com.alrirex.util.dropbox.DropboxV2Util;

import capture.lifecycle.CaptureManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvevo.merchant.reader.api.SumUpState;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.tapgroom.R;
import net.time4j.android.ApplicationStarter;

/**
 * In this class syncInProgress and uploadInProgress are only read, by the auto upload task, which
 * skips its run while either is true; screenHeight, screenWidth, lastMessage, logoBitmap and
 * iconBitmap are not assigned here.
 */
public class BaseApplication extends Application {

    public static int screenHeight;
    /**
     * Display density factor copied from DisplayMetrics by logDisplayMetrics; it is 0 until that
     * runs.
     */
    public static float density;
    /**
     * Base size in pixels, set in onCreate as density times 200 on tablets or 100 otherwise,
     * truncated to int; a phone at density 2.75 gets 275.
     */
    public static int scaledPixelBase;
    /**
     * True when the smaller screen side is over 599 dp or the isTablet resource is true.
     */
    public static boolean isTablet;
    public static boolean syncInProgress;
    public static boolean uploadInProgress;
    /**
     * Each of the three fonts falls back to Typeface.DEFAULT when its asset cannot be loaded, so
     * none is null once onCreate has passed the font step.
     */
    public static Typeface georgiaFont;
    public static Typeface typewriterFont;
    public static Typeface courierFont;
    public static Bitmap logoBitmap;
    public static Bitmap iconBitmap;
    public static String lastMessage;
    /**
     * Set once in onCreate from the manifest flags; it turns on stack trace printing, turns off
     * Crashlytics collection, shortens the online booking period and skips the subscription check.
     */
    public static boolean debuggable;
    /**
     * Only the path string under the cache directory is built here; the folder itself is not
     * created by this class.
     */
    public static String exportPath;
    public static String backupPath;
    public static int screenWidth;
    public static String packageName;
    /**
     * Epoch milliseconds of the last upload; 0 means none, which makes wasSyncedRecently return
     * false.
     */
    private static long lastUploadTime;
    public static String dataDir;
    /**
     * Handle of the online booking job, kept so cancelOnlineBookingSchedule can stop it.
     */
    ScheduledFuture onlineBookingFuture;
    /**
     * Null until onCreate runs, so getApplication and getAppContext are only usable after that.
     */
    private static Application instance;
    /**
     * Recreated on each startAutoUploadTimer call, because a cancelled Timer cannot take new
     * tasks.
     */
    Timer autoUploadTimer;

    /**
     * Each folder is created only if it does not exist. The first three use mkdirs, which also
     * creates missing parents. The last three use mkdir, which creates only the final path element
     * and so succeeds only when its parent already exists; their results are not checked.
     */
    private void createDirectories() {
        AppLog.logDebug("BaseApplication", "creating directory to use");
        File appFilePath = new File(AppConfig.filesDir);
        File photoSavePath = new File(AppConfig.customerDir);
        File galleryPhotoSavePath = new File(AppConfig.catalogDir);
        File drawingSavePath = new File(AppConfig.drawingDir);
        File goodsPhotoSavePath = new File(AppConfig.goodsDir);
        File expensePhotoSavePath = new File(AppConfig.expenseDir);
        if (!appFilePath.exists()) {
            AppLog.logDebug("BaseApplication", "creating app data base folder... : " + appFilePath.getPath());
            // Logs the true or false that mkdirs returns for the base folder.
            AppLog.logDebug("BaseApplication", String.valueOf(appFilePath.mkdirs()));
        }
        if (!photoSavePath.exists()) {
            AppLog.logDebug("BaseApplication", "creating photo save folder... : " + photoSavePath.getPath());
            photoSavePath.mkdirs();
        }
        if (!galleryPhotoSavePath.exists())
            galleryPhotoSavePath.mkdirs();
        if (!drawingSavePath.exists())
            drawingSavePath.mkdir();
        if (!goodsPhotoSavePath.exists())
            goodsPhotoSavePath.mkdir();
        if (!expensePhotoSavePath.exists())
            expensePhotoSavePath.mkdir();

    }

    // singleton method for the application class
    public static Application getApplication() {
        return instance;
    }

    public static Context getAppContext() {
        // Throws NullPointerException if called before onCreate has set the instance.
        return getApplication().getApplicationContext();
    }

    /**
     * Reads this package's ApplicationInfo and returns false when the package cannot be found.
     */
    public static boolean isDebuggable(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo appinfo;
        try {
            appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // Masks out the FLAG_DEBUGGABLE bit, so other flags set in the same word do not affect the
        // result.
        return ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
    }

    public static boolean wasSyncedRecently() {
        // The window is 86,400,000 ms (24 hours): with lastUploadTime at 1,000,000 this stays true
        // until the clock passes 87,400,000.
        return lastUploadTime != 0 && (lastUploadTime + 1000 * 60 * 60 * 24) >= System.currentTimeMillis();
    }

    /**
     * Besides logging, this stores density, screenSize and isTablet, which onCreate reads right
     * after the call.
     */
    private void logDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        density = metrics.density;
        AppLog.logDebugFormatted("BaseApplication",
                "isTablet test %f %f %b",
                metrics.heightPixels / density,
                metrics.widthPixels / density,
                getResources().getBoolean(R.bool.isTablet)
        );
        // a tablet is a device whose smaller screen side exceeds 599 dp
        float dpHeight = metrics.heightPixels / density;
        float dpWidth = metrics.widthPixels / density;
        // Example: 1080 x 1920 px at density 2.625 gives 411.4 x 731.4 dp, so screenSize is 411.4
        // and isTablet depends only on the resource flag.
        screenSize = Math.min(dpHeight, dpWidth);
        // The resource flag lets resource qualifiers mark a device as a tablet even when its dp
        // size is 599 or less.
        isTablet = screenSize > 599 || getResources().getBoolean(R.bool.isTablet);

        AppLog.logDebug("BaseApplication",
                "density : " + metrics.density + " densityDpi : " + metrics.densityDpi
                        + " height pixels:" + metrics.heightPixels + " widthPixels : "
                        + metrics.widthPixels + " xdpi : " + metrics.xdpi + " ydpi : "
                        + metrics.ydpi + display.getRotation() + " rotation :" + display.getRotation()
        );
        AppLog.logDebug(
                "BaseApplication",
                "width dpi : " + metrics.widthPixels / density + " height dpi : "
                        + metrics.heightPixels / density
        );
        AppLog.logDebug(
                "BaseApplication",
                "isTablet() " + isTablet
        );
    }

    /**
     * Passing false resets the time to 0, so wasSyncedRecently then reports false.
     */
    public static void setUploadTimestamp(boolean isTimestampRequired) {
        if (isTimestampRequired) {
            lastUploadTime = System.currentTimeMillis();
        } else {
            lastUploadTime = 0L;
        }
    }

    public void cancelAutoUpload() {
        AppLog.logDebug("BaseApplication", "canceling auto data upload");
        // Timer.cancel drops every pending run; the field keeps the cancelled Timer, and a second
        // cancel on it has no effect.
        if (autoUploadTimer != null) {
            autoUploadTimer.cancel();
        }
    }

    public void cancelOnlineBookingSchedule() {
        AppLog.logDebug("BaseApplication", "canceling online booking schedule reflect");
        if (onlineBookingFuture != null && !onlineBookingFuture.isCancelled()) {
            // cancel(false) lets a run already in progress finish but stops all later runs.
            onlineBookingFuture.cancel(false);
        }
    }

    public void migrateSettings() {
        // Must come before any Preferences read, both here and in the later onCreate steps.
        Preferences.initialize(this);
        String currentLangCd = Locale.getDefault().getLanguage();
        // A stored version of 0 skips every migration step; versions 1 to 225 get the device's
        // current language stored as the app language.
        if (Preferences.getVersionHistoryChecked() != 0 && Preferences.getVersionHistoryChecked() < 226) {
            Preferences.setLanguageCode(currentLangCd);
        }
        // copy the global open/close times to each day of the week
        if (Preferences.getVersionHistoryChecked() != 0 && Preferences.getVersionHistoryChecked() < 251) {
            // Days are numbered 1 to 7, and each global time is copied only when its key exists.
            for (int day = 1; day <= 7; day++) {
                if (Preferences.hasPreference("open.time")) {
                    Preferences.setOpenTimeForDay(Preferences.parseTime(Preferences.getPreferenceString("open.time")), day);
                }
                if (Preferences.hasPreference("close.time")) {
                    Preferences.setCloseTimeForDay(Preferences.parseTime(Preferences.getPreferenceString("close.time")), day);
                }
            }
        }
    }

    void migrateMessageTemplates() {
        // Runs for stored versions 1 to 421 and builds one detail block of labelled tags that both
        // the reminder and the confirmation templates reuse.
        if (Preferences.getVersionHistoryChecked() != 0 && Preferences.getVersionHistoryChecked() < 422) {
            AppLog.logDebug("BaseApplication", "ver < 422 : message template migration");
            StringBuffer detail = new StringBuffer();
            detail.append(getString(R.string.client)).append(" : ").append(MessageTemplateActivity.customerTag);
            // A suffix is appended after the customer tag only when the stored language code is
            // "ja".
            if (Preferences.getLanguageCode().equals("ja"))
                detail.append(" 様");
            // The pet tag is added only in the TapGroom flavour.
            if (AppFlavor.isTapGroom()) {
                detail.append("(").append(MessageTemplateActivity.petTag).append(")");
            }
            detail.append("\n");
            detail.append(getString(R.string.date)).append(" : ").append(MessageTemplateActivity.dateTag).append("\n");
            detail.append(getString(R.string.time)).append(" : ").append(MessageTemplateActivity.timeTag).append("\n");
            // The stylist line is added only when the cached payment type list has more than one
            // entry.
            if (AppDataCache.getPaymentTypes().size() > 1)
                detail.append(getString(R.string.stylist)).append(" : ").append(MessageTemplateActivity.stylistTag).append("\n");
            detail.append(getString(R.string.service)).append(" : ").append(MessageTemplateActivity.serviceMenuTag).append("\n");
            // reminder migration
            if (!FormatUtil.isEmpty(Preferences.getTemplateReminderHeader()) ||
                    !FormatUtil.isEmpty(Preferences.getTemplateReminderFooter())) {
                // The new body is the header line, then the detail block, then the footer line,
                // and an empty header or footer is left out.
                StringBuffer sb = new StringBuffer();
                if (!FormatUtil.isEmpty(Preferences.getTemplateReminderHeader())) {
                    sb.append(Preferences.getTemplateReminderHeader()).append("\n");
                }
                sb.append(detail);
                if (!FormatUtil.isEmpty(Preferences.getTemplateReminderFooter())) {
                    sb.append(Preferences.getTemplateReminderFooter()).append("\n");
                }
                // If the text contains an object replacement character, it is logged to
                // Crashlytics and the stored templates stay unchanged.
                if (FormatUtil.hasObjectReplacement(sb.toString())) {
                    AppLog.logCrashlyticsMessage("BaseApplication", String.format("reminder migration -> object replacement char exists : %s", sb.toString()));
                } else {
                    // The same body goes to both the SMS template and the other-channel template.
                    Preferences.setTemplateReminderOthersBody1(sb.toString());
                    Preferences.setTemplateReminderSmsBody1(sb.toString());
                }
            }
            // confirmation migration
            if (!FormatUtil.isEmpty(Preferences.getConfirmationMessageHeader()) ||
                    !FormatUtil.isEmpty(Preferences.getConfirmationMessageFooter())) {
                StringBuffer sb = new StringBuffer();
                if (!FormatUtil.isEmpty(Preferences.getConfirmationMessageHeader())) {
                    sb.append(Preferences.getConfirmationMessageHeader()).append("\n");
                }
                sb.append(detail);
                if (!FormatUtil.isEmpty(Preferences.getConfirmationMessageFooter())) {
                    sb.append(Preferences.getConfirmationMessageFooter()).append("\n");
                }
                if (FormatUtil.hasObjectReplacement(sb.toString())) {
                    AppLog.logCrashlyticsMessage("BaseApplication", String.format("conf migration -> object replacement char exists : %s", sb.toString()));
                } else {
                    Preferences.setTemplateConfirmationOthersBody1(sb.toString());
                    Preferences.setTemplateConfirmationSmsBody1(sb.toString());
                }
            }
        }
        if (Preferences.getVersionHistoryChecked() != 0 && Preferences.getVersionHistoryChecked() < 428) {
            // Stored versions 1 to 427 get auth method none when the admin password is "0000", and
            // on otherwise.
            Preferences.setSecurityAuthMethod("0000".equals(Preferences.getAdminPassword()) ? AppConfig.stateNone : AppConfig.stateOn);
        }
        if (Preferences.getVersionHistoryChecked() != 0 && Preferences.getVersionHistoryChecked() < 430) {
            // Stored versions 1 to 429 copy the stored secd value into ed.
            Preferences.setStoredEd(Preferences.getStoredSecd());
        }
    }

    public void startAutoUploadTimer() {
        // Cancelling first means repeated calls replace the timer instead of adding another one.
        cancelAutoUpload();
        AppLog.logDebugFormatted("BaseApplication", "multiDeviceSync %b  autoUpload %b", Preferences.isUseMultiDeviceSync(), Preferences.isAutoDataUploadFlg());
        if (Preferences.isUseMultiDeviceSync() && Preferences.isAutoDataUploadFlg()) {
            try {
                AppLog.logDebugFormatted("BaseApplication", "starting the timer : interval : %d", Preferences.getAutoDataUploadIntervalMins());
                // Fetched once, so every run reports the same versionCode and versionName.
                final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                // A daemon Timer thread does not keep the JVM alive by itself.
                autoUploadTimer = new Timer(true);
                // Example: an interval of 30 minutes gives 1,800,000 ms; the first run happens one
                // interval after scheduling, not at once.
                long interval = 1000 * 60 * Preferences.getAutoDataUploadIntervalMins();
                autoUploadTimer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                File file = new File(AppConfig.databaseFile);
                                // lastModified returns 0 when the database file does not exist.
                                long localTimestamp = file.lastModified();
                                // The preferences are checked again on each run because they can
                                // change after scheduling. A run does nothing when the file is not
                                // newer than the last auto upload time, the network is down, a
                                // sync or upload is under way, or there is no Dropbox token.
                                if (!Preferences.isUseMultiDeviceSync() || !Preferences.isAutoDataUploadFlg() || localTimestamp <= Preferences.getAutoDataUploadLastUploadTime()
                                        || !NetworkUtil.isNetworkAvailable(BaseApplication.this) || syncInProgress || uploadInProgress || !DropboxV2Util.hasAnyToken()) {
                                    // do nothing
                                } else {
                                    SyncProperties syncProp = null;
                                    int remoteCount = 0;
                                    int remoteBookingCount = 0;
                                    int remoteVersionCode = 0;
                                    long remoteTimestamp = 0;
                                    boolean isSecondUnit = false;
                                    // When the properties come back null, every remote value stays
                                    // 0, so the local timestamp only has to be above 0 and the
                                    // count differences come out negative.
                                    syncProp = DataSyncExecutor.loadRemoteProperties();
                                    if (syncProp != null) {
                                        remoteCount = syncProp.getCustomerRecordCount();
                                        remoteBookingCount = syncProp.getBookingRecordCount();
                                        remoteVersionCode = syncProp.getAppVersionCode();
                                        remoteTimestamp = syncProp.getDbTimestamp();
                                        isSecondUnit = syncProp.isTimestampInSeconds();
                                        AppLog.logDebugFormatted("BaseApplication", "DB : local:%d online:%d  Ver local:%d online:%d", localTimestamp, remoteTimestamp, pInfo.versionCode, remoteVersionCode);
                                    }
                                    // Uploads only if the local file is newer, the remote data is
                                    // importable for this version, and the remote copy has at most
                                    // 20 more customers and 20 more bookings than local. For
                                    // example, 130 remote customers against 105 local is 25 more,
                                    // so nothing is uploaded.
                                    if (localTimestamp > remoteTimestamp
                                            && DataSyncExecutor.isOnlineDataImportable(getApplicationContext(), isSecondUnit, remoteVersionCode)
                                            && (remoteCount - CustomerDao.countCustomers()) <= 20 && (remoteBookingCount - BookingDao.getBookingCount()) <= 20) {
                                        // Upload exceptions are swallowed, so a failed upload does
                                        // not end the Timer thread and the next run still happens.
                                        try {
                                            DataSyncExecutor.uploadData(Preferences.getDeviceNameForSync(), pInfo.versionName);
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        AppLog.logDebug("BaseApplication", "auto upload not executed");
                                    }
                                }
                            }
                        },
                        interval,
                        interval
                );
            } catch (Exception e) {
                // Scheduling failures are printed only in debuggable builds, otherwise ignored.
                if (debuggable) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void scheduleOnlineBookingReflect() {
        // Cancelling first means a new call replaces the old schedule, and nothing runs unless the
        // reflect flag is on and an account name is set.
        cancelOnlineBookingSchedule();
        AppLog.logDebugFormatted("BaseApplication", "reflectScheduleToOnlineBooking? %b", Preferences.isOnlineBookingReflectBookingStatus());
        if (Preferences.isOnlineBookingReflectBookingStatus() && !FormatUtil.isEmpty(Preferences.getOnlineBookingAccountName())) {
            try {
                // Each call creates a new pool of three threads.
                final ScheduledExecutorService executor = Executors.newScheduledThreadPool(3);
                final Runnable reflectToOnlineBooking = new Runnable() {
                    @Override
                    public void run() {
                        // The array holds the latest booking timestamp at index 0 and the record
                        // count at index 1; unboxing a null count would throw and end all later
                        // runs.
                        Object[] bookingObj = BookingDao.getSyncInfo();
                        Date dbLastTstamp = (Date) bookingObj[0];
                        int dbRecordCount = (int) bookingObj[1];
                        Date lastTstamp = Preferences.getOnlineBookingLastReflectBookingTstamp();
                        AppLog.logDebugFormatted("BaseApplication",
                                "reflect schedule to online booking : run ? lastRcdCnt:dbRcdCnt -> %d:%d lastTstamp:dbTstamp -> %s:%s",
                                Preferences.getOnlineBookingLastReflectBookingCount(),
                                dbRecordCount,
                                EntityMgrUtil.formatTstamp(Preferences.getOnlineBookingLastReflectBookingTstamp()),
                                EntityMgrUtil.formatTstamp(dbLastTstamp));
                        // Sends when the subscription is valid or the build is debuggable, the
                        // count changed or the database timestamp is newer than the stored one (or
                        // the first one seen), and the network is up. Example: stored count 40 and
                        // 10:00, database count 40 and 10:05, so it sends.
                        if ((SubscriptionUtil.isSubscriptionValid() || debuggable) &&
                                (dbRecordCount != Preferences.getOnlineBookingLastReflectBookingCount() ||
                                        ((lastTstamp == null && dbLastTstamp != null) ||
                                                (lastTstamp != null && dbLastTstamp != null && dbLastTstamp.after(lastTstamp))))
                                && NetworkUtil.isNetworkAvailable(BaseApplication.this)) {
                            AppLog.logDebug("BaseApplication", "reflecting the data,,,");
                            OnlineBookingUtil.sendBlockedSlots(Preferences.getOnlineBookingAccountName());
                            // Storing the sent values means later runs skip until bookings change
                            // again.
                            Preferences.setOnlineBookingLastReflectBookingTstamp(dbLastTstamp);
                            Preferences.setOnlineBookingLastReflectBookingCount(dbRecordCount);
                        } else {
                            AppLog.logDebug("BaseApplication", "no need to reflect");
                        }
                    }
                };
                // Runs at once, then every 15 minutes (2 when debuggable). Runs never overlap, and
                // an exception escaping run suppresses all later runs.
                onlineBookingFuture = executor.scheduleAtFixedRate(reflectToOnlineBooking, 0, (debuggable ? 2 : 15), TimeUnit.MINUTES);
            } catch (Exception e) {
                if (debuggable) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getApplication works for any code called later in onCreate.
        instance = this;
        debuggable = isDebuggable(this);
        AppLog.logDebug("BaseApplication", "onCreate");
        // Crashlytics collects only in non-debuggable builds.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(!debuggable);
        packageName = getPackageName();
        dataDir = getApplicationInfo().dataDir;
        AppLog.logDebugFormatted("BaseApplication", "APP_BASE_PATH : %s", dataDir);
        exportPath = getCacheDir() + "/export";
        backupPath = getCacheDir() + "/backup";
        // font settings
        try {
            georgiaFont = Typeface.createFromAsset(getAssets(), "georgia.ttf");
        } catch (Exception e) {
            e.printStackTrace();
            georgiaFont = Typeface.DEFAULT;
        }
        try {
            typewriterFont = Typeface.createFromAsset(getAssets(), "american_typewriter_regular.ttf");
        } catch (Exception e) {
            e.printStackTrace();
            typewriterFont = Typeface.DEFAULT;
        }
        try {
            courierFont = Typeface.createFromAsset(getAssets(), "courier.ttf");
        } catch (Exception e) {
            e.printStackTrace();
            courierFont = Typeface.DEFAULT;
        }
        // Also initialises Preferences, which the later onCreate steps depend on.
        migrateSettings();
        CaptureManager.builder(getApplicationContext()).build();
        // Opens one writable database and shares it through BaseMgr until onTerminate closes it.
        BaseMgr.setDatabase(new DatabaseHelper(this).getWritableDatabase());
        AppLog.logDebugFormatted("BaseApplication", "db path : %s", BaseMgr.database.getPath());
        // Runs after BaseMgr.setDatabase, so the database is open when it executes.
        migrateMessageTemplates();
        // Creates the folders only after the database and migrations steps above have run.
        createDirectories();
        // Must run before the branch below, which reads isTablet and density that it sets.
        logDisplayMetrics();
        if (isTablet) {
            scaledPixelBase = (int) (density * (200));
        } else {
            scaledPixelBase = (int) (density * (100));
        }

        // Both jobs start only after Preferences and the database are ready, since their runs read
        // both.
        startAutoUploadTimer();
        scheduleOnlineBookingReflect();
        // The reminder alarm is set only outside the TapPos flavour and only for auto reminder
        // modes 1 and 2.
        if (!AppFlavor.isTapPos() && (Preferences.getAutoReminderMode() == 2 || Preferences.getAutoReminderMode() == 1)) {
            AutoBookingReminderReceiver.scheduleAlarm(this);
        }
        SumUpState.init(this);

        ApplicationStarter.initialize(this, true);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Closes the database shared since onCreate.
        BaseMgr.close();
    }


    /** When set, button bars such as the pet screen's get a coloured background. */
    public static boolean coloredButtonLayout;

    /** The smaller screen side in dp, set in onCreate. */
    public static float screenSize;
}
