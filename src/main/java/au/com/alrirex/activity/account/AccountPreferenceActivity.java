package au.com.alrirex.activity.account;

import android.os.Bundle;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BasePreferenceFragment;
import au.com.alrirex.util.IconDrawable;

import net.tapgroom.R;

/**
 * Accounting menu opened from the main menu. Each entry of account_preference starts one of the
 * account screens.
 */
public class AccountPreferenceActivity extends BaseActivity {

	@Override
	protected void initLayout() {
		setTitle(R.string.accounting);
		setContentView(R.layout.preference_main);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new AccountPreferenceFragment()).commit();
	}

	/**
	 * Loads account_preference and gives each entry an icon. Entries are found by their keys,
	 * which equal their title strings.
	 */
	public static class AccountPreferenceFragment extends BasePreferenceFragment {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			addPreferencesFromResource(R.xml.account_preference);
			findPreference(getString(R.string.profit)).setIcon(IconDrawable.create("fa-line-chart", getActivity()));
			findPreference(getString(R.string.payment_review)).setIcon(IconDrawable.create("fa-money", getActivity()));
			findPreference(getString(R.string.invoice)).setIcon(IconDrawable.create("fa-file-text-o", getActivity()));
			findPreference(getString(R.string.expense)).setIcon(IconDrawable.create("fa-shopping-cart", getActivity()));
			findPreference(getString(R.string.gift_voucher)).setIcon(IconDrawable.create("fa-gift", getActivity()));
			findPreference(getString(R.string.commission)).setIcon(IconDrawable.create("fa-users", getActivity()));
		}
	}
}
