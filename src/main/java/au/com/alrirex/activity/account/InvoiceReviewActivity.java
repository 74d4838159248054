/*
 * Reviews invoices over a date range with summary and list fragments. Dates passed in the intent
 * replace the default range, and an optional `selectedId` is stored. `loadData` fills `invoices`,
 * and every `refresh` forces a full asynchronous reload.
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

public class InvoiceReviewActivity extends DateRangeActivity {

	Integer selectedId;
	List<Invoice> invoices;

	@Override
	protected void initLayout() {
		setTitle(R.string.invoice);
		setCommonLayout(R.layout.invoice_review_main);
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
		//setup fragments
		setupFragments(new InvoiceReviewSummaryFragment(), new InvoiceReviewListFragment(), R.id.invoice_review_summary, R.id.invoice_review_list, getString(R.string.summary), getString(R.string.list));
	}

	@Override
	protected void refresh() {
		AppLog.logDebug(logTag, "onResume");
		// All targets are refreshed and the reload is forced, rather than only the current tab.
		refreshAsync(RefreshTarget.ALL, true);
	}

	public void dataExport(View view) {
		((InvoiceReviewListFragment) detailFragment).dataExport(view);
	}

	@Override
	protected void loadData(Date start, Date end) {
		// The result replaces `invoices` for the fragments to read.
		invoices = PaymentMgr.findAllByDates(start, end);
	}
}
