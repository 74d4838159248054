/*
 * Payment-method master-data screen: sets the title and gives the MasterDataActivity base its
 * payment-method edit and list fragments.
 */
package au.com.alrirex.activity.admin.masterdata;

import net.tapgroom.R;

/**
 * Payment methods offered at checkout.
 */
public class PaymentMethodActivity extends MasterDataActivity {

	@Override
	protected void initViews() {
		setTitle(R.string.payment_method);
	}

	@Override
	protected void initFragments() {
		editFragment = new PaymentMethodEditFragment();
		listFragment = new PaymentMethodListFragment();
	}
}
