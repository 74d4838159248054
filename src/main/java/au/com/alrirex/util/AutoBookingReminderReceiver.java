/*
 * Runs the daily automatic booking reminder when its alarm broadcast arrives. onReceive gathers
 * bookings a set number of days ahead, sorts them into email and SMS candidate lists, reschedules
 * the next alarm and starts sending. sendEmails sends each email on its own thread and, after the
 * last one finishes, posts back to call sendSms or show the completion notice. sendSms sends one
 * batch and then posts showNotification. The lists and counter are instance fields, filled in
 * onReceive and read by these later callbacks.
 */
package au.com.alrirex.util;

import androidx.core.app.NotificationCompat;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;

import au.com.alrirex.activity.MessageTemplateActivity;
import au.com.alrirex.activity.marketing.ReminderSendActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.KennelSchedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import net.tapgroom.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoBookingReminderReceiver extends BroadcastReceiver {
	private final static String TAG ="AutoBookingReminderReceiver";
	Context context;
	// email and sms - if mode is email, smsXXX is not used.
	List<Booking> bookings;
	List<Booking> emailList;
	List<Booking> sentEmails;
	List<Booking> smsList;
	/**
	 * Holds the bookings placed in the SMS batch; it is cleared when credit is short or the batch
	 * fails, so the notification then counts emails only.
	 */
	List<Booking> smsSent;
	/**
	 * Counts finished email threads, whether their send succeeded or not; it is reset at the start
	 * of sendEmails.
	 */
	int processedCount = 0;
	
	@Override
	public void onReceive(Context context, Intent intent){
		this.context = context;
		AppLog.logDebug(TAG, "intent received");
		
		if(!LabelLookup.isInitialized())
			LabelLookup.initLabels(context);
		
		if (Preferences.getAutoReminderMode() == 0){
			// mode 0: no auto reminder
			return;
		}
		
		// build target date
		Calendar targetDate = Calendar.getInstance();
		// The offset counts days from now, so an offset of 1 gathers tomorrow's bookings.
		targetDate.add(Calendar.DATE, Preferences.getAutoReminderTargetBookingOffset());
		
		AppLog.logDebugFormatted(TAG, "reminder target date : %s", FormatUtil.formatDate(targetDate.getTime()));
		emailList = new ArrayList<Booking>();
		sentEmails = new ArrayList<Booking>();
		smsList = new ArrayList<Booking>();
		smsSent = new ArrayList<Booking>();
		bookings = BookingDao.getBookingsForStylistOn(targetDate.getTime(), new KennelSchedule());
		
		for(Booking b : bookings){
			AppLog.logDebugFormatted(TAG, "%s %s %s %s", b.getCustomer(), FormatUtil.formatDateTime(b.getStartDateTime()),
					b.getCustomer().getEmail(), b.getCustomer().getPhoneNumber());
			String emailAddress = b.getCustomer().getEmail();
			// Email needs both a stored sender account and a non-empty customer address, in either
			// sending mode.
			if(Preferences.getStoredGa2() != null && !FormatUtil.isEmpty(emailAddress)){
				emailList.add(b);
			}
			// SMS candidates are taken only in mode 2, and need an SMS account and a phone number
			// that is still non-empty after stripping.
			if(Preferences.getAutoReminderMode() == 2 &&
					!FormatUtil.isEmpty(Preferences.getFirebaseAccount()) && !FormatUtil.isEmpty(FormatUtil.stripPhone(b.getCustomer().getPhoneNumber()))){
				smsList.add(b);
			}
		}
		AppLog.logDebugFormatted(TAG, "emailList:%d smsList:%d", emailList.size(), smsList.size());
		// Rescheduling comes before sending, so the next alarm is set even when the mode 2 branch
		// below returns early.
		scheduleAlarm(context);
		if (Preferences.getAutoReminderMode() == 1){
			// send email only
			if (emailList.size() != 0){
				sendEmails();	
			}else{
				// The size check matters because showNotification reads the first booking to get
				// the date it opens ReminderSendActivity with.
				if(bookings.size() > 0)
					showCompletionNotice();
			}
		}else if(Preferences.getAutoReminderMode() == 2){
			// send email first then sms
			if(emailList.size() == 0 && smsList.size() == 0)
				return;
			// Emails go first because sendEmails chains into sendSms when its last thread
			// finishes; sendSms is called directly only when there are no email candidates.
			if(emailList.size() > 0)
				sendEmails();
			else{
				sendSms();
			}
		}
	}
	
	/**
	 * AlarmManager matches alarms by an equal Intent, so a freshly built PendingIntent with the
	 * same action and component cancels the alarm set by scheduleAlarm.
	 */
	public static void cancelAlarm(Context context){
		//The alarms are tied to the PendingIntent, this should be cancelled too
		PendingIntent intent = buildPendingIntent(context);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(intent);
	}
	
	private void showCompletionNotice(){
		showNotification(false);
	}
	
	/**
	 * Mode 1 reports the booking count plus any emails already sent; mode 2 reports how many
	 * distinct bookings were reached, or the credit failure.
	 */
	private void showNotification(boolean insufficientCredit){
		AppLog.logDebugFormatted(TAG, "finalize email %d", sentEmails.size());
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(context, ReminderSendActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// use only first one's date - all bookings should be in same date.
		intent.putExtra("date", bookings.get(0).getStartDateTime());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		String channel = AppConfig.notificationChannelId;
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), channel);
		notificationBuilder.setAutoCancel(true);
		if (Preferences.getAutoReminderMode() == 1){
			notificationBuilder.setTicker(context.getString(R.string.time_to_send_reminder));
			notificationBuilder.setContentTitle(context.getString(R.string.time_to_send_reminder));
			notificationBuilder.setContentText(String.format(context.getString(R.string.x_bookings_on_y), bookings.size(), FormatUtil.formatDate(bookings.get(0).getStartDateTime())));
			if(sentEmails != null && sentEmails.size() > 0)
				notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(String.format(context.getString(R.string.auto_reminder_additional_info), sentEmails.size())));
		}else if(Preferences.getAutoReminderMode() == 2){
			List<Booking> merged = new ArrayList<Booking>();
			merged.addAll(smsSent);
			// A booking reached by both SMS and email counts once: 3 SMS plus 2 emails, with one
			// booking in both, gives 4 under Booking equality.
			for(Booking be : sentEmails){
				if(!merged.contains(be))
					merged.add(be);
			}
			AppLog.logDebugFormatted(TAG, "merged size : %d", merged.size());
			notificationBuilder.setTicker(context.getString(R.string.auto_reminder_sent));
			notificationBuilder.setContentTitle(context.getString(R.string.auto_reminder_sent));
			String text = "";
			if(insufficientCredit){
				text = context.getString(R.string.msg_failed_to_send_sms_insufficient_credit);
				if(sentEmails.size() > 0)
					text += " " + context.getString(R.string.msg_only_email_was_sent_to_x_customers);
			}else{
				text = context.getString(R.string.msg_reminder_sent_to_customers, merged.size());
			}
			notificationBuilder.setContentText(text);
		}
        notificationBuilder.setSmallIcon(R.drawable.logo_icon);
        notificationBuilder.setLargeIcon(
        		BitmapFactory.decodeResource(context.getResources(),
                R.drawable.logo_icon));
		notificationBuilder.setContentIntent(pendingIntent);
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// On Android 8 and later a notification needs a registered channel, so the channel is
		// created before notify.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel =
					new NotificationChannel(channel, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
	
		   notificationChannel.setLightColor(Color.GREEN);
		   notificationChannel.enableVibration(true);
		
			notificationManager.createNotificationChannel(notificationChannel);
		}

        notificationManager.notify(1, notificationBuilder.build());
	}
	
	/**
	 * scheduleAlarm and cancelAlarm both use this, so they address the same alarm through the same
	 * component, action and request code 0.
	 */
	private static PendingIntent buildPendingIntent(Context context){
		//The receiver is the class where the alarm executed instructions are
		Intent reminderIntent = new Intent(context, AutoBookingReminderReceiver.class);
		reminderIntent.setAction("net.alrirex.intent.action.ALARM");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		return pendingIntent;
	}
	
	/**
	 * Sends run in parallel and finish in any order; each Handler belongs to the calling thread,
	 * where the follow-up step runs.
	 */
	private void sendEmails(){
		processedCount = 0;
		final String senderAddress = Preferences.getStoredGa2();
		for(Booking b : emailList){
			final String emailAddress = b.getCustomer().getEmail();
			final Booking booking = b;
			// handler to send message to ui thread
			final Handler uiHandler = new Handler();
			// create background thread to send email
			Thread sendThread = new Thread(new Runnable(){
				public void run() {
					try {
						MailSender sender = new MailSender(context);
						sender.send(Preferences.getTemplateReminderTitle(),
								MessageTemplateActivity.buildMessage(booking, MessageTemplateActivity.MessageTemplateType.OthersReminder, context),
										senderAddress, emailAddress, Preferences.isReminderCcMyself() ? senderAddress : null);
						// This is reached only when send did not throw; the booking is then
						// stamped with the send time and saved.
						booking.setReminderSentDateTime(new Date());
						booking.setServiceMenuList(null);
						BookingDao.updateBooking(booking);
						synchronized (AutoBookingReminderReceiver.this) { sentEmails.add(booking); }
						AppLog.logDebugFormatted(TAG, "email sent to %s", emailAddress);
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						// The counter is bumped in finally, so failed sends still count. Only the
						// thread whose increment equals the list size goes on, so with 3 emails
						// the third to finish starts the next step exactly once.
						int count;
						synchronized (AutoBookingReminderReceiver.this) { count = ++processedCount; }
						AppLog.logDebugFormatted(TAG, "processed email count %d", count);
						if(count == emailList.size()){
							AppLog.logDebug(TAG, "all email processed");
							uiHandler.post(new Runnable(){
								public void run(){
									AppLog.logDebugFormatted(TAG, "sms sending list size : %d", smsList.size());
									if(smsList.size() > 0)
										sendSms();
									else
										showCompletionNotice();
								}
							});
						}
					}
				}
			});
			sendThread.start();
		}
	}

	/**
	 * Sends every SMS candidate in one batch request, each entry a JSON object with phone and
	 * message, then reports the result in a notification.
	 */
	private void sendSms(){
		final JSONArray messages = new JSONArray();
		for(Booking b : smsList){
			String phone = FormatUtil.stripPhone(b.getCustomer().getPhoneNumber());
			// A number without a leading + gets the calling code for the configured SMS country
			// prepended.
			if(!phone.startsWith("+")){
				// if first character is not +, then it is local number. prepend country code
				phone = SystemUtil.getCallingCode(Preferences.getSmsCountryCode()) + phone;
			}
			String message = MessageTemplateActivity.buildMessage(b, MessageTemplateActivity.MessageTemplateType.SmsReminder, context);
			try {
				JSONObject message2 = new JSONObject();
				message2.put("phone", phone);
				message2.put("message", message);
				messages.put(message2);
				smsSent.add(b);
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		final Handler handler = new Handler();
		Thread smsThread = new Thread(new Runnable(){
			public void run(){
				boolean insufficientCredit = false;
				// getSmsBalance returns 0 on any error, so a failed lookup also counts as short
				// credit; with a balance of 5 and 6 messages nothing is sent.
				if(SmsApi.getSmsBalance() < messages.length())
					insufficientCredit = true;
				// The && short-circuits, so the batch is never posted when credit is short;
				// bookings are stamped only when the server reports success.
				if(!insufficientCredit && SmsApi.sendSmsMessages(messages)){
					// update booking
					for(Booking b : smsSent){
						b.setReminderSentDateTime(new Date());
						b.setServiceMenuList(null);
						BookingDao.updateBooking(b);
					}
				}else{
					// credit or error
					smsSent.clear();
				}
				final boolean creditShortage = insufficientCredit;
				handler.post(new Runnable(){
					public void run(){
						showNotification(creditShortage);
					}
				});
			}
		});
		smsThread.start();
	}
	
	/**
	 * Sets one one-shot alarm at the configured send time; since onReceive calls this again, it
	 * repeats daily.
	 */
	public static void scheduleAlarm(Context context){
		if(Preferences.getAutoReminderMode() == 0 || AppFlavor.isTapPos())
			return;
		
		//Cancel and reset alarm each time this is called
		cancelAlarm(context);
		
		//The receiver is the class where the alarm executed instructions are
		PendingIntent pendingIntent = buildPendingIntent(context);
		
		//Set the time when you expect the alarm
		Calendar alarmTime = new GregorianCalendar();		
		alarmTime.setTimeInMillis(System.currentTimeMillis());
		alarmTime.set(Calendar.HOUR_OF_DAY, Preferences.getAutoReminderSendTime());
		alarmTime.set(Calendar.MINUTE, Preferences.getAutoReminderSendMinutes());
		alarmTime.set(Calendar.SECOND, 0);
		alarmTime.set(Calendar.MILLISECOND, 0);
		
		long target = alarmTime.getTimeInMillis();
		long current = System.currentTimeMillis();
		AppLog.logDebugFormatted(TAG, "target %d now %d", target, current);
		
		// With a send time of 18:30 and the clock at 19:00 the target has passed, so it moves to
		// 18:30 tomorrow; a target exactly equal to now is kept.
		if(target < current){
			AppLog.logDebug(TAG, "will execute tomorrow");
			alarmTime.add(Calendar.DAY_OF_YEAR, 1);
			target = alarmTime.getTimeInMillis();
		}
		AppLog.logDebugFormatted(TAG, "next auto reminder time : %s", FormatUtil.formatDateTime(new Date(target)));
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// On Android 6 and later the exact alarm may also fire in Doze idle mode; before KitKat,
		// set already fires at the exact time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target, pendingIntent);
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, target, pendingIntent);
		}else{
			alarmManager.set(AlarmManager.RTC_WAKEUP, target, pendingIntent);
		}
	}
}
