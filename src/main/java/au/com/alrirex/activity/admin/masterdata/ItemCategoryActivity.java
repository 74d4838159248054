package au.com.alrirex.activity.admin.masterdata;

import net.tapgroom.R;

/**
 * Categories of one kind, named by the "itemCategoryMode" extra: 1 goods, 2 expense, 3 service
 * menu.
 */
public class ItemCategoryActivity extends MasterDataActivity {

	int categoryType;

	@Override
	protected void preCreateSetup() {
		super.preCreateSetup();
		// Read before the fragments are created or restored, as both use it.
		categoryType = getIntent().getIntExtra("itemCategoryMode", 1);
	}

	@Override
	protected void initViews() {
		int kind = categoryType == 2 ? R.string.expense : categoryType == 3 ? R.string.service_menu : R.string.goods;
		setTitle(getString(R.string.category) + " : " + getString(kind));
	}

	@Override
	protected void initFragments() {
		editFragment = new ItemCategoryEditFragment();
		listFragment = new ItemCategoryListFragment();
	}
}
