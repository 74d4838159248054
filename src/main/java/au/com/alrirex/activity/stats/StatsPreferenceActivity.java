package au.com.alrirex.activity.stats;

import android.os.Bundle;

import androidx.preference.Preference;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BasePreferenceFragment;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.IconDrawable;

import net.tapgroom.R;

/**
 * Hosts the statistics preference list inside fragment_container.
 */
public class StatsPreferenceActivity extends BaseActivity {

	@Override
	protected void initLayout() {
		setTitle(R.string.statistics);
		setContentView(R.layout.preference_main);
		getSupportFragmentManager().n().s(R.id.fragment_container,
				new StatsPreferenceFragment()).j();
	}

	/**
	 * Loads stats_preference and gives each entry a Font Awesome icon.
	 */
	public static class StatsPreferenceFragment extends BasePreferenceFragment {

		@Override
		public void C(Bundle savedInstanceState, String rootKey) {

			// Load the preferences from an XML resource
			t(R.xml.stats_preference);

			d(getString(R.string.sales_data_graph))
					.u0(IconDrawable.create(
							"fa-bar-chart-o",
							getActivity()));

			d(getString(R.string.business_analysis))
					.u0(IconDrawable.create(
							"fa-list-ol",
							getActivity()));

			Preference p = d(getString(R.string.customer_analysis));
			// Only this entry is null-checked. On the TapPos flavor, G0 is called with false
			// before its icon is set.
			if( p != null ) {
				if (AppFlavor.isTapPos()) {
					p.G0(false);
				}
				p.u0(IconDrawable.create(
						"fa_address_card_o",
						getActivity()));
			}

		}
	}
}
