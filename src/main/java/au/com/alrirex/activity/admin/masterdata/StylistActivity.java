package au.com.alrirex.activity.admin.masterdata;

import net.tapgroom.R;

/**
 * Stylists with their weekly hours and days off.
 */
public class StylistActivity extends MasterDataActivity {

	@Override
	protected void initViews() {
		setTitle(R.string.stylists);
	}

	@Override
	protected void initFragments() {
		editFragment = new StylistEditFragment();
		listFragment = new StylistListFragment();
	}
}
