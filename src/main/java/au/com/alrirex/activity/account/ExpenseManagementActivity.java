/*
 * Lists expenses over a chosen date range in a summary and a list fragment, loading them through
 * `loadData`. A start and end date passed in the intent replace the default range. Launched with
 * `fromGoods` or `fromCommission`, it forwards its own intent to the edit screen at once. A
 * successful return from the edit screen with request code 1 updates the category filter and
 * forces a full refresh.
 */
package au.com.alrirex.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.model.Expense;
import au.com.alrirex.dao.ExpenseMgr;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.IconDrawable;

import java.util.Date;
import java.util.List;

import net.tapgroom.R;

public class ExpenseManagementActivity extends DateRangeActivity {

	/**
	 * Filled by `loadData` for the given range.
	 */
	List<Expense> expenses;

	@Override
	protected void initLayout() {
		AppLog.logDebug(logTag, "processOnCreate");
		setTitle(R.string.expense);
		setContentView(R.layout.expense_main);
		// The default term is applied first, so dates passed in the intent can then override it.
		applyDefaultTerm();
        // start and end date (from other activity)
        Date start = (Date) getIntent().getSerializableExtra("start");
        Date end = (Date) getIntent().getSerializableExtra("end");
        // Both dates must be present, otherwise the default term stays.
        if (start != null && end != null) {
            startText.setText(FormatUtil.formatDate(start));
            endText.setText(FormatUtil.formatDate(end));
            // back to no preset, so a stored preset does not replace the given range
            presetSpinner.setSelection(0);
        }
		// add button
		Button addButton = (Button) findViewById(R.id.exp_add);
		IconDrawable.setIcon(addButton,"fa-plus");
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExpenseManagementActivity.this, ExpenseEditActivity.class);
				// Request code 1 is the code `onActivityResult` checks.
				startActivityForResult(intent, 1);
			}
		});
		//setup fragments
		setupFragments(new ExpenseSummaryFragment(), new ExpenseListFragment(), R.id.expense_summary, R.id.expense_list, getString(R.string.summary), getString(R.string.list));

		Intent intent = getIntent();
		// send through intent for edit screen
		boolean fromGoods = intent.getBooleanExtra("fromGoods", false);
		boolean fromCommission = intent.getBooleanExtra("fromCommission", false);
		if (fromGoods || fromCommission) {
			AppLog.logDebug(logTag,"from goods : " + intent.getStringExtra("goodsInfo"));
			// The incoming intent is reused with its target changed, so every extra, such as the
			// commission total, breakdown or goods info, reaches the edit screen unchanged.
			intent.setClass(this, ExpenseEditActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	public void dataExport(View view) {
		((ExpenseListFragment) detailFragment).dataExport(view);
	}


	@Override
	protected void loadData(Date start, Date end) {
		expenses = ExpenseMgr.listByDateRange(start, end);
	}

	// back from the expense edit screen
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.logDebugFormatted(logTag, "onActivityResult %d %d", requestCode, resultCode);
		// The superclass is called first, before this screen's own handling.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// update screen
			// update category filter
			((ExpenseListFragment) detailFragment).setupCategoryFilter();
			// The category filter is updated before the refresh, so new categories from the edit
			// appear too.
			refreshAsync(DateRangeActivity.RefreshTarget.ALL, true); // force refresh
		}
	}
}
