/*
 * Lists bookings for sending reminders, and the controls on each row depend on the channel fixed
 * at construction. Email rows show a checkbox whose state is kept by position in checkedStates and
 * read through getCheckedPositions. SMS rows show a button that sends at once, and messaging rows
 * show LINE and WhatsApp buttons. Each row also shows the customer, start time, stylist and last
 * reminder time. A successful SMS or LINE send stamps the booking's reminder time and saves it
 * through BookingDao.
 */
package au.com.alrirex.activity.marketing;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.alrirex.activity.MessageTemplateActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.model.Booking;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.widget.MessagingIconButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tapgroom.R;

// リマインダー送信リストアダプター
public class ReminderSendListAdapter extends BaseAdapter {
    static public enum SendChannel {
        EMAIL,
        SMS,
        MESSAGING,
    }
    /**
     * getView shows only the controls for this channel.
     */
    private final SendChannel channel;

    /**
     * The caller's list reference is stored as passed in.
     */
    private final List<Booking> appointments;

    private final Context context;

    /**
     * Maps a row position to its checked flag, and a missing key counts as unchecked.
     */
    private final SparseArray<Boolean> checkedStates = new SparseArray<>();

    private final LayoutInflater inflater;

    public ReminderSendListAdapter(Context context, List<Booking> appointments, SendChannel channel) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.appointments = appointments;
        this.context = context;
        this.channel = channel;
    }

    public void clearSelection() {
        checkedStates.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the positions whose flag is true, in ascending key order, and logs each one.
     */
    public List<Integer> getCheckedPositions()
    {
        List<Integer> result = new ArrayList<>();
        for (int i=0; i<checkedStates.size(); i++) {
            if (checkedStates.valueAt(i)) {
                result.add(checkedStates.keyAt(i));
                AppLog.logDebugFormatted("ReminderSendListAdapter", "checkedPosition : %d", checkedStates.keyAt(i));
            }
        }
        return result;
    }

    @Override
    public Booking getItem(int i) {
        return appointments.get(i);
    }

    public void checkAll() {
        checkedStates.clear();
        for (int i = 0; i < appointments.size(); i++) {
            checkedStates.put(i, true);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return appointments.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are booking ids, while the checked state uses positions.
        return appointments.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.reminder_send_list_record, parent, false);
        }

        final Booking appointment = appointments.get(position);

        TextView name = convertView.findViewById(R.id.name);
        TextView time = convertView.findViewById(R.id.time);
        TextView stylist = convertView.findViewById(R.id.stylist);
        TextView sentDate = convertView.findViewById(R.id.sent_date);

        Button smsButton = convertView.findViewById(R.id.send_sms);

        LinearLayout messagingLayout = convertView.findViewById(R.id.messaging_app_layout);
        MessagingIconButton whatsapp = convertView.findViewById(R.id.whatsapp);
        MessagingIconButton line = convertView.findViewById(R.id.line);

        CheckBox checkBox = convertView.findViewById(R.id.cb);

        // Rows are recycled across bindings, so all three controls are hidden first and each
        // branch then shows only its own.
        messagingLayout.setVisibility(View.GONE);
        checkBox.setVisibility(View.GONE);
        smsButton.setVisibility(View.GONE);

        if (channel == SendChannel.EMAIL) {
            checkBox.setVisibility(View.VISIBLE);
            boolean cbChecked = (checkedStates.get(position) != null) && checkedStates.get(position) ? true : false;
            // The tag is set before setChecked. On a recycled row, the previous listener fires,
            // reads the new tag, and writes this position's own value.
            checkBox.setTag(position);
            checkBox.setChecked(cbChecked);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int index = (Integer) buttonView.getTag();
                    AppLog.logDebugFormatted("ReminderSendListAdapter",
                            "cb: onCheckedChange %d %b", index, isChecked);
                    checkedStates.put(index, isChecked);
                }
            });
        } else if (channel == SendChannel.SMS) {
            smsButton.setVisibility(View.VISIBLE);
            smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = MessageTemplateActivity.buildMessage(appointment, MessageTemplateActivity.MessageTemplateType.SmsReminder, context);
                    // The reminder time is stamped and saved only when sendSms reports success.
                    if (SystemUtil.sendSms(context, appointment.getCustomer().getPhoneNumber(), message)) {
                        appointment.setReminderSentDateTime(new Date());
                        BookingDao.updateBooking(appointment);
                    }
                }
            });
        } else {
            messagingLayout.setVisibility(View.VISIBLE);
            // The message is built when the row is bound, and both buttons share it.
            String message = MessageTemplateActivity.buildMessage(appointment, MessageTemplateActivity.MessageTemplateType.OthersReminder, context);
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A successful LINE share stamps and saves the reminder time; the WhatsApp
                    // button below only shares the message.
                    if (SystemUtil.shareViaChatApp(context, message, SystemUtil.ChatApp.LINE)) {
                        appointment.setReminderSentDateTime(new Date());
                        BookingDao.updateBooking(appointment);
                    }
                }
            });
            whatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SystemUtil.shareViaChatApp(context, message, SystemUtil.ChatApp.WHATSAPP);
                }
            });
            whatsapp.setCustomer(appointment.getCustomer());
            line.setCustomer(appointment.getCustomer());
        }


        name.setText(appointment.getCustomer().getName());
        time.setText(FormatUtil.formatTime(appointment.getStartDateTime()));
        // A booking with no stylist id shows the non_named string instead of a stylist name.
        String stName = appointment.getStylistId()==null ? context.getString(R.string.non_named) : appointment.getStylist().getName();
        stylist.setText(stName);
        if (appointment.getReminderSentDateTime() == null) {
            sentDate.setText(context.getString(R.string.not_available));
            // The colour is reset to the time's colour because a recycled row may still carry the
            // cyan colour of a sent booking.
            sentDate.setTextColor(time.getCurrentTextColor());
        } else {
            sentDate.setText(FormatUtil.formatDateTime(appointment.getReminderSentDateTime()));
            @SuppressWarnings("deprecation")
            int color = context.getResources().getColor(R.color.cyan_800);
            sentDate.setTextColor(color);
        }
        return convertView;
    }
}
