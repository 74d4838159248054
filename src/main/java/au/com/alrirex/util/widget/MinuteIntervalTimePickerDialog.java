/*
 * Time picker dialog whose minute column steps by a fixed interval, 15 minutes. The minute picker
 * holds indexes 0 to 60/interval-1 labelled with real minutes, so minutes become an index on the
 * way in and the index is multiplied back in onClick. The column is found through platform
 * internal ids when the dialog attaches to a window; if that fails, the interval drops to 1 and
 * the plain picker is used.
 */
package au.com.alrirex.util.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MinuteIntervalTimePickerDialog extends TimePickerDialog {
	/**
	 * Static, so a fallback to 1 also applies to every dialog of this class created later in the
	 * process.
	 */
	private static int minuteInterval = 15; // default is 15 minutes
	
    private final TimePickerDialog.OnTimeSetListener timeSetListener;
    private TimePicker timePicker;

    public MinuteIntervalTimePickerDialog(Context context,
            TimePickerDialog.OnTimeSetListener listener, int hourOfDay, int minute,
            boolean is24HourView) {
        // The superclass gets no listener, so only onClick below reports a time; its initial
        // minute is an index, e.g. 37 / 15 = 2.
        super(context, THEME_HOLO_LIGHT, null, hourOfDay, minute / minuteInterval, is24HourView);
        this.timeSetListener = listener;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        NumberPicker mMinuteSpinner;
        try {
            // The picker and minute view ids are read from the platform's internal R class. On
            // failure the interval becomes 1, the column keeps its range and the index is turned
            // back into minutes.
            Class<?> classForId = Class.forName("com.android.internal.R$id");
            Field timePickerField = classForId.getField("timePicker");
            timePicker = (TimePicker) findViewById(timePickerField.getInt(null));
            timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
            Field field = classForId.getField("minute");
            mMinuteSpinner = (NumberPicker) timePicker.findViewById(field.getInt(null));
        } catch (Exception e) {
        	fallBackToWholeMinutes();
            e.printStackTrace();
            return;
        }

        // set range to minute picker
        if(mMinuteSpinner != null){
        	mMinuteSpinner.setMinValue(0);
        	// With 15 the values are 0 to 3, labelled 00, 15, 30 and 45.
        	mMinuteSpinner.setMaxValue((60/minuteInterval) - 1);
        	List<String> displayedValues = new ArrayList<String>();
        	for(int i = 0; i< 60;  i+= minuteInterval){
        		displayedValues.add(String.format("%02d", i));
        	}
        	mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
        }else{
        	fallBackToWholeMinutes();
        }
    }

    private void fallBackToWholeMinutes() {
        int previousInterval = minuteInterval;
        minuteInterval = 1;
        if (timePicker == null) {
            timePicker = findTimePicker(getWindow().getDecorView());
        }
        if (timePicker != null) {
            // The picker still holds an index; multiplying by the old interval turns index 2 back
            // into minute 30.
            timePicker.setCurrentMinute(timePicker.getCurrentMinute() * previousInterval);
        }
    }

    private static TimePicker findTimePicker(View view) {
        if (view instanceof TimePicker) {
            return (TimePicker) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TimePicker found = findTimePicker(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
            cancel();
            break;
        case DialogInterface.BUTTON_POSITIVE:
            if (timeSetListener != null) {
                if (timePicker == null) {
                    timePicker = findTimePicker(getWindow().getDecorView());
                }
                // Index times interval gives minutes: index 3 with 15 reports 45.
                timeSetListener.onTimeSet(timePicker, timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute() * minuteInterval);
            }
            break;
        }
    }

    @Override
    public void updateTime(int hour, int minutesPast) {
        timePicker.setCurrentHour(hour);
        // Stored as an index; with interval 15, 50 minutes become index 3, shown as 45.
        timePicker.setCurrentMinute(minutesPast / minuteInterval);
    }
}
