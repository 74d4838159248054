/*
 * Stylist commission screen: sets the commission-rate title and gives the MasterDataActivity base
 * its commission edit and list fragments.
 */
package au.com.alrirex.activity.admin.masterdata;

import net.tapgroom.R;

/**
 * Commission plans of the stylists.
 */
public class StylistCommissionActivity extends MasterDataActivity {

	@Override
	protected void initViews() {
		setTitle(R.string.commission_rate);
	}

	@Override
	protected void initFragments() {
		editFragment = new StylistCommissionEditFragment();
		listFragment = new StylistCommissionListFragment();
	}
}
