/*
 * Holds app-wide settings: storage paths under BaseApplication.dataDir, PIN defaults, list limits,
 * printer and currency lists, and the web service endpoint. All fields are set when the class is
 * first loaded. The paths and server fields therefore take the values of BaseApplication.dataDir
 * and debuggable as they stand at that moment. The static block picks the server by build type,
 * then lets the tapgroom.server system property replace scheme, host and path.
 */
package au.com.alrirex.util;

import au.com.alrirex.BaseApplication;

public class AppConfig {

    public static final String databasesDir = BaseApplication.dataDir + "/databases/";
    public static final String databaseFile = databasesDir + "alrirex.db";
    public static final String filesDir = BaseApplication.dataDir + "/files/";
    public static final String sharedPrefsDir = BaseApplication.dataDir + "/shared_prefs/";

    /**
     * filesDir already ends with a slash, so these paths hold "//" before the folder name, e.g.
     * dataDir + "/files//customer".
     */
    public static final String customerDir = filesDir + "/customer";
    public static final String catalogDir = filesDir + "/catalog";
    public static final String drawingDir = filesDir + "/drawing";
    public static final String goodsDir = filesDir + "/goods";
    public static final String expenseDir = filesDir + "/expense";

    /**
     * Not final, so other code can reassign the default and masked PIN at runtime.
     */
    public static String defaultPin = "9999"; // PIN code
    public static String maskedPin = "xxxx";

    /**
     * The trial flavour uses its own subscription product id; every other flavour uses the other
     * id.
     */
    public static final String subscriptionProductId = (AppFlavor.isTapPosTrial()) ? "subscription.tappos" : "subscription.15.aud";

    /**
     * The row limit is 100 in debuggable builds and 50 otherwise; like jpegQuality it is not final
     * and can be changed at runtime.
     */
    public static int maxRows = (BaseApplication.debuggable) ? 100 : 50;
    public static int jpegQuality = 80;

    public static final String printerModels[] = {
            "TM-P20", "TM-P60", "TM-P60II", "TM-P80",
            "TM-T20", "TM-T20II", "TM-T70", "TM-T70II", "TM-T81II", "TM-T82", "TM-T82II", "TM-T88V", "TM-T90II",
            "TM-U220", "TM-U330"
    };

    /* ISO currency codes */
    public static final String currencyCodes[] = new String[]{
            "AUD", "BRL", "CAD", "CHF", "CZK", "DKK", "EUR", "GBP", "HKD", "HUF", "ILS", "JPY", "MXN", "MYR", "NOK", "NZD", "PHP", "PLN", "SEK", "SGD", "THB", "TED", "USD"
    };

    public static final String paymentCurrencies[] = {
            "EUR", "GBP", "BGN", "BRL", "CHF", "CLP", "DKK", "HUF", "NOK", "PLN", "RON", "SEK", "USD"
    };

    public static final String baseCurrencies[] = {
            "USD", "CAD", "AUD", "GBP", "EUR", "JPY"
    };

    /**
     * Set only in the static block below; WebServiceClient builds every request URI from these
     * three values.
     */
    public static String serverHost, serverPath, serverScheme;

    public static String notificationChannelId = "alrirex_default_notification_channel";

    static {
        // Debuggable builds talk plain HTTP to a local address; other builds use HTTPS on the
        // public host.
        if (BaseApplication.debuggable) {

            serverHost = "192.168.0.100";
            serverPath = "/";
            serverScheme = "http";

        } else {
            serverHost = "www.salon-service.example";
            serverPath = "/technologies/websvc/";
            serverScheme = "https";
        }
        // A setting (system property) may point the web service client at another server, such as
        // the stand-in on this machine: e.g. http://localhost/ (the client's addresses carry no port).
        String server = System.getProperty("tapgroom.server");
        // URI.create throws IllegalArgumentException on a malformed value, which aborts class
        // initialisation. The path should end with a slash, because WebServiceClient appends file
        // names straight after serverPath.
        if (server != null) {
            java.net.URI uri = java.net.URI.create(server);
            serverScheme = uri.getScheme();
            serverHost = uri.getHost();
            serverPath = uri.getPath();
        }
    }

    /**
     * Plain int codes, not final; a caller compares stored values against them.
     */
    public static int stateNone = 0;
    public static int stateOn = 1;
    public static int stateAlt = 2;

    public static int mode0 = 0;
    public static int mode1 = 1;
    public static int flag0 = 0;
    public static int flag1 = 1;
    public static int level0 = 0;
    public static int level1 = 1;
    public static int kind0 = 0;
    public static int kind1 = 1;
    public static int type0 = 0;
    public static int type1 = 1;

    // alpha (0-255) of the schedule cell colour samples
    public static final int ALPHA = 128;

    // Loyalty reward type (Preferences.getLoyaltyRewardType): goods rewards handed over and marked
    // redeemed by hand, or a discount. Loyalty discount type (getLoyaltyDiscountType): rate or amount.
    public static final int REWARD_TYPE_MANUAL_REDEEM = 0;
    public static final int REWARD_TYPE_DISCOUNT = 1;
    public static final int DISCOUNT_TYPE_RATE = 1;
}
