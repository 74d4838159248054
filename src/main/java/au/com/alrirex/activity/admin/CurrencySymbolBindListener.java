package au.com.alrirex.activity.admin;

import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

/**
 * Sets up the currency symbol input: one line, and the keyboard is hidden when it loses focus.
 */
class CurrencySymbolBindListener implements EditTextPreference.OnBindEditTextListener {

    final AccountingSettingActivity.AccountingPreferenceFragment fragment;

    CurrencySymbolBindListener(AccountingSettingActivity.AccountingPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBindEditText(@NonNull EditText editText) {
        editText.setSingleLine(true);
        editText.setOnFocusChangeListener(fragment);
    }
}
