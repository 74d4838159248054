/*
 * Receives Firebase data messages and turns them into notifications. A payload carrying "message"
 * only raises a PIN notification; otherwise a payload with "stylist_id" is turned into an
 * OnlineBooking, stored through OnlineBookingMgr, and announced by a booking notification. The
 * static pendingCount is shared with NotificationDeleteReceiver: each booking raises it before the
 * text is built, and dismissing the notification resets it. Once the count passes one, the text
 * becomes a count summary. When the messaging token changes, it is registered again with the saved
 * online booking account, if one exists.
 */
package au.com.alrirex.util.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.OnlineBooking;
import au.com.alrirex.dao.StylistMgr;
import au.com.alrirex.dao.OnlineBookingMgr;
import au.com.alrirex.activity.admin.OnlineBookingActivity;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.DateFormatter;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.OnlineBookingUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemUtil;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.tapgroom.R;

public class OnlineBookingGcmListenerService extends FirebaseMessagingService {

    private static final String SRC = "OnlineBkGcmListenerSvc";

    /**
     * Parses the booking date and time after they are joined with a single space, and also parses
     * request_datetime, so both must arrive in this exact pattern; Locale.US keeps the parsing of
     * digits independent of the device locale.
     */
    private static final DateFormatter dateFormat = new DateFormatter("yyyy-MM-dd HH:mm", Locale.US);
    /**
     * Counts bookings since the booking notification was last dismissed; static, so it lives as
     * long as the process and is shared with NotificationDeleteReceiver through resetPendingCount.
     */
    private static int pendingCount = 0;

    private String buildNotificationText(OnlineBooking onlineBooking) {
        StringBuffer text = new StringBuffer();
        // The count is raised before this runs, so the first booking sees 1 and gets name, time
        // and stylist; a second booking before dismissal sees 2 and gets the "received x" summary
        // with 2 filled in.
        if (pendingCount <= 1) {
            text.append(onlineBooking.getName()).append(" ");
            text.append(FormatUtil.formatDateTime(onlineBooking.getBookingDateTime()));

            // The stylist part is added only when more than one cached payment type exists.
            if (AppDataCache.getPaymentTypes().size() > 1) {
                text.append(" ");
                if (onlineBooking.isAnyStylist()){
                    text.append(getString(R.string.non_named));
                }
                else {
                    // If no stylist matches the id, the text ends with the trailing space and no
                    // name.
                    KennelSchedule stylist = StylistMgr.findById(onlineBooking.getStylistId());
                    if (stylist != null)
                        text.append(stylist.getName());
                }
            }
        }
        else {
            text.append(getString(R.string.msg_received_x_online_booking,pendingCount));
        }
        return text.toString();
    }

    /**
     * Returns null both for null input and for text that fails to parse, so callers must accept a
     * null Date; a failure is logged, including the default locale's language, country and
     * variant.
     */
    static Date parseDate(String text) {
        Date datetime = null;
        if (text == null)
            return datetime;
        try {
            datetime = dateFormat.parse(text);
        } catch (ParseException e) {
            AppLog.logInfo(SRC, "Parse fail " + e.getMessage());
            AppLog.logException(e);
            AppLog.logCrashlyticsMessage(SRC, e.getMessage() + " lang:" + Locale.getDefault().getLanguage()
                    + " country:" + Locale.getDefault().getCountry() + " variant:" + Locale.getDefault().getVariant());
        }
        return datetime;
    }

    public static void resetPendingCount() {
        pendingCount = 0;
    }

    private void showBookingNotification(OnlineBooking onlineBooking) {
        // Incremented first so the text built below already counts this booking.
        pendingCount++;
        // pending intent on delete
        Intent deleteIntent = new Intent("net.alrirex.NOTIFICATION_DELETED");
        // addressed to the receiver: it declares no intent filter, so an action alone reaches nothing
        deleteIntent.setClass(getApplicationContext(), NotificationDeleteReceiver.class);
        // Request code 0 and no flags, so every booking notification gets the same delete
        // PendingIntent.
        PendingIntent intent = PendingIntent.getBroadcast(getApplicationContext(), 0, deleteIntent, 0);
        // pending intent when tap
        Intent tapIntent = new Intent(this, OnlineBookingActivity.class);
        tapIntent.putExtra("fromNotification", true);
        tapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this tap intent be sent only once.
        PendingIntent pendingTapIntent = PendingIntent.getActivity(this, 0, tapIntent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = AppConfig.notificationChannelId;
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder uiBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.paper_plane)
                .setColor(getResources().getColor(R.color.cyan_400))
                .setContentTitle(String.format("%s [%s]", getString(R.string.online_booking), getString(R.string.app_name)))
                .setContentText(buildNotificationText(onlineBooking))
                .setAutoCancel(true)
                .setSound(uri)
                .setContentIntent(pendingTapIntent)
                .setDeleteIntent(intent);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification posts only on an existing channel, so the channel is created
        // before each notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The fixed id 888 makes each new booking replace the previous booking notification; the
        // pending count in its text is what reports how many arrived.
        notificationManager.notify(888, uiBuilder.build());
    }

    // show pin notification
    private void showPinNotification(String message) {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = AppConfig.notificationChannelId;
        NotificationCompat.Builder uiBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.paper_plane)
                .setColor(getResources().getColor(R.color.cyan_400))
                .setContentTitle(getString(R.string.pin))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(uri);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Id 0 keeps PIN notifications in their own slot, replacing each other but not the booking
        // notification.
        notificationManager.notify(0, uiBuilder.build());
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String,String> data = remoteMessage.getData();
        String text = data.get("message");
        AppLog.logDebug(SRC, "Message: " + text);

        // A payload with "message" is treated as a PIN message only and never creates a booking.
        if (text != null) {
            showPinNotification(text);
            return;
        }

        String stylistId_str = data.get("stylist_id");
        // Without stylist_id the message is not a booking and is dropped.
        if (stylistId_str == null) {
            return;
        }

        String name = data.get("name");
        String phone = data.get("tel");
        String email = data.get("email");
        String serviceMenuId = data.get("service_menu_ids");
        String memo = data.get("memo");

        AppLog.logDebugFormatted(SRC, "date : %s  time : %s : data : %s",
                data.get("date"), data.get("time"),
                data.toString());

        // service menu id with removing symbol
        if (serviceMenuId != null) {
            // Strips the list's quotes and brackets, so ["3","5"] becomes 3,5.
            serviceMenuId = serviceMenuId.replace("\"","");
            serviceMenuId = serviceMenuId.replace("[","");
            serviceMenuId = serviceMenuId.replace("]","");
        }
        // A non-numeric stylist_id throws NumberFormatException here, before anything is stored or
        // shown.
        Integer stylistId = new Integer(stylistId_str);

        // A missing date or time still yields a string such as "null 10:00", which fails to parse
        // and gives a null date.
        Date date = parseDate(data.get("date") + " " + data.get("time"));
        AppLog.logDebugFormatted(SRC, "datetime : %s", FormatUtil.formatDateTime(date));

        OnlineBooking onlineBooking = new OnlineBooking();
        onlineBooking.setName(name);
        onlineBooking.setStylistId(stylistId);
        onlineBooking.setEmail(email);
        onlineBooking.setPhone(phone);
        onlineBooking.setMemo(memo);
        Date requestDateTime = parseDate(data.get("request_datetime"));
        onlineBooking.setRequestDateTime(requestDateTime);
        AppLog.logDebugFormatted(SRC, "request datetime : %s", data.get("request_datetime"));

        onlineBooking.setSchedule(serviceMenuId,date);

        // Stored before the notification is built; if the insert throws, no notification appears
        // and the count is not raised.
        OnlineBookingMgr.insert(onlineBooking);
        showBookingNotification(onlineBooking);
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        AppLog.logDebugFormatted(SRC, "token refresh : %s", newToken );
        String accountName = Preferences.getOnlineBookingAccountName();
        // With no saved account name, the new token is not sent to the online booking server.
        if (FormatUtil.isEmpty(accountName)) {
            AppLog.logDebug(SRC, "online booking account not exists");
            return;
        }

        // register token to online booking server
        OnlineBookingUtil.connectDeviceToAccountWithPin(newToken, accountName, SystemUtil.getDeviceId(this), "existing");
    }
}
