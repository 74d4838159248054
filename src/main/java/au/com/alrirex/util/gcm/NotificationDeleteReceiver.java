/*
 * Handles the broadcast sent when the online booking notification is dismissed, clearing the
 * shared pending-booking counter so the next booking notification again shows that booking's own
 * details instead of a count.
 */
package au.com.alrirex.util.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.com.alrirex.util.AppLog;

public class NotificationDeleteReceiver extends BroadcastReceiver{

    private static final String SRC = "NotificationDeleteReceiver";

    // receives broadcast when the notification is deleted
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("net.alrirex.NOTIFICATION_DELETED")) {
            AppLog.logDebug(SRC, "delete notification received");
            OnlineBookingGcmListenerService.resetPendingCount();
        }
    }

}
