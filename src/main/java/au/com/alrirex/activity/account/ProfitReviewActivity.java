/*
 * Shows profit in a `ProfitReviewFragment`. On tablets a second instance is added, flagged for
 * comparison through its arguments, when the layout has the `profit2` container. Both fragments
 * are placed in one transaction.
 */
package au.com.alrirex.activity.account;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.util.AppLog;

import net.tapgroom.R;

public class ProfitReviewActivity extends BaseActivity {

	FragmentTransaction transaction;
	ProfitReviewFragment compareFragment;

	@Override
	protected void initLayout() {
		setTitle(R.string.profit);
		setContentView(R.layout.profit_review_main);
		  // setup fragment
		transaction = getSupportFragmentManager().beginTransaction();
		// Logs whether the new transaction holds any operations yet.
		AppLog.logDebug(logTag,"test onCreate : " + transaction.isEmpty());
		ProfitReviewFragment fragment = new ProfitReviewFragment();
		transaction.replace(R.id.profit1,fragment);

		// tablet case use compare fragment
		AppLog.logDebug(logTag, "isTablet : " + BaseApplication.isTablet);
		// The compare fragment is created on tablets, but added only if the `profit2` container is
		// in the layout.
		if (BaseApplication.isTablet) {
			// setup fragment
			compareFragment = new ProfitReviewFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("key.compare.flg", true);
			compareFragment.setArguments(bundle);
			if (findViewById(R.id.profit2) != null){
				transaction.replace(R.id.profit2, compareFragment);
			}
		}
		// A single commit applies both replacements together.
		transaction.commit();
	}

}
