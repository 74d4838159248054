/*
 * Sets the title and gives MasterDataActivity the gift voucher edit and list fragments.
 */
package au.com.alrirex.activity.admin.masterdata;

import net.tapgroom.R;

/**
 * Gift voucher types sold at checkout.
 */
public class GiftVoucherMasterActivity extends MasterDataActivity {

	@Override
	protected void initViews() {
		setTitle(R.string.gift_voucher);
	}

	@Override
	protected void initFragments() {
		editFragment = new GiftVoucherMasterEditFragment();
		listFragment = new GiftVoucherMasterListFragment();
	}
}
