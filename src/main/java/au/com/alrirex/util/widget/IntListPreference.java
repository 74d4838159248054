/*
 * A ListPreference that stores the selected entry value as an int rather than a string, so every
 * entry value must be integer text; reading converts the stored int back to a string for the list
 * to match.
 */
package au.com.alrirex.util.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class IntListPreference extends ListPreference
{

    public IntListPreference(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public IntListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntListPreference(Context context) {
        super(context);
    }

    @Override
    protected boolean persistString(String val) {
        // parseInt throws NumberFormatException on text that is not an integer, so this rejects
        // non-numeric entry values instead of storing them.
        return persistInt(Integer.parseInt(val));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
		int result;
		if (defaultReturnValue != null) {
			result = getPersistedInt(Integer.parseInt(defaultReturnValue));
		} else {
			/* imaginary value is used to detect if default return value was passed */
			int _p_ = 1;
			// Reading with two different fallbacks, 0 and 1, gives different results only when no
			// int is stored, so a mismatch means there is no value to return.
			if (getPersistedInt(0) != getPersistedInt(_p_)) {
				throw new IllegalArgumentException("Cannot get an int without a default return value");
			}
			result = getPersistedInt(0);
		}
		return Integer.toString(result);
    }
}
