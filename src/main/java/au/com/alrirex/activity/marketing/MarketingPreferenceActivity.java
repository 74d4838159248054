/*
 * Shows the marketing settings screen by placing a preference fragment in the container. The
 * fragment loads its entries from XML and gives three of them font icons.
 */
package au.com.alrirex.activity.marketing;

import android.os.Bundle;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BasePreferenceFragment;
import au.com.alrirex.util.IconDrawable;

import net.tapgroom.R;

public class MarketingPreferenceActivity extends BaseActivity {

	@Override
	protected void initLayout() {
		setTitle(R.string.marketing);
		setContentView(R.layout.preference_main);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new MarketingPreferenceFragment()).commit();
	}

	public static class MarketingPreferenceFragment extends BasePreferenceFragment {
		@Override
		public void onCreatePreferences(Bundle bundle, String rootKey) {
            addPreferencesFromResource(R.xml.marketing_preference);
            // Preferences are looked up by keys that are the same string resources as the screen
            // titles, so each key in marketing_preference must match these strings.
            findPreference(getString(R.string.targeted_direct_mail)).setIcon(IconDrawable.create("fa-smile-o", getActivity()));
            findPreference(getString(R.string.booking_reminder)).setIcon(IconDrawable.create("fa-lightbulb-o", getActivity()));
            findPreference(getString(R.string.customer_referral_map)).setIcon(IconDrawable.create("fa-share-alt", getActivity()));
        }
	}
}
