/*
 * Describes a synced data set in the key=value form of sync.properties. One constructor takes
 * local values, and buildPropertiesText adds live customer and booking counts when the text is
 * written. The Properties constructor reads a downloaded file back, converting the timestamp to
 * milliseconds and deriving a numeric version code. Fields the chosen constructor does not fill
 * keep Java defaults.
 */
package au.com.alrirex.util;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;

import com.dropbox.core.DbxException;

import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

public class SyncProperties {

    private long dbTimestamp;
    /**
     * Set only when a parsed timestamp had to be converted from seconds.
     */
    private boolean timestampInSeconds;
    private String deviceName, appVersion;
    private int customerRecordCount;
    private int bookingRecordCount;
    private int appVersionCode;

    public SyncProperties(String appVersion, String deviceName, long dbTimestamp) {
        this.appVersion = appVersion;
        this.deviceName = deviceName;
        this.dbTimestamp = dbTimestamp;
    }

    public String buildPropertiesText() throws DbxException, IOException {
        String[] keys = {
                "db_tstamp",
                "device_name",
                "app_version",
                "cust_record_count",
                "booking_record_count",
        };

        // Matched to keys by index; the two counts are queried from the database at this call.
        Object[] values = {
                dbTimestamp,
                deviceName,
                appVersion,
                CustomerDao.countCustomers(),
                BookingDao.getBookingCount(),
        };

        StringBuilder data = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            data.append((i == 0) ? "" : "\n");

            // The format is chosen by runtime type, and a null value is written as "null". A value
            // of any other type writes nothing, but the line break before it has already been
            // added.
            if (values[i] == null || values[i] instanceof String) {
                data.append(String.format(Locale.ENGLISH, "%s=%s", keys[i], (String) values[i]));
            } else if (values[i] instanceof Integer) {
                data.append(String.format(Locale.ENGLISH, "%s=%d", keys[i], (Integer) values[i]));
            } else if (values[i] instanceof Long) {
                data.append(String.format(Locale.ENGLISH, "%s=%d", keys[i], (Long) values[i]));
            }
        }

        // add line break
        data.append("\n");
        // Ends with a line break, so the text always ends in "\n".
        return data.toString();
    }

    public int getBookingRecordCount() {
        return bookingRecordCount;
    }

    public int getCustomerRecordCount() {
        return customerRecordCount;
    }

    public long getDbTimestamp() {
        return dbTimestamp;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public boolean isTimestampInSeconds() {
        return timestampInSeconds;
    }


    public SyncProperties(Properties prop) {
        // With null input every field keeps its default: timestamp 0, strings null, counts 0.
        if (prop == null) {
            return;
        }

        try {
            // Parsed through Double, so forms such as "1.7E12" are accepted; any fraction is
            // dropped.
            this.dbTimestamp = Double.valueOf(prop.getProperty("db_tstamp")).longValue();

            // Values of up to 12 digits are taken as seconds: 1700000000 becomes 1700000000000
            // with the flag set, while a 13-digit value is kept as is.
            if (dbTimestamp <= 999999999999L) { // if 12 digit
                dbTimestamp *= 1000; // seconds -> milliseconds
                timestampInSeconds = true;
            }

            this.appVersion = prop.getProperty("app_version");
            try {
                // Dots are removed before parsing, e.g. "1.2.3" gives 123. A non-numeric version
                // leaves the code at 0 and parsing goes on.
                this.appVersionCode = Integer.parseInt(appVersion.replace(".", ""));
            } catch (NumberFormatException e) {
                if (BaseApplication.debuggable) e.printStackTrace();
            }
            // A missing count gives 0. A malformed count jumps to the outer catch, so the fields
            // after it stay unset.
            this.customerRecordCount = (prop.getProperty("cust_record_count") == null) ? 0 : Integer.valueOf(prop.getProperty("cust_record_count"));
            this.bookingRecordCount = (prop.getProperty("booking_record_count") == null) ? 0 : Integer.valueOf(prop.getProperty("booking_record_count"));
            this.deviceName = prop.getProperty("device_name");
        } catch (NumberFormatException e) {
            if (BaseApplication.debuggable) e.printStackTrace();
        }
    }
}
