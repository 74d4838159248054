package au.com.alrirex.activity.admin.masterdata;

import net.tapgroom.R;

/**
 * Tax rates with the defaults for goods and services.
 */
public class TaxRateActivity extends MasterDataActivity {

	@Override
	protected void initViews() {
		setTitle(R.string.tax_rate);
	}

	@Override
	protected void initFragments() {
		editFragment = new TaxRateEditFragment();
		listFragment = new TaxRateMasterListFragment();
	}
}
