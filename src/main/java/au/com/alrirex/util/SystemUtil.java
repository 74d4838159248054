/*
 * Android helpers: a sorted table of country calling codes read by key or position, a throttled
 * rate-this-app prompt and store links. It also shares text to chat apps, sends SMS with
 * fallbacks, switches WebView rendering and applies a stored language. Preference values drive the
 * rate prompt and the locale, and the prompt records each display so later calls can hold it back.
 * applyLocale rebuilds LabelLookup's tables whenever the stored language differs from the current
 * one, so labels follow the new locale. shareViaChatApp casts its Context to Activity, so it needs
 * an Activity context.
 */
package au.com.alrirex.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.tapgroom.R;

public class SystemUtil {

    // sms request code
    public static int smsRequestCode = 1202;

    private static final String TAG = "SystemUtil";
    /**
     * The TreeMap keeps the two-letter region keys in ascending order, so positions from
     * getCountryCodeAt, getCountryCodeEntries and indexOfCountryCode all agree. Several keys share
     * a value; AU, CC and CX all map to +61, so a calling code cannot be mapped back to one
     * region. Some values carry an area part after a hyphen, such as +1-268. The table is filled
     * once, when the class loads.
     */
    private static Map<String, String> countryCallingCodes = new TreeMap<>();

    static {
        // create mapping
        countryCallingCodes.put("AC", "+247");
        countryCallingCodes.put("AD", "+376");
        countryCallingCodes.put("AE", "+971");
        countryCallingCodes.put("AF", "+93");
        countryCallingCodes.put("AG", "+1-268");
        countryCallingCodes.put("AI", "+1-264");
        countryCallingCodes.put("AL", "+355");
        countryCallingCodes.put("AM", "+374");
        countryCallingCodes.put("AN", "+599");
        countryCallingCodes.put("AO", "+244");
        countryCallingCodes.put("AR", "+54");
        countryCallingCodes.put("AS", "+1-684");
        countryCallingCodes.put("AT", "+43");
        countryCallingCodes.put("AU", "+61");
        countryCallingCodes.put("AW", "+297");
        countryCallingCodes.put("AX", "+358-18");
        countryCallingCodes.put("AZ", "+994");
        countryCallingCodes.put("BA", "+387");
        countryCallingCodes.put("BB", "+1-246");
        countryCallingCodes.put("BD", "+880");
        countryCallingCodes.put("BE", "+32");
        countryCallingCodes.put("BF", "+226");
        countryCallingCodes.put("BG", "+359");
        countryCallingCodes.put("BH", "+973");
        countryCallingCodes.put("BI", "+257");
        countryCallingCodes.put("BJ", "+229");
        countryCallingCodes.put("BM", "+1-441");
        countryCallingCodes.put("BN", "+673");
        countryCallingCodes.put("BO", "+591");
        countryCallingCodes.put("BR", "+55");
        countryCallingCodes.put("BS", "+1-242");
        countryCallingCodes.put("BT", "+975");
        countryCallingCodes.put("BW", "+267");
        countryCallingCodes.put("BY", "+375");
        countryCallingCodes.put("BZ", "+501");
        countryCallingCodes.put("CA", "+1");
        countryCallingCodes.put("CC", "+61");
        countryCallingCodes.put("CD", "+243");
        countryCallingCodes.put("CF", "+236");
        countryCallingCodes.put("CG", "+242");
        countryCallingCodes.put("CH", "+41");
        countryCallingCodes.put("CI", "+225");
        countryCallingCodes.put("CK", "+682");
        countryCallingCodes.put("CL", "+56");
        countryCallingCodes.put("CM", "+237");
        countryCallingCodes.put("CN", "+86");
        countryCallingCodes.put("CO", "+57");
        countryCallingCodes.put("CR", "+506");
        countryCallingCodes.put("CS", "+381");
        countryCallingCodes.put("CU", "+53");
        countryCallingCodes.put("CV", "+238");
        countryCallingCodes.put("CX", "+61");
        countryCallingCodes.put("CY", "+357");
        countryCallingCodes.put("CZ", "+420");
        countryCallingCodes.put("DE", "+49");
        countryCallingCodes.put("DJ", "+253");
        countryCallingCodes.put("DK", "+45");
        countryCallingCodes.put("DM", "+1-767");
        countryCallingCodes.put("DO", "+1-809");
        countryCallingCodes.put("DZ", "+213");
        countryCallingCodes.put("EC", "+593");
        countryCallingCodes.put("EE", "+372");
        countryCallingCodes.put("EG", "+20");
        countryCallingCodes.put("EH", "+212");
        countryCallingCodes.put("ER", "+291");
        countryCallingCodes.put("ES", "+34");
        countryCallingCodes.put("ET", "+251");
        countryCallingCodes.put("FI", "+358");
        countryCallingCodes.put("FJ", "+679");
        countryCallingCodes.put("FK", "+500");
        countryCallingCodes.put("FM", "+691");
        countryCallingCodes.put("FO", "+298");
        countryCallingCodes.put("FR", "+33");
        countryCallingCodes.put("GA", "+241");
        countryCallingCodes.put("GB", "+44");
        countryCallingCodes.put("GD", "+1-473");
        countryCallingCodes.put("GE", "+995");
        countryCallingCodes.put("GF", "+594");
        countryCallingCodes.put("GG", "+44");
        countryCallingCodes.put("GH", "+233");
        countryCallingCodes.put("GI", "+350");
        countryCallingCodes.put("GL", "+299");
        countryCallingCodes.put("GM", "+220");
        countryCallingCodes.put("GN", "+224");
        countryCallingCodes.put("GP", "+590");
        countryCallingCodes.put("GQ", "+240");
        countryCallingCodes.put("GR", "+30");
        countryCallingCodes.put("GT", "+502");
        countryCallingCodes.put("GU", "+1-671");
        countryCallingCodes.put("GW", "+245");
        countryCallingCodes.put("GY", "+592");
        countryCallingCodes.put("HK", "+852");
        countryCallingCodes.put("HN", "+504");
        countryCallingCodes.put("HR", "+385");
        countryCallingCodes.put("HT", "+509");
        countryCallingCodes.put("HU", "+36");
        countryCallingCodes.put("ID", "+62");
        countryCallingCodes.put("IE", "+353");
        countryCallingCodes.put("IL", "+972");
        countryCallingCodes.put("IM", "+44");
        countryCallingCodes.put("IN", "+91");
        countryCallingCodes.put("IO", "+246");
        countryCallingCodes.put("IQ", "+964");
        countryCallingCodes.put("IR", "+98");
        countryCallingCodes.put("IS", "+354");
        countryCallingCodes.put("IT", "+39");
        countryCallingCodes.put("JE", "+44");
        countryCallingCodes.put("JM", "+1-876");
        countryCallingCodes.put("JO", "+962");
        countryCallingCodes.put("JP", "+81");
        countryCallingCodes.put("KE", "+254");
        countryCallingCodes.put("KG", "+996");
        countryCallingCodes.put("KH", "+855");
        countryCallingCodes.put("KI", "+686");
        countryCallingCodes.put("KM", "+269");
        countryCallingCodes.put("KN", "+1-869");
        countryCallingCodes.put("KP", "+850");
        countryCallingCodes.put("KR", "+82");
        countryCallingCodes.put("KW", "+965");
        countryCallingCodes.put("KY", "+1-345");
        countryCallingCodes.put("KZ", "+7");
        countryCallingCodes.put("LA", "+856");
        countryCallingCodes.put("LB", "+961");
        countryCallingCodes.put("LC", "+1-758");
        countryCallingCodes.put("LI", "+423");
        countryCallingCodes.put("LK", "+94");
        countryCallingCodes.put("LR", "+231");
        countryCallingCodes.put("LS", "+266");
        countryCallingCodes.put("LT", "+370");
        countryCallingCodes.put("LU", "+352");
        countryCallingCodes.put("LV", "+371");
        countryCallingCodes.put("LY", "+218");
        countryCallingCodes.put("MA", "+212");
        countryCallingCodes.put("MC", "+377");
        countryCallingCodes.put("MD", "+373");
        countryCallingCodes.put("ME", "+382");
        countryCallingCodes.put("MG", "+261");
        countryCallingCodes.put("MH", "+692");
        countryCallingCodes.put("MK", "+389");
        countryCallingCodes.put("ML", "+223");
        countryCallingCodes.put("MM", "+95");
        countryCallingCodes.put("MN", "+976");
        countryCallingCodes.put("MO", "+853");
        countryCallingCodes.put("MP", "+1-670");
        countryCallingCodes.put("MQ", "+596");
        countryCallingCodes.put("MR", "+222");
        countryCallingCodes.put("MS", "+1-664");
        countryCallingCodes.put("MT", "+356");
        countryCallingCodes.put("MU", "+230");
        countryCallingCodes.put("MV", "+960");
        countryCallingCodes.put("MW", "+265");
        countryCallingCodes.put("MX", "+52");
        countryCallingCodes.put("MY", "+60");
        countryCallingCodes.put("MZ", "+258");
        countryCallingCodes.put("NA", "+264");
        countryCallingCodes.put("NC", "+687");
        countryCallingCodes.put("NE", "+227");
        countryCallingCodes.put("NF", "+672");
        countryCallingCodes.put("NG", "+234");
        countryCallingCodes.put("NI", "+505");
        countryCallingCodes.put("NL", "+31");
        countryCallingCodes.put("NO", "+47");
        countryCallingCodes.put("NP", "+977");
        countryCallingCodes.put("NR", "+674");
        countryCallingCodes.put("NU", "+683");
        countryCallingCodes.put("NZ", "+64");
        countryCallingCodes.put("OM", "+968");
        countryCallingCodes.put("PA", "+507");
        countryCallingCodes.put("PE", "+51");
        countryCallingCodes.put("PF", "+689");
        countryCallingCodes.put("PG", "+675");
        countryCallingCodes.put("PH", "+63");
        countryCallingCodes.put("PK", "+92");
        countryCallingCodes.put("PL", "+48");
        countryCallingCodes.put("PM", "+508");
        countryCallingCodes.put("PR", "+1-787");
        countryCallingCodes.put("PS", "+970");
        countryCallingCodes.put("PT", "+351");
        countryCallingCodes.put("PW", "+680");
        countryCallingCodes.put("PY", "+595");
        countryCallingCodes.put("QA", "+974");
        countryCallingCodes.put("RE", "+262");
        countryCallingCodes.put("RO", "+40");
        countryCallingCodes.put("RS", "+381");
        countryCallingCodes.put("RU", "+7");
        countryCallingCodes.put("RW", "+250");
        countryCallingCodes.put("SA", "+966");
        countryCallingCodes.put("SB", "+677");
        countryCallingCodes.put("SC", "+248");
        countryCallingCodes.put("SD", "+249");
        countryCallingCodes.put("SE", "+46");
        countryCallingCodes.put("SG", "+65");
        countryCallingCodes.put("SH", "+290");
        countryCallingCodes.put("SI", "+386");
        countryCallingCodes.put("SJ", "+47");
        countryCallingCodes.put("SK", "+421");
        countryCallingCodes.put("SL", "+232");
        countryCallingCodes.put("SM", "+378");
        countryCallingCodes.put("SN", "+221");
        countryCallingCodes.put("SO", "+252");
        countryCallingCodes.put("SR", "+597");
        countryCallingCodes.put("ST", "+239");
        countryCallingCodes.put("SV", "+503");
        countryCallingCodes.put("SY", "+963");
        countryCallingCodes.put("SZ", "+268");
        countryCallingCodes.put("TA", "+290");
        countryCallingCodes.put("TC", "+1-649");
        countryCallingCodes.put("TD", "+235");
        countryCallingCodes.put("TG", "+228");
        countryCallingCodes.put("TH", "+66");
        countryCallingCodes.put("TJ", "+992");
        countryCallingCodes.put("TK", "+690");
        countryCallingCodes.put("TL", "+670");
        countryCallingCodes.put("TM", "+993");
        countryCallingCodes.put("TN", "+216");
        countryCallingCodes.put("TO", "+676");
        countryCallingCodes.put("TR", "+90");
        countryCallingCodes.put("TT", "+1-868");
        countryCallingCodes.put("TV", "+688");
        countryCallingCodes.put("TW", "+886");
        countryCallingCodes.put("TZ", "+255");
        countryCallingCodes.put("UA", "+380");
        countryCallingCodes.put("UG", "+256");
        countryCallingCodes.put("US", "+1");
        countryCallingCodes.put("UY", "+598");
        countryCallingCodes.put("UZ", "+998");
        countryCallingCodes.put("VA", "+379");
        countryCallingCodes.put("VC", "+1-784");
        countryCallingCodes.put("VE", "+58");
        countryCallingCodes.put("VG", "+1-284");
        countryCallingCodes.put("VI", "+1-340");
        countryCallingCodes.put("VN", "+84");
        countryCallingCodes.put("VU", "+678");
        countryCallingCodes.put("WF", "+681");
        countryCallingCodes.put("WS", "+685");
        countryCallingCodes.put("YE", "+967");
        countryCallingCodes.put("YT", "+262");
        countryCallingCodes.put("ZA", "+27");
        countryCallingCodes.put("ZM", "+260");
        countryCallingCodes.put("ZW", "+263");
    }

    /**
     * Shows the rate prompt a limited number of times: once in release builds and up to three
     * times in debuggable builds. Displays are spaced 14 days apart in release or 3 minutes in
     * debug, counted from the last display. With no stored date the prompt shows at once. Opt-out,
     * one app flavour, and an expired or user-cancelled subscription suppress it entirely.
     */
    public static void showRateDialog(final Context context) {

        if(Preferences.isReviewOutOut()) {
            return;
        }

        if(AppFlavor.isTapPosApp() || SubscriptionUtil.isExpired() || SubscriptionUtil.isUserCancelled()) {
            return;
        }

        Date lastAskDate = Preferences.getLastReviewAskDate();
        boolean timeToShow = false;
        // Debug example: with count 1 and the last ask at 10:00, a call after 10:03 shows the
        // prompt and raises the count to 2. After the third display, no further prompts appear.
        int maxReviewCheckCount = BaseApplication.debuggable ? 3 : 1;
        if (Preferences.getReviewAskCount() < maxReviewCheckCount) {
            if (lastAskDate != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(lastAskDate);
                if(BaseApplication.debuggable) {
                    cal.add(Calendar.MINUTE, 3); // add 3 min
                }
                else {
                    cal.add(Calendar.DAY_OF_YEAR, 14); // add every 2 weeks
                }
                // after is strict, so a call exactly at the deadline still waits.
                timeToShow = (new Date()).after(cal.getTime());
            }
            else {
                timeToShow = true;
            }
        }

        if(timeToShow) {
            // The dialog is cancelable, so back or an outside tap dismisses it the same way the
            // neutral button does.
            new HeaderAlertDialogBuilder(context).setTitle(R.string.rate_dialog_title)
                    .setMessage(R.string.rate_dialog_message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.rate_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the https store URL. When the store app package is installed
                            // the intent is pinned to it; otherwise any handler, such as a
                            // browser, opens the link.
                            String appPackageName = context.getPackageName();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                            if (AppFlavor.isInstalled(context, "com.android.vending")) {
                                intent.setPackage("com.android.vending");
                                context.startActivity(intent);
                            } else {
                                context.startActivity(intent);
                            }
                        }
                    })
                    .setNeutralButton(R.string.rate_dialog_cancel, new DialogInterface.OnClickListener() {
                        // Only dismisses the dialog; nothing is recorded beyond the display
                        // already counted below.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppLog.logDebug(TAG, "negative click : review");
                            // Opting out stops all later prompts, because this flag is checked
                            // first in showRateDialog.
                            Preferences.setReviewOutOut(true);
                        }
                    })
                    .show();
            // Date and count are updated as soon as the dialog is shown, whatever button is
            // pressed later, so dismissing still uses up an ask.
            Preferences.setLastReviewAskDate(new Date());
            Preferences.setReviewAskCount(Preferences.getReviewAskCount() + 1);
        }
    }

    /**
     * Converts the sorted key set to an array on each call and returns the key at that position,
     * for example 0 gives AC. A position outside 0 to size minus 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getCountryCodeAt(int position){
        return (String) countryCallingCodes.keySet().toArray()[position];
    }

    /**
     * Unknown region keys fall back to the US entry, +1. A null key throws, since a TreeMap with
     * natural ordering rejects null lookups.
     */
    public static String getCallingCode(String countryCode) {
        String callingCode = countryCallingCodes.get(countryCode);
        return (callingCode == null) ? countryCallingCodes.get("US") : callingCode; // default as US
    }

    /**
     * Reads the ANDROID_ID secure setting through the application context and logs it before
     * returning it.
     */
    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        AppLog.logDebugFormatted(TAG, "device id : %s", deviceId);
        return deviceId;
    }

    /**
     * Each entry reads like AU : +61, in the same sorted order as the keys, so an index into this
     * array matches getCountryCodeAt and indexOfCountryCode.
     */
    public static String[] getCountryCodeEntries() {
        List<String> entries = new ArrayList<String>();
        for(Map.Entry<String, String> entry : countryCallingCodes.entrySet()) {
            entries.add(String.format("%s : %s", entry.getKey(), entry.getValue()));
        }
        return entries.toArray(new String[countryCallingCodes.size()]);
    }

    /**
     * Scans the sorted entries, counting positions, and returns the position of an exact,
     * case-sensitive key match, so AD gives 1 and au gives -1. Returns -1 when the key is absent.
     */
    public static int indexOfCountryCode(String countryCode) {
        int i = 0;
        for(Map.Entry<String, String> entry : countryCallingCodes.entrySet()){
            if(entry.getKey().equals(countryCode)){
                return i;
            }
            i++;
        }
        return -1; // not found
    }

    /**
     * True only when both calendar read and write are granted; if either is missing the result is
     * false.
     */
    public static boolean hasCalendarPermission(Context context) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
              != PackageManager.PERMISSION_GRANTED ||
              androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Treats any build fingerprint containing the substring generic as an emulator.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.contains("generic");
    }

    /**
     * An app counts as installed only if it has a launch intent and at least one activity resolves
     * for it. A package with no launcher entry counts as not installed.
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        } else {
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        }
    }

    /**
     * Install opens the store page for the same package, and cancel just dismisses the dialog.
     */
    private static void showNotInstalledDialog(final Context context, final String packageName, String appName) {
        HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(context);
        builder.setTitle(R.string.information);
        String msg = context.getString(R.string.msg_app_is_not_installed, appName);
        builder.setMessage(msg);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SystemUtil.openPlayStore(context, packageName);
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    public static void openOwnAppInPlayStore(Context context) {
        // The package name comes from a string resource rather than from the running package.
        String packageName = context.getString(R.string.package_name);
        openPlayStore(context, packageName);
    }

    // open play store
    public static void openPlayStore (Context context, String packageName) {
        // Uses the market scheme when some activity can handle it, and otherwise falls back to the
        // https store page. The same intent is reused, so NO_HISTORY, which keeps the store screen
        // out of the back stack, applies to both attempts.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if(intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
        else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    // chat apps to share text with
    public enum ChatApp {WHATSAPP, LINE, PAYPAL}

    /**
     * Opens the chosen app's send-text screen, pinned to its package, and returns true. When the
     * app is missing it shows the install dialog and returns false. PAYPAL has no package here, so
     * it returns false without any dialog. The share is started for a result, which is why the
     * context must be an Activity.
     */
    public static boolean shareViaChatApp(Context context, String message, ChatApp chatApp) {
        String packageName;
        String appName;
        if(chatApp == ChatApp.WHATSAPP) {
            packageName = "com.whatsapp";
            appName = "Whatsapp";
            // check if whatsapp business is installed and default app not installed
            if(isAppInstalled(context, packageName) == false && isAppInstalled(context, packageName + ".w4b")) {
                packageName = packageName + ".w4b";
                appName = appName + " Business";
            }
        }
        else if(chatApp == ChatApp.LINE) {
            packageName = "jp.naver.line.android";
            appName = "Line";
        }
        else {
            return false;
        }

        if(isAppInstalled(context, packageName)) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.setPackage(packageName);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            ((Activity) context).startActivityForResult(sendIntent, 888);
            return true;
        }
        else {
            showNotInstalledDialog(context, packageName, appName);
            return false;
        }
    }

    /**
     * Starts the SMS screen without requesting a result.
     */
    public static boolean sendSms(Context context, String tel, String message) {
        return sendSmsMessage(context, tel, message, false);
    }

    /**
     * Tries the smsto SENDTO intent first, then the older VIEW intent with the mms-sms type, and
     * returns true as soon as either starts. Only when neither finds an activity does it show a
     * not-installed dialog and return false. A result is requested only when forResult is set and
     * the context is an Activity; otherwise a plain start is used.
     */
    public static boolean sendSmsMessage(Context context, String tel, String message, boolean forResult) {
        Uri uri = Uri.parse("smsto:" + tel);
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            // The message goes in the sms_body extra, which both attempts set.
            intent.putExtra("sms_body", message);
            if(context instanceof Activity && forResult) {
                ((Activity)context).startActivityForResult(intent, SystemUtil.smsRequestCode);
            }
            else {
                context.startActivity(intent);
            }
            return true;
        }
        catch(ActivityNotFoundException ane) {
            // can't find activity to handle sending to
        }

        // try old way
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "vnd.android-dir/mms-sms");
            intent.putExtra("sms_body", message);

            if(context instanceof Activity && forResult) {
                ((Activity)context).startActivityForResult(intent, SystemUtil.smsRequestCode);
            }
            else {
                context.startActivity(intent);
            }
            return true;
        }
        catch(ActivityNotFoundException ane) {
            // can't find activity to handle sending to
        }

        // show no sms app
        HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(context);
        builder.setTitle(R.string.information);
        builder.setMessage(context.getString(R.string.msg_app_is_not_installed, "SMS"));
        // OK has no listener, so it only dismisses the dialog.
        builder.setNegativeButton(R.string.ok, null);
        builder.setCancelable(true);
        builder.show();
        return false;
    }

    // webview workaround: software rendering for WebView versions below 65
    public static void applyWebViewWorkaround(WebView webview) {

        // API 26 and later expose the WebView package through a public call, and API 21 to 25
        // reach a hidden factory method by reflection. Earlier releases, and a failed reflection
        // call, leave pinfo null, which keeps the workaround on.
        PackageInfo pinfo = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pinfo = WebView.getCurrentWebViewPackage();
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
                Method getLoadedPackageInfoMethod = webViewFactoryClass.getMethod("getLoadedPackageInfo");
                pinfo = (PackageInfo) getLoadedPackageInfoMethod.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Defaults to true, so any failure to learn the version falls back to software rendering.
        boolean needWorkaround = true;
        if(pinfo != null) {
            String version = pinfo.versionName;
            try{
                // The major version is the text before the first dot: 64.0.3282 gives 64, which is
                // below 65 and gets the workaround, while 65.0 does not. A name with no dot, or a
                // null name, throws here and is caught, leaving the workaround on.
                String ver_main = version.substring(0, version.indexOf("."));
                AppLog.logDebugFormatted(TAG, "WebView version: %s %s %s", pinfo.packageName, pinfo.versionName, ver_main);
                needWorkaround = !(Integer.parseInt(ver_main) >= 65);
            }
            catch(Exception e) {
                // ignore
            }
        }

        if(needWorkaround) { // make it CPU rendering
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Builds a locale from the language stored in Preferences and returns the context to use with
     * it. On Android N and later the locale exists only in the returned configuration context, so
     * callers must use the return value. Below N the same context is returned, with its resources
     * updated in place when the language changed.
     */
    public static Context applyLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();

        String languageCodeInDb = Preferences.getLanguageCode();
        Locale locale = null;
        if(FormatUtil.isEmpty(languageCodeInDb)) { // no stored language, keep the current locale
            locale = configuration.locale;
        }
        else if("zh".equals(languageCodeInDb)) { // not get any country code from chinese
            locale = new Locale(languageCodeInDb);
        }
        else {
            String countryName = configuration.locale.getCountry();
            // Example: a stored fr on a device set to en_AU gives fr_AU, keeping the device's
            // region.
            locale = new Locale(languageCodeInDb, countryName); // need to use Locale(lang, country) constructor
        }
        AppLog.logDebugFormatted(TAG, "cc test 1: %s", configuration.locale.getCountry());

        Locale oldLocale = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The old locale is read before setLocale, so the comparison below sees the language
            // that was in effect before this call.
            oldLocale = context.getResources().getConfiguration().getLocales().get(0);
            configuration.setLocale(locale);
            // createConfigurationContext returns a new context, and the later steps, including the
            // label rebuild, use it.
            context = context.createConfigurationContext(configuration);
        }
        else {
            oldLocale = configuration.locale;
        }

        AppLog.logDebugFormatted(TAG, "lang update check %s %s", oldLocale.getLanguage(), languageCodeInDb);

        // Labels are rebuilt only when a language is stored and it differs from the previous one,
        // so their strings come from the new locale's resources.
        if (!FormatUtil.isEmpty(languageCodeInDb) && !languageCodeInDb.equals(oldLocale.getLanguage())) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                AppLog.logDebugFormatted(TAG, "lang update for >= N %s", languageCodeInDb);
            }
            else {
                AppLog.logDebugFormatted(TAG, "lang update for < N %s", languageCodeInDb);
                configuration.locale = locale;
                // The resources must be updated before the labels are reloaded, because initLabels
                // reads its strings through this context.
                context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
            }

            LabelLookup.initLabels(context);
        }

        // initialise language if it is not initialised yet
        if(LabelLookup.isInitialized() == false) {
            LabelLookup.initLabels(context);
        }
        AppLog.logDebugFormatted(TAG, "cc test 2: %s", configuration.locale.getCountry());
        return context;
    }

}
