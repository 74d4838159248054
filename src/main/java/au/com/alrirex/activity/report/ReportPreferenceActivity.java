/*
 * Report menu screen: the activity places a preference fragment in its container, and the fragment
 * loads the report entries from XML and gives each one an icon. The sales-projection and
 * uncollected-sales entries are removed in the TapPos flavor and given their own icons otherwise.
 */
package au.com.alrirex.activity.report;

import android.os.Bundle;

import androidx.preference.Preference;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BasePreferenceFragment;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.IconDrawable;

import net.tapgroom.R;

public class ReportPreferenceActivity extends BaseActivity {

    @Override
    protected void initLayout() {
        setTitle(R.string.report);
        setContentView(R.layout.preference_main);

        // replace swaps out any fragment already in the container rather than stacking a second
        // one.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new ReportPreferenceFragment()).commit();
    }

    public static class ReportPreferenceFragment extends BasePreferenceFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.report_preference);

            Preference reportPref = findPreference(getString(R.string.yearly_report));
            reportPref.setIcon(IconDrawable.create("fa-calendar", getActivity()));

            reportPref = findPreference(getString(R.string.sales_report));
            reportPref.setIcon(IconDrawable.create("fa-file-text-o", getActivity()));

            reportPref = findPreference(getString(R.string.uncollected_sales));
            reportPref.setIcon(IconDrawable.create("fa-file-text-o", getActivity()));

            Preference graphPref = findPreference(getString(R.string.sales_projection));
            reportPref = findPreference(getString(R.string.uncollected_sales));
            // If either entry is missing the method stops here, before any flavor handling.
            if (graphPref == null || reportPref == null) return;
            if (AppFlavor.isTapPos()) {
                getPreferenceScreen().removePreference(graphPref);
                getPreferenceScreen().removePreference(reportPref);
            } else {
                graphPref.setIcon(IconDrawable.create("fa-eye", getActivity()));
                reportPref.setIcon(IconDrawable.create("fa-check-circle-o", getActivity()));
            }
        }
    }
}
