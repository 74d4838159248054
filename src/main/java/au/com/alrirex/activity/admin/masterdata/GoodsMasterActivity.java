/*
 * Goods master-data screen: sets the goods title and gives the MasterDataActivity base its goods
 * edit and list fragments.
 */
package au.com.alrirex.activity.admin.masterdata;

import net.tapgroom.R;

/**
 * Goods with price, stock, photo and barcode.
 */
public class GoodsMasterActivity extends MasterDataActivity {

	@Override
	protected void initViews() {
		setTitle(R.string.goods_management);
	}

	@Override
	protected void initFragments() {
		editFragment = new GoodsMasterEditFragment();
		listFragment = new GoodsMasterListFragment();
	}
}
