package au.com.alrirex.activity.admin;

import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

/**
 * Sets up the next payment number input: digits only, since the value is stored as an int, and
 * the keyboard is hidden when it loses focus.
 */
class NextPaymentNoBindListener implements EditTextPreference.OnBindEditTextListener {

    final AccountingSettingActivity.AccountingPreferenceFragment fragment;

    NextPaymentNoBindListener(AccountingSettingActivity.AccountingPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBindEditText(@NonNull EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setOnFocusChangeListener(fragment);
    }
}
