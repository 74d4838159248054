package au.com.alrirex.util.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class IntEditTextPreference extends EditTextPreference {

	public IntEditTextPreference(Context context) {
		super(context);
	}

	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Stored as an int; text that does not parse as an int is not persisted
	 * and false is returned.
	 */
	@Override
	protected boolean persistString(String value) {
		try {
			return persistInt(Integer.valueOf(value));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * defaultValue is not used; with nothing stored this returns "-1".
	 */
	@Override
	protected String getPersistedString(String defaultValue) {
		return String.valueOf(getPersistedInt(-1));
	}
}
