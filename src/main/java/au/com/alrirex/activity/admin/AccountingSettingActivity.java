/*
 * Hosts AccountingPreferenceFragment, which inflates the accounting preferences and connects each
 * one to a Preferences setter. Tip, currency symbol and next payment number return true from their
 * change listeners, so the framework keeps the new value as well. The rounding and financial-year
 * lists return false: they save through Preferences, set the summary by hand, and their click
 * listeners reload the selected index from Preferences before the list opens. The month list is
 * built at runtime in the user's language.
 */
package au.com.alrirex.activity.admin;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BasePreferenceFragment;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.DateFormatter;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.widget.IntEditTextPreference;
import au.com.alrirex.util.widget.IntListPreference;

import java.util.Calendar;
import java.util.Locale;

import net.tapgroom.R;

public class AccountingSettingActivity extends BaseActivity {
    @Override
    protected void initLayout() {
        setTitle(R.string.setting);
        setContentView(R.layout.preference_main);
        // Replaces whatever is in the container, so recreating the activity leaves only one
        // preference fragment showing.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new AccountingPreferenceFragment())
                .commit();
    }

    public static class AccountingPreferenceFragment extends BasePreferenceFragment implements View.OnFocusChangeListener {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // This must come before addPreferencesFromResource so the inflated preferences read
            // and write the "pref_alrirex" file.
            getPreferenceManager().setSharedPreferencesName("pref_alrirex");
            addPreferencesFromResource(R.xml.accounting_preference);

            // tip, hidden in tap pos
            SwitchPreferenceCompat tipEnablePref = (SwitchPreferenceCompat) findPreference("tip.enable.flg");
            // Tip switch is hidden when AppFlavor.isTapPos() is true.
            tipEnablePref.setVisible(!AppFlavor.isTapPos());
            // shows the flag as Preferences reads it, its default included, before it is stored
            tipEnablePref.setChecked(Preferences.isTipEnabledFlg());
            tipEnablePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Preferences.setTipEnableFlg((Boolean) newValue);
                    return true;
                }
            });

            // currency symbol
            AppLog.logDebugFormatted("AccountingPreferenceFragment", "currency.symbol : %s", Preferences.getDefaultCurrencySymbol());
            EditTextPreference currencySymbolPref = (EditTextPreference) findPreference("currency.symbol");
            currencySymbolPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Preferences.setCurrencySymbol(newValue.toString());
                    return true;
                }
            });
            // Each bind listener receives the fragment when the edit field is bound.
            currencySymbolPref.setOnBindEditTextListener(new CurrencySymbolBindListener(this));

            // next payment no
            IntEditTextPreference nextPaymentNoPref = (IntEditTextPreference) findPreference("next.payment.no");
            nextPaymentNoPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppLog.logDebugFormatted("AccountingPreferenceFragment", "onPreferenceChange : %s", newValue);
                    // Empty input, or a number too large for an int, is rejected, which keeps the
                    // old number.
                    if (((CharSequence) newValue).length() > 0) {
                        try {
                            // Example: "120" stores 120. "abc" or "99999999999" throws, is logged,
                            // and falls through to false.
                            Preferences.setNextPaymentNo(Integer.valueOf(newValue.toString()));
                            return true;
                        } catch (NumberFormatException e) {
                            AppLog.logException(e);
                        }
                    }
                    return false;
                }
            });
            nextPaymentNoPref.setOnBindEditTextListener(new NextPaymentNoBindListener(this));

            // price round off
            final ListPreference priceRoundoffPref = (ListPreference) findPreference("price.roundoff.code");
            // Three entries map to codes "0", "1" and "2". The summary shows the entry whose code
            // Preferences holds now.
            priceRoundoffPref.setEntries(new CharSequence[]{getString(R.string.integer), getString(R.string.second_decimal), getString(R.string.third_decimal)});
            priceRoundoffPref.setEntryValues(new CharSequence[]{"0", "1", "2"});
            priceRoundoffPref.setSummary(priceRoundoffPref.getEntries()[priceRoundoffPref.findIndexOfValue(Preferences.getPriceRoundoffCode())]);
            priceRoundoffPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference listPref = (ListPreference) preference;
                    String selectedValue = (String) newValue;
                    int index = listPref.findIndexOfValue(selectedValue);
                    preference.setSummary(listPref.getEntries()[index]);
                    Preferences.setPriceRoundoffCode(selectedValue);
                    // False stops the framework from storing the value. The code was already saved
                    // through Preferences and the summary set above.
                    return false;
                }
            });

            priceRoundoffPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ListPreference listPref = (ListPreference) preference;
                    // Before the list opens, its selection is synced to the stored code, because
                    // the framework value is never updated by the change listener.
                    listPref.setValueIndex(priceRoundoffPref.findIndexOfValue(Preferences.getPriceRoundoffCode()));
                    return false;
                }
            });

            // first month
            Calendar cal = Calendar.getInstance();
            // The day of the month is kept from today. add() clamps it, for example 31 January to
            // 28 February, but still moves one month each step, so the names run January to
            // December.
            cal.set(Calendar.MONTH, Calendar.JANUARY);
            String[] months = new String[12];
            String[] monthsValue = new String[12];
            DateFormatter monthFmt = new DateFormatter("MMMM", new Locale(Preferences.getLanguageCode()));
            for (int i = 0; i < 12; i++) {
                months[i] = monthFmt.format(cal.getTime());
                cal.add(Calendar.MONTH, 1);
                // Values are "0" to "11". The stored month index is used directly to pick an
                // entry, so it must stay within that range.
                monthsValue[i] = Integer.toString(i);
            }

            final IntListPreference financialYearStartMonthPref = (IntListPreference) findPreference("financial.year.start.month");
            financialYearStartMonthPref.setEntries(months);
            financialYearStartMonthPref.setEntryValues(monthsValue);
            financialYearStartMonthPref.setSummary(financialYearStartMonthPref.getEntries()[Preferences.getFinancialYearStartMonth()]);
            financialYearStartMonthPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference listPref = (ListPreference) preference;
                    int index = listPref.findIndexOfValue((String) newValue);
                    preference.setSummary(listPref.getEntries()[index]);
                    // Stores the list position, 0 for January to 11 for December, not the string
                    // value.
                    Preferences.setFinancialYearStartMonth(index);
                    return false;
                }
            });

            financialYearStartMonthPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ListPreference listPref = (ListPreference) preference;
                    listPref.setValueIndex(Preferences.getFinancialYearStartMonth());
                    return false;
                }
            });

            // card reader currency, one of the codes the card-reader apps are handed
            ListPreference currencyCodePref = (ListPreference) findPreference("paypal.currency.code");
            // The same codes serve as both labels and stored values.
            currencyCodePref.setEntries(AppConfig.currencyCodes);
            currencyCodePref.setEntryValues(AppConfig.currencyCodes);

        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Hides the soft keyboard when an edit field loses focus.
            if (v instanceof EditText) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }

        }
    }
}
