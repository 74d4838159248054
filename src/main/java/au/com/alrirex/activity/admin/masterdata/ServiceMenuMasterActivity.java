/*
 * Service-menu master-data screen: sets the title and gives the MasterDataActivity base its
 * service-menu edit and list fragments.
 */
package au.com.alrirex.activity.admin.masterdata;

import net.tapgroom.R;

/**
 * Service menus grouped by category.
 */
public class ServiceMenuMasterActivity extends MasterDataActivity {

	@Override
	protected void initViews() {
		setTitle(R.string.service_menu);
	}

	@Override
	protected void initFragments() {
		editFragment = new ServiceMenuMasterEditFragment();
		listFragment = new ServiceMenuMasterListFragment();
	}
}
