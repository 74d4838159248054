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
        getSupportFragmentManager().n().s(R.id.fragment_container, new MarketingPreferenceFragment()).j();
	}

	/**
	 * Loads marketing_preference and attaches a font icon to three entries, which are found by
	 * their title strings. Those titles must match the strings used here.
	 */
	public static class MarketingPreferenceFragment extends BasePreferenceFragment {
		@Override
		public void onCreatePreferences(Bundle bundle, String rootKey) {
            t(R.xml.marketing_preference);
            d(getString(R.string.targeted_direct_mail)).u0(IconDrawable.create("fa-smile-o", getActivity()));
            d(getString(R.string.booking_reminder)).u0(IconDrawable.create("fa-lightbulb-o", getActivity()));
            d(getString(R.string.customer_referral_map)).u0(IconDrawable.create("fa-share-alt", getActivity()));
        }
	}
}
