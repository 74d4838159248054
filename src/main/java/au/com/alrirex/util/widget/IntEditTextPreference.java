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
	 * Stored as an int; the text must parse as an int or Integer.valueOf throws
	 * NumberFormatException.
	 */
	@Override
	protected boolean persistString(String value) {
		return persistInt(Integer.valueOf(value));
	}

	/**
	 * defaultValue is not used; with nothing stored this returns "-1".
	 */
	@Override
	protected String getPersistedString(String defaultValue) {
		return String.valueOf(getPersistedInt(-1));
	}
}
