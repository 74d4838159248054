/*
 * Answers whether the device has network access through ConnectivityManager. One check looks at a
 * single network type, used for Wi-Fi, and also counts a connection still being set up; the other
 * looks only at the active network and needs it fully connected, optionally telling the user when
 * there is none.
 */
package au.com.alrirex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import au.com.alrirex.activity.BaseActivity;

import net.tapgroom.R;

public class NetworkUtil {

    // see if specified type of network is available
    private static boolean isNetworkTypeConnected(Context context, int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null when the device has no network of that type, which counts as
        // not connected.
        NetworkInfo netInfo = connectivityManager.getNetworkInfo(type);
        boolean connected = netInfo != null && netInfo.isConnectedOrConnecting();
        AppLog.logDebugFormatted("NetworkUtil", "connected? type %d %b", type, connected);
        return connected;
    }

    // specifically check wifi connection
    public static boolean isWifiConnected(Context context) {
        return isNetworkTypeConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isNetworkAvailable(Context context) {
        return checkNetworkAvailable(context, false);
    }

    // see if any network is available
    public static boolean checkNetworkAvailable(Context context, boolean showError) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            AppLog.logDebug("NetworkUtil", "State : " + networkInfo.getState().toString() + " Type Name : " + networkInfo.getTypeName());
            return true;
        } else {
            AppLog.logDebug("NetworkUtil", "NO active network detected.");
            if (showError) {
                // An app activity shows the message through its own error display; any other
                // context falls back to a short toast, which needs a thread with a Looper such as
                // the main thread.
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).showErrorRes(R.string.msg_no_network_connection_found);
                } else {
                    Toast.makeText(context, R.string.msg_no_network_connection_found, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
    }
}
