/*
 * Builds the loyalty settings screen from loyalty_preference. The switches are stored in the
 * "pref_alrirex" file, while bindList and bindText fill the typed entries from the Preferences
 * getters. Every entry reports to onPreferenceChange, which converts the new value and calls the
 * matching Preferences setter. Returning false there keeps the old value.
 */
package au.com.alrirex.activity.admin;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BasePreferenceFragment;
import au.com.alrirex.activity.MessageTemplateActivity;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;

import net.tapgroom.R;

/**
 * The loyalty program settings that checkout, payment and the customer's loyalty page read. Each
 * entry shows the current value and writes a new one through its Preferences setter.
 */
public class LoyaltyProgramSettingActivity extends BaseActivity {
    @Override
    protected void initLayout() {
        setTitle(R.string.loyalty_program);
        setContentView(R.layout.preference_main);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new LoyaltyPreferenceFragment())
                .commit();
    }

    /**
     * Registered as the change listener of every entry, so one method handles all keys.
     */
    public static class LoyaltyPreferenceFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // As in the accounting settings, the switches read and write the "pref_alrirex" file.
            getPreferenceManager().setSharedPreferencesName("pref_alrirex");
            addPreferencesFromResource(R.xml.loyalty_preference);

            findPreference("use.loyalty.program").setOnPreferenceChangeListener(this);
            findPreference("loyalty.earn.only.with.service").setOnPreferenceChangeListener(this);
            // Labels pair with values by index: type0 gets the per-visit label and type1 gets the
            // per-amount-spent label.
            bindList("loyalty.earn.type", Preferences.getLoyaltyEarnType(),
                    new int[]{AppConfig.type0, AppConfig.type1}, R.string.adm_loyalty_per_visit, R.string.adm_loyalty_per_amount_spent);
            bindText("loyalty.visit.earn.min.purchase", FormatUtil.formatMoney(Preferences.getLoyaltyVisitEarnMinPurchase()), true);
            bindText("loyalty.earn.spent.req.amount", FormatUtil.formatMoney((double) Preferences.getLoyaltyEarnSpentReqAmount()), true);
            bindList("loyalty.reward.type", Preferences.getLoyaltyRewardType(),
                    new int[]{AppConfig.REWARD_TYPE_MANUAL_REDEEM, AppConfig.REWARD_TYPE_DISCOUNT}, R.string.adm_loyalty_goods_reward, R.string.discount);
            bindText("loyalty.discount.req.point", Integer.toString(Preferences.getLoyaltyDiscountReqPoint()), false);
            // Any type other than the rate is an amount; 0 is the one stored before any choice.
            bindList("loyalty.discount.type", Preferences.getLoyaltyDiscountType(),
                    new int[]{AppConfig.DISCOUNT_TYPE_RATE, 0}, R.string.adm_loyalty_rate, R.string.amount);
            bindText("loyalty.discount.amount", FormatUtil.formatMoney((double) Preferences.getLoyaltyDiscountAmount()), true);
            bindText("loyalty.point.expiry", Integer.toString(Preferences.getLoyaltyPointExpiry()), false);

            // the reward message templates are edited in the message template editor
            findPreference("template.loyalty.reward").setIntent(new Intent(getActivity(), ConfirmationMessageTemplateActivity.class)
                    .putExtra("messageType", MessageTemplateActivity.MessageTemplateType.SmsLoyaltyReward));
        }

        /**
         * labels must have at least as many items as values, or the loop runs past its end. Entry
         * values are the ints as strings, for example 1 becomes "1", and current is matched the
         * same way.
         */
        private void bindList(String key, int current, int[] values, int... labels) {
            ListPreference list = findPreference(key);
            CharSequence[] entries = new CharSequence[values.length];
            CharSequence[] entryValues = new CharSequence[values.length];
            for (int i = 0; i < values.length; i++) {
                entries[i] = getString(labels[i]);
                entryValues[i] = Integer.toString(values[i]);
            }
            list.setEntries(entries);
            list.setEntryValues(entryValues);
            list.setValue(Integer.toString(current));
            list.setOnPreferenceChangeListener(this);
        }

        /**
         * decimal allows a decimal point for money amounts. Counts such as points and expiry take
         * digits only. Neither allows a minus sign.
         */
        private void bindText(String key, String current, final boolean decimal) {
            EditTextPreference text = findPreference(key);
            text.setText(current);
            text.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(@NonNull EditText editText) {
                    // Applied each time the edit dialog binds its field.
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | (decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
                }
            });
            text.setOnPreferenceChangeListener(this);
        }

        /**
         * Writes the new value through its setter. Returning true lets the entry show it; the typed
         * entries are not persistent, so Preferences alone stores them.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            // Only the two switches deliver a Boolean. Any Boolean key other than
            // use.loyalty.program is written as earn-only-with-service.
            if (newValue instanceof Boolean) {
                if ("use.loyalty.program".equals(key)) {
                    Preferences.setUseLoyaltyProgram((Boolean) newValue);
                } else {
                    Preferences.setLoyaltyEarnOnlyWithService((Boolean) newValue);
                }
                return true;
            }
            // List values arrive as strings such as "1", which are parsed as a double and cut to
            // an int below.
            Double number = FormatUtil.parseDouble(newValue.toString());
            // Empty or unreadable input is rejected, which keeps the old value.
            if (number == null) {
                return false;
            }
            switch (key) {
                case "loyalty.earn.type":
                    Preferences.setLoyaltyEarnType(number.intValue());
                    break;
                case "loyalty.visit.earn.min.purchase":
                    Preferences.setLoyaltyVisitEarnMinPurchase(number);
                    break;
                case "loyalty.earn.spent.req.amount":
                    // This amount and the discount amount are stored as floats, so 12.345 is
                    // written as the nearest float.
                    Preferences.setLoyaltyEarnSpentReqAmount(number.floatValue());
                    break;
                case "loyalty.reward.type":
                    Preferences.setLoyaltyRewardType(number.intValue());
                    break;
                case "loyalty.discount.req.point":
                    Preferences.setLoyaltyDiscountReqPoint(number.intValue());
                    break;
                case "loyalty.discount.type":
                    Preferences.setLoyaltyDiscountType(number.intValue());
                    break;
                case "loyalty.discount.amount":
                    Preferences.setLoyaltyDiscountAmount(number.floatValue());
                    break;
                default:
                    // loyalty.point.expiry lands here, as would any key not listed above.
                    Preferences.setLoyaltyPointExpiry(number.intValue());
                    break;
            }
            return true;
        }
    }
}
