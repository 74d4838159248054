/*
 * Reviews payments over a date range with summary and list fragments. Dates passed in the intent
 * replace the default range, and an optional `selectedId` is kept. `loadData` fills `payments`,
 * and `dataExport` hands off to the list fragment.
 */
package au.com.alrirex.activity.account;

import android.view.View;

import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.Date;
import java.util.List;

import net.tapgroom.R;

public class PaymentReviewActivity extends DateRangeActivity {

	Integer selectedId;
	List<Invoice> payments;

	@Override
	protected void initLayout() {
		setTitle(R.string.payment_review);
		setCommonLayout(R.layout.payment_review_main);
		applyDefaultTerm();
        // start and end date (from other activity)
        Date start = (Date) getIntent().getSerializableExtra("start");
        Date end = (Date) getIntent().getSerializableExtra("end");
        if (start != null && end != null) {
            startText.setText(FormatUtil.formatDate(start));
            endText.setText(FormatUtil.formatDate(end));
            // back to no preset, so a stored preset does not replace the given range
            presetSpinner.setSelection(0);
        }
		// This is 0 when the caller passed no id.
		selectedId = getIntent().getIntExtra("selectedId", 0);
		AppLog.logDebugFormatted(logTag, "defaultSelectId %d", selectedId);
		//setup fragments
		setupFragments(new PaymentReviewSummaryFragment(), new PaymentReviewListFragment(), R.id.payment_review_summary, R.id.payment_review_list, getString(R.string.summary), getString(R.string.list));
	}

	/**
	 * Export is handled by the list fragment.
	 */
	public void dataExport(View view) {
		((PaymentReviewListFragment) detailFragment).dataExport(view);
	}

	@Override
	protected void loadData(Date start, Date end) {
		// The result replaces `payments` for the fragments to read.
		payments = PaymentMgr.findByDateRange(start, end, null, false);
	}

}
