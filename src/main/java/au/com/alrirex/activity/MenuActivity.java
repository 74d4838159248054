/*
 * Runs the app's main menu screen: it lays out feature icons, opens the matching screen on each
 * tap (some behind a password check), and runs launch-time housekeeping. initLayout picks a layout
 * by flavor, sizes icons from screen metrics, wires the shared touch and click listeners, starts a
 * purchase restore while no restored flag is stored, and handles the first launch of each new
 * version code. refresh re-checks subscription and license text, due update checks, due automatic
 * backups, and whether a newer remote database should reveal the sync button. The restore chain
 * goes through RestoreSetupListener, PurchaseHistoryHandler and RestoreResultCallback, which call
 * back into this activity to acknowledge the purchase and redraw the license text.
 */
package au.com.alrirex.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.account.AccountPreferenceActivity;
import au.com.alrirex.activity.admin.AdminPreferenceActivity;
import au.com.alrirex.activity.admin.BackupRestoreActivity;
import au.com.alrirex.activity.admin.DataSyncActivity;
import au.com.alrirex.activity.admin.LicenseActivity;
import au.com.alrirex.activity.admin.masterdata.GoodsMasterActivity;
import au.com.alrirex.activity.catalog.CatalogPhotoListActivity;
import au.com.alrirex.activity.checkout.CheckOutActivity;
import au.com.alrirex.activity.customer.CustomerSearchActivity;
import au.com.alrirex.activity.marketing.MarketingPreferenceActivity;
import au.com.alrirex.activity.report.ReportPreferenceActivity;
import au.com.alrirex.activity.schedule.ScheduleActivity;
import au.com.alrirex.activity.stats.StatsPreferenceActivity;
import au.com.alrirex.data.DemoDataSeeder;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.BackupUtil;
import au.com.alrirex.util.DataSyncExecutor;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.ImageSyncUtil;
import au.com.alrirex.util.NetworkUtil;
import au.com.alrirex.util.PurchaseCheckTask;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SubscriptionUtil;
import au.com.alrirex.util.SyncProperties;
import au.com.alrirex.util.SystemTimeUtil;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.VersionChecker;
import au.com.alrirex.util.dropbox.DropboxClientFactory;
import au.com.alrirex.util.dropbox.DropboxV2Util;
import au.com.alrirex.util.widget.ConfirmationListener;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import au.com.alrirex.util.widget.WidgetUtil;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.dropbox.core.DbxException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tapgroom.R;

public class MenuActivity extends BaseActivity
            implements PurchasesUpdatedListener {

    /**
     * Elapsed-realtime timestamp, in milliseconds, of the last icon tap that itemClickListener
     * accepted; taps within 1000 ms of it are dropped.
     */
    private long lastClickTime = 0;

    Button syncButton;
    /**
     * Only some of these are assigned, depending on flavor: customer, catalog, schedule and
     * marketing are set only outside the POS flavor, and goods only inside it. Unassigned ones
     * stay null, and because itemClickListener matches views by identity, a null field never
     * matches a tapped view.
     */
    ImageView customerIcon, catalogIcon, scheduleIcon, marketingIcon, goodsIcon, adminIcon, statsIcon, accountingIcon, checkOutIcon, infoIcon, reportIcon;
    TextView licenseExpireText;

    /**
     * Filled in initLayout and handed to checkVersionUpdate on the same pass.
     */
    PackageInfo packageInfo;

    // manage version change
    public static void checkVersionUpdate(Context context, PackageInfo packageInfo){
        // The current versionCode is compared with the last handled code stored in preferences,
        // and one of three cases runs. If they are equal, only the rate dialog runs. A stored 0
        // means first install and triggers demo seeding. Any other value counts as an upgrade and
        // runs the threshold-gated steps. For example, a stored 350 and a current 365 skip the
        // below-279 and below-300 steps but run the below-360 folder migration if a token exists.
        int curVer = packageInfo.versionCode;
        AppLog.logDebug("MenuActivity", "already checked ver : " + Preferences.getVersionHistoryChecked());
        AppLog.logDebug("isFirstLaunchAfterUpdateOrInitialInstall", "current ver : " + curVer);
        // Returning here also skips the stored-version write and the schedule-flag reset at the
        // end, so those happen once per new version code.
        if(Preferences.getVersionHistoryChecked() == curVer){
            SystemUtil.showRateDialog(context);
            return;
        }
        if(Preferences.getVersionHistoryChecked() == 0){
            AppLog.logDebug("isFirstLaunchAfterUpdateOrInitialInstall", "initial install");
            // first install of the app
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Seeding runs on a plain background thread that is never joined, so the
                    // version code below is stored before seeding finishes.
                    DemoDataSeeder seeder = new DemoDataSeeder();
                    if (seeder.seedIsNeeded()) {
                        seeder.seed(context);
                    }
                }
            }).start();

        }
        else {
            // ask for authentication when no token is stored but backup or sync is in use
            if(Preferences.getVersionHistoryChecked() < 279 && !DropboxV2Util.hasAnyToken()
                    &&(Preferences.isAutoBackupEnabledFlg() || Preferences.isUseMultiDeviceSync())){
                // Runs only when upgrading from a stored code below 279, with no stored token,
                // while auto backup or multi-device sync is on.
                showExpiredAuthDialog(context);
            }

            // Runs only in the trial flavor, upgrading from below 300, with a token present. The
            // revoke runs off the main thread, and onPostExecute shows the auth dialog back on the
            // main thread after it.
            if(AppFlavor.isTapPosTrial()
                    && Preferences.getVersionHistoryChecked() < 300
                    && DropboxV2Util.hasAnyToken()){
                // revoke the old token
                new AsyncTask<Void, Void, Void>(){
                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            DropboxClientFactory.getClient().auth().tokenRevoke();

                        } catch (DbxException e) {
                            e.printStackTrace();
                        }
                        finally {
                            // Placed in finally so the session is cleared even when the revoke
                            // call throws.
                            DropboxClientFactory.clearSession();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void unused) {
                        showExpiredAuthDialog(context);
                    }
                }.execute();

            }

            // This migration runs synchronously on the caller's thread, before the info dialog is
            // built.
            if (Preferences.getVersionHistoryChecked() < 360 && DropboxV2Util.hasAnyToken()) {
                ImageSyncUtil.migrateSyncFolders();
            }

            // show info dialog
            HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(context);
            builder.setTitle(R.string.information);
            LinearLayout layout = new LinearLayout(context);
            TextView text = new TextView(context);
            text.setText(context.getString(R.string.msg_updated_new_version, packageInfo.versionName));
            layout.addView(text);
            // Converts 10 dp of padding to pixels; at density 3 this gives 30 px on every side.
            int h = (int)(10 * BaseApplication.density);
            layout.setPadding(h, h, h, h);
            builder.setView(layout);
            builder.setPositiveButton(R.string.whats_new, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse("http://www.facebook.com/example.page");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
            // Resets the review ask counter, so the count starts over after each upgrade.
            Preferences.setReviewAskCount(0);
        }
        // set new version
        Preferences.setVersionHistoryChecked(curVer);
        // Set back to false on every first run of a new version code.
        Preferences.setScheduleInstructionShowedFlg(false);
    }

    /**
     * The target screen is chosen when the button is clicked, not when the dialog is built. Auto
     * backup on leads to BackupRestoreActivity; otherwise it leads to DataSyncActivity. The dialog
     * has no negative button and can be dismissed by cancelling.
     */
    static void showExpiredAuthDialog(Context context){
        HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(context);
        builder.setTitle(R.string.information);
        builder.setMessage(R.string.msg_expired_authentication);
        builder.setPositiveButton(R.string.authenticate,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Class<?> c = Preferences.isAutoBackupEnabledFlg() ? BackupRestoreActivity.class : DataSyncActivity.class;
                        Intent intent = new Intent(context, c);
                        context.startActivity(intent);
                    }
                });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Handles the feature icons on one listener, dispatching by comparing the tapped view against
     * the icon fields. Marketing, goods, stats, accounting and report go through
     * launchWithLicenseCheck, each with its own password preference. Customer, catalog, schedule,
     * admin and check-out start directly. The info icon has its own listener.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // too quick click
            if(SystemClock.elapsedRealtime() - lastClickTime < 1000){
                return;
            }
            // Updated only for accepted taps. For example, taps at 5000 and 5600 ms leave the
            // stamp at 5000, so the second is dropped and a tap at 6100 is accepted.
            lastClickTime = SystemClock.elapsedRealtime();

            if(v == customerIcon){
                Intent intent = new Intent(MenuActivity.this, CustomerSearchActivity.class);
                startActivity(intent);
            } else if(v == catalogIcon){
                Intent intent = new Intent(MenuActivity.this, CatalogPhotoListActivity.class);
                startActivity(intent);
            } else if(v == scheduleIcon){
                Intent intent = new Intent(MenuActivity.this, ScheduleActivity.class);
                startActivity(intent);
            } else if(v == marketingIcon){
                Intent intent = new Intent(MenuActivity.this, MarketingPreferenceActivity.class);
                launchWithLicenseCheck(Preferences.isPasswordProtectMarketingFlg(), intent);
            } else if(v == goodsIcon){
                Intent intent = new Intent(MenuActivity.this, GoodsMasterActivity.class);
                launchWithLicenseCheck(Preferences.isPasswordProtectGoodsFlg(), intent);
            } else if(v == adminIcon) {
                Intent intent = new Intent(MenuActivity.this, AdminPreferenceActivity.class);
                startActivity(intent);
            } else if(v == statsIcon) {
                Intent intent = new Intent(MenuActivity.this, StatsPreferenceActivity.class);
                launchWithLicenseCheck(Preferences.isPasswordProtectStatisticsFlg(), intent);
            } else if(v == accountingIcon) {
                Intent intent = new Intent(MenuActivity.this, AccountPreferenceActivity.class);
                launchWithLicenseCheck(Preferences.isPasswordProtectAccountingFlg(), intent);
            } else if(v == checkOutIcon) {
                Intent intent = new Intent(MenuActivity.this, CheckOutActivity.class);
                startActivity(intent);
            }else if(v == reportIcon) {
                Intent intent = new Intent(MenuActivity.this, ReportPreferenceActivity.class);
                launchWithLicenseCheck(Preferences.isPasswordProtectReportFlg(), intent);
            }
        }
    };

    // motion to disign button
    public static void buttonEffect(View button){
        // Tints the image's drawable while it is pressed and clears the tint on release. The view
        // is cast to ImageView, so this only suits image views. Touch events other than down and
        // up are ignored.
        button.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
              switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                              ImageView view = (ImageView)v;
                              //overlay is dark gray with alpha 160
                              view.getDrawable().setColorFilter(androidx.core.graphics.ColorUtils.setAlphaComponent(-12303292, 160), PorterDuff.Mode.SRC_ATOP);
                              v.invalidate();
                              break;
                          }
                          case MotionEvent.ACTION_UP: {
                              ImageView view = (ImageView)v;
                              //clear the overlay
                              view.getDrawable().clearColorFilter();
                              v.invalidate();
                              break;
                          }
                      }
                      // Returning false leaves the event unconsumed, so the view's click listener
                      // still fires after the tint effect.
                      return false;
                  }
        });
    }

    // launch with/without password
    private void launchWithLicenseCheck(boolean passwordFlg, final Intent intent){
        // When the flag is set, WidgetUtil.checkSecurity decides: the screen starts only in
        // onConfirmed, and a denial does nothing. When the flag is clear, the screen starts at
        // once.
        if(passwordFlg){
            ConfirmationListener listener = new ConfirmationListener() {
                @Override
                public void onConfirmed() {
                    startActivity(intent);
                }

                @Override
                public void onDenied() {
                }
            };
            WidgetUtil.checkSecurity(listener, MenuActivity.this);
        }
        else{
            startActivity(intent);
        }
    }

    /**
     * Shows the contact dialog, then wires its send button to a second flow. A privacy warning
     * comes first; agreeing builds a text report of app, screen and device details, creates a
     * backup file, and offers both in an email chooser.
     */
    private View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogLayout = inflater.inflate(R.layout.contact_info, null);

            // override font
            overrideFonts(dialogLayout);

            HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(MenuActivity.this);
            builder.setView(dialogLayout);
            builder.setTitle(R.string.contact_info);
            builder.create().show();

            // send info button
            View sendButton = dialogLayout.findViewById(R.id.send_diagnostic_info);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(MenuActivity.this);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.msg_diagnostic_privacy_warning);
                    builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // app version info
                            StringBuilder message = new StringBuilder();

                            PackageInfo info;
                            try {
                                // If the package lookup fails, the error is only logged, and the
                                // report is sent without the version, package and last-update
                                // lines.
                                info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                                message.append("App Version : ").append(info.versionCode).append("\n");
                                message.append("Package : ").append(info.packageName).append("\n");
                                message.append("Last update : ").append(FormatUtil.formatDate(new Date(info.lastUpdateTime))).append("\n");
                            } catch (PackageManager.NameNotFoundException e) {
                                AppLog.logDebug(logTag, e.getMessage());
                            }

                            // Metrics are read from the default display at click time, so they
                            // reflect the current rotation. They are both logged and appended to
                            // the report.
                            Display display = getWindowManager().getDefaultDisplay();
                            DisplayMetrics metrics = new DisplayMetrics();
                            display.getMetrics(metrics);
                            AppLog.logDebug(logTag, "initialize from metrix : density : " + metrics.density +
                                    " densityDpi : " + metrics.densityDpi +
                                    " height pixels:" + metrics.heightPixels +
                                    " widthPixels : " + metrics.widthPixels +
                                    " xdpi : " + metrics.xdpi +
                                    " ydpi : " + metrics.ydpi +
                                    " rotation : " + display.getRotation());
                            message.append("isTablet : ").append(BaseApplication.isTablet).append("\n");
                            message.append("isTablet from values-sw600dp : ").append((getResources().getBoolean(R.bool.isTablet))).append("\n");
                            message.append("Metrics : ").append(metrics.toString()).append("\n");
                            message.append("Metrics in app : h ").append(BaseApplication.screenHeight)
                                    .append(" w ").append(BaseApplication.screenWidth)
                                    .append(" density ").append(BaseApplication.density)
                                    .append("\n");
                            message.append("Android Version : ").append(Build.VERSION.SDK_INT).append("\n");
                            message.append("Device : ").append(Build.MODEL).append(" / ").append(Build.MANUFACTURER).append("\n");

                            // add files
                            File file = BackupUtil.createBackup();
                            Uri uri = FileProvider.getUriForFile(MenuActivity.this, getApplicationContext().getPackageName() + ".file.provider", file);
                            AppLog.logDebug("Diagnosis", message.toString());
                            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("message/rfc822");
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@vendor.example"});
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_diagnostic_info));
                            emailIntent.putExtra(Intent.EXTRA_TEXT, message.toString());
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            // Lets the chosen mail app read the backup's content URI.
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                // The chooser lets the user pick a sender. If no activity can
                                // handle it, a toast is shown instead of crashing.
                                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(MenuActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }
            });
        }
    };

    // display license status
    final void updateLicenseStatus() {

        AppLog.logDebug(logTag, "license check");

        // The branches are checked in this order: valid, grace or on hold, expired, paused, and
        // otherwise evaluation. A state that matches an earlier branch hides any later one. This
        // method is also called from RestoreResultCallback after a restore check.
        TextView textView = findViewById(R.id.license_expire_soon);
        if (SubscriptionUtil.isSubscriptionValid()) {
            // valid subscription
            AppLog.logDebug(logTag, "subscription valid");
            textView.setText("");
        } else if (SubscriptionUtil.isGracePeriod() || SubscriptionUtil.isOnHold()) {
            // on grace period, payment setting is not valid
            textView.setText(getString(R.string.msg_check_license_payment_setting));
        }else if(SubscriptionUtil.isExpired()){
            // expired
            textView.setText(R.string.msg_subscription_expired);

        } else if (SubscriptionUtil.isPaused()) {
            // Builds "<license> : <paused> [ <resume>(<date>) ]" from string resources and the
            // stored date, formatted by FormatUtil.
            String line1 = String.format("%s : %s [ %s(%s) ]"
                                        , getString(R.string.license)
                                        , getString(R.string.paused)
                                        , getString(R.string.resume)
                                        , FormatUtil.formatDate(Preferences.getStoredDateArd()));
            textView.setText(line1);

        } else {
            // trial version
            textView.setText(R.string.evaluation_mode);
        }
        SubscriptionUtil.logSubscriptionState();
    }

    // check subscription validity
    private void checkSubscriptionValidity(){
        // Checks at most once per day, and only for a purchased subscription with a network
        // connection. If the stored token or product id is missing, it restores purchases instead
        // of checking.
        if (SubscriptionUtil.isPurchased() && !SubscriptionUtil.isCheckedToday() && NetworkUtil.isNetworkAvailable(this)) {
            AppLog.logDebug(logTag, "checking the sub validity");
            if (Preferences.getStoredSpt() == null || Preferences.getStoredPid() == null) {
                // without stored purchase data, restore purchases instead
                restorePurchases();
            } else {
                new PurchaseCheckTask(this).checkSubscription(false);
            }
        }
    }

    // check the app version update
    public static void runUpdateCheck(Context context){
        // Runs only when a version check is due and the network is up. The thread-pool executor
        // lets the task run alongside other AsyncTasks instead of waiting on the default serial
        // queue.
        if(VersionChecker.isVersionCheckDue() && NetworkUtil.isNetworkAvailable(context)) {
            new UpdateCheckTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void restorePurchases(){

        // The POS app flavor never restores purchases.
        if (AppFlavor.isTapPosApp()) {
            return;
        }
        AppLog.logDebug(logTag, "restore");

        // A new billing client is built on each call, with this activity as its purchase listener.
        // RestoreSetupListener queries the subscription history once the connection reports
        // response code 0.
        BillingClient billingClient = BillingClient.newBuilder(MenuActivity.this)
                .enablePendingPurchases()
                .setListener(MenuActivity.this)
                .build();
        billingClient.startConnection(new RestoreSetupListener(MenuActivity.this, billingClient));
    }

    @Override
    protected void preCreateSetup(){
        super.preCreateSetup();

        AppLog.logDebug(logTag, "onCreate : MenuActivity");

        // Only on API levels below Lollipop, the security provider update is requested
        // asynchronously. Any exception thrown while starting it is printed and does not stop the
        // screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // install up to date security provider
            try {
                ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
                    @Override
                    public void onProviderInstalled() {
                        AppLog.logDebug(logTag, "provider installed");
                    }

                    @Override
                    public void onProviderInstallFailed(int i, Intent intent) {

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initLayout() {

        // action bar
        ActionBar actionBar = getSupportActionBar();
        // The menu layouts are shown without the action bar.
        if (actionBar != null) {
            actionBar.hide();
        }

        // The POS flavor uses its own layout, which holds a goods icon instead of the customer,
        // catalog, schedule and marketing icons.
        if(AppFlavor.isTapPos()) {
            setContentView(R.layout.menu_pos);
        } else {
            setContentView(R.layout.menu);
        }

        try {
            // The version label reads "V " plus versionName. If the package lookup fails, the
            // label stays as laid out.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            String versionName = packageInfo.versionName;
            ((TextView)findViewById(R.id.version)).setText(String.format(Locale.getDefault(), "V %s", versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        adminIcon = findViewById(R.id.menu_admin);
        statsIcon = findViewById(R.id.menu_stats);
        infoIcon = findViewById(R.id.menu_info);
        accountingIcon = findViewById(R.id.menu_accounting);
        checkOutIcon = findViewById(R.id.menu_check_out);
        reportIcon = findViewById(R.id.menu_report);
        syncButton = findViewById(R.id.sync);
        licenseExpireText = findViewById(R.id.license_expire_soon);
        // Tapping the license status line opens LicenseActivity.
        licenseExpireText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuActivity.this, LicenseActivity.class);
                startActivity(intent);
            }
        });

        // menu icon size
        int iconSize;
        if (BaseApplication.isTablet) {
            // For example, with screenHeight 1600 and density 2: (1600 - 360) * 0.7 = 868, and
            // 868 / 2 = 434px.
            iconSize = (int) ((BaseApplication.screenHeight - 180 * BaseApplication.density) * 0.7) / 2;

            // On tablets the info and admin icons get 30% of the main icon size; for example, 434
            // px gives 130 px.
            int outerIcW = (int) (iconSize * 0.3);
            LinearLayout.LayoutParams outerIcLayout = new LinearLayout.LayoutParams(outerIcW, outerIcW);
            infoIcon.setLayoutParams(outerIcLayout);
            adminIcon.setLayoutParams(outerIcLayout);
        }
        else {
            if (!AppFlavor.isTapPos()) {
                // For example, screenWidth 1080 gives 1080 * 0.75 / 3 = 270px.
                iconSize = (int) (BaseApplication.screenWidth * 0.75 / 3);
            }
            else {
                // For example, with screenHeight 1920 and density 3: (1920 - 195) * 0.6 / 3 =
                // 345px.
                iconSize = (int) ((BaseApplication.screenHeight - 65 * BaseApplication.density) * 0.6 / 3);
            }
        }
        // Logs the size in dp by dividing by density; for example, 270 px at density 3 logs 90dp.
        AppLog.logDebug(logTag, "menu icon size : w " + iconSize / BaseApplication.density + "dp  h " +iconSize / BaseApplication.density + "dp");

        // One LayoutParams instance is shared by every main icon, so they all get the same square
        // size.
        LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(iconSize, iconSize);
        if (!AppFlavor.isTapPos()) {
            customerIcon = findViewById(R.id.menu_customer);
            catalogIcon = findViewById(R.id.menu_catalog);
            scheduleIcon = findViewById(R.id.menu_schedule);
            marketingIcon = findViewById(R.id.menu_marketing);

            customerIcon.setLayoutParams(iconLayout);
            catalogIcon.setLayoutParams(iconLayout);
            scheduleIcon.setLayoutParams(iconLayout);
            marketingIcon.setLayoutParams(iconLayout);

            buttonEffect(customerIcon);
            customerIcon.setOnClickListener(itemClickListener);
            buttonEffect(catalogIcon);
            catalogIcon.setOnClickListener(itemClickListener);
            buttonEffect(scheduleIcon);
            scheduleIcon.setOnClickListener(itemClickListener);
            buttonEffect(marketingIcon);
            marketingIcon.setOnClickListener(itemClickListener);
        }
        else {
            goodsIcon = findViewById(R.id.goods_manage);
            goodsIcon.setLayoutParams(iconLayout);
            buttonEffect(goodsIcon);
            goodsIcon.setOnClickListener(itemClickListener);
            // On a POS phone the admin icon gets the full icon size; on tablets it keeps the
            // smaller outer size set above.
            if(!BaseApplication.isTablet) {
                adminIcon.setLayoutParams(iconLayout);
            }
        }
        statsIcon.setLayoutParams(iconLayout);
        accountingIcon.setLayoutParams(iconLayout);
        checkOutIcon.setLayoutParams(iconLayout);
        reportIcon.setLayoutParams(iconLayout);

        buttonEffect(adminIcon);
        adminIcon.setOnClickListener(itemClickListener);
        buttonEffect(statsIcon);
        statsIcon.setOnClickListener(itemClickListener);
        buttonEffect(accountingIcon);
        accountingIcon.setOnClickListener(itemClickListener);
        buttonEffect(checkOutIcon);
        checkOutIcon.setOnClickListener(itemClickListener);
        buttonEffect(reportIcon);
        reportIcon.setOnClickListener(itemClickListener);
        buttonEffect(infoIcon);
        infoIcon.setOnClickListener(infoClickListener);

        AppLog.logDebug(logTag, "initial restored ? " + Preferences.isStoredSir());
        // The flag is set only by PurchaseHistoryHandler, after a matching subscription record
        // leaves a stored token. Until then, every initLayout starts another restore.
        if ( ! Preferences.isStoredSir()) {
            // if restored flag is false, always perform restore
            restorePurchases();
        }

        // check version update
        checkVersionUpdate(this, packageInfo);
        BackupUtil.showBackupReminder(this);
    }

    @Override
    protected void refresh(){

        // Subscription checks and license text are skipped in the POS app flavor. The system-time
        // check is also skipped in debuggable builds.
        if(!AppFlavor.isTapPosApp()) {
            checkSubscriptionValidity();
            updateLicenseStatus();

            if(!BaseApplication.debuggable) {
                if (SystemTimeUtil.shouldCheckSystemTime(this)) {
                    new SystemTimeUtil().checkSystemTime(this);
                }
            }
        }

        // check app version update
        runUpdateCheck(this);

        // automatic backup
        if(!BaseApplication.uploadInProgress && !BaseApplication.syncInProgress && BackupUtil.isAutoBackupDue()){
            // An automatic backup needs no upload or sync in progress and a due backup. With
            // wifi-only on it needs wifi; otherwise any network will do. It also needs a stored
            // token, checked below.
            if((!Preferences.isAutoBackupWifiOnly() && NetworkUtil.isNetworkAvailable(this))
                    || (Preferences.isAutoBackupWifiOnly() && NetworkUtil.isWifiConnected(this))){

                AppLog.logDebug(logTag, "start automatic backup");
                if (DropboxV2Util.hasAnyToken()) {
                    BackupUtil.startOnlineBackup(getApplicationContext(), true);
                }

            }
        }

        // sync button
        syncButton.setVisibility(View.GONE);
        // The sync button is hidden on every refresh and its listener is reset. It becomes visible
        // again only if the remote check below finds newer importable data.
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MenuActivity.this, DataSyncActivity.class));
            }
        });

        // check multi device sync
        if(Preferences.isUseMultiDeviceSync() && NetworkUtil.isNetworkAvailable(this)
                && DropboxV2Util.hasAnyToken()){
            // The Handler is created on the calling main thread, so the posted runnable updates
            // the button there. The remote properties are loaded on a separate thread.
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                private SyncProperties remoteProps;
                @Override
                public void run() {
                    remoteProps = DataSyncExecutor.loadRemoteProperties();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(remoteProps != null){
                                try{
                                    long onlineTS = remoteProps.getDbTimestamp();
                                    boolean isIOS = remoteProps.isTimestampInSeconds();
                                    int appVer = remoteProps.getAppVersionCode();
                                    AppLog.logDebugFormatted(logTag, "onlineTS %d localTS %d isIOS %b", new File(AppConfig.databaseFile).lastModified(), onlineTS, isIOS);
                                    // Compares the local database file's last-modified time with
                                    // the remote database timestamp. The button appears only when
                                    // the remote one is later and DataSyncExecutor reports the
                                    // remote data as importable for that platform flag and app
                                    // version.
                                    if(new File(AppConfig.databaseFile).lastModified() < onlineTS){
                                        if(DataSyncExecutor.isOnlineDataImportable(MenuActivity.this, isIOS, appVer)) {
                                            syncButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any failure while reading the properties is printed, and the
                                    // button stays hidden.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        // This activity is registered as the purchase listener only for restore clients, which
        // only query history, so this callback just logs.
        AppLog.logDebug(logTag, "onPurchaseUpdated : not expected to be called");
    }
}
