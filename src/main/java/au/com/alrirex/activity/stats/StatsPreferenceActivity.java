/*
 * Shows the statistics menu as a preference screen. initLayout puts a StatsPreferenceFragment in
 * the container, which loads its entries from the stats_preference XML and sets an icon on three
 * of them by icon name. The customer-analysis entry is also hidden on the TapPos flavor.
 */
package au.com.alrirex.activity.stats;

import android.os.Bundle;

import androidx.preference.Preference;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BasePreferenceFragment;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.IconDrawable;

import net.tapgroom.R;

public class StatsPreferenceActivity extends BaseActivity {

	@Override
	protected void initLayout() {
		setTitle(R.string.statistics);
		setContentView(R.layout.preference_main);
		// Uses replace, so each initLayout run puts a new fragment in the container.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
				new StatsPreferenceFragment()).commit();
	}

	public static class StatsPreferenceFragment extends BasePreferenceFragment {

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

			// Load the preferences from an XML resource
			addPreferencesFromResource(R.xml.stats_preference);

			// This entry and the next one are used without a null check, so their keys must exist
			// in the XML.
			findPreference(getString(R.string.sales_data_graph))
					.setIcon(IconDrawable.create(
							"fa-bar-chart-o",
							getActivity()));

			findPreference(getString(R.string.business_analysis))
					.setIcon(IconDrawable.create(
							"fa-list-ol",
							getActivity()));

			Preference p = findPreference(getString(R.string.customer_analysis));
			// Only this entry is null-checked. On the TapPos flavor it is hidden
			// before its icon is set.
			if( p != null ) {
				if (AppFlavor.isTapPos()) {
					p.setVisible(false);
				}
				p.setIcon(IconDrawable.create(
						"fa-address-card-o",
						getActivity()));
			}

		}
	}
}
