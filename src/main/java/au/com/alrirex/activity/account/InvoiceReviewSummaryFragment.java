/*
 * Counts and totals the host InvoiceReviewActivity's invoices into paid, within-due and overdue
 * groups on a background thread. It then writes them, plus the combined unpaid figures, into eight
 * text views. setupFragment starts the AsyncTask. onPreExecute shows the activity's progress,
 * doInBackground does the sums, and onPostExecute fills the views and dismisses the progress. The
 * views are bound in onCreateView, so that must run before setupFragment.
 */
package au.com.alrirex.activity.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import net.tapgroom.R;

public class InvoiceReviewSummaryFragment extends BaseFragment {

    private TextView totalPaidText, totalUnpaidText, totalWithinDueText, totalOverDueText;
    private TextView countPaidText, countUnpaidText, countWithinDueText, countOverDueText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.invoice_review_summary, container, false);
        totalPaidText = (TextView) rootView.findViewById(R.id.total_paid);
        countPaidText = (TextView) rootView.findViewById(R.id.count_paid);
        totalUnpaidText = (TextView) rootView.findViewById(R.id.total_unpaid);
        countUnpaidText = (TextView) rootView.findViewById(R.id.count_unpaid);
        totalWithinDueText = (TextView) rootView.findViewById(R.id.total_within_due);
        countWithinDueText = (TextView) rootView.findViewById(R.id.count_within_due);
        totalOverDueText = (TextView) rootView.findViewById(R.id.total_over_due);
        countOverDueText = (TextView) rootView.findViewById(R.id.count_over_due);

        if (getActivity() != null) {
            ((DateRangeActivity) getActivity()).setRefreshTarget(DateRangeActivity.RefreshTarget.SUMMARY);
        }
        return rootView;
    }

    @Override
    public void setupFragment() {
        AppLog.logDebug("InvoiceReviewSummaryFragment", "showSummary : start");
        new AsyncTask<Void, Void, Void>() {
            // These task fields are written only in doInBackground and read in onPostExecute. The
            // activity is captured when the task object is created, on the thread that called
            // setupFragment.
            double paidSum = 0, overdueSum = 0, withinDueSum = 0;
            int paidCount = 0, overdueCount = 0, withinDueCount = 0;
            final InvoiceReviewActivity activity = (InvoiceReviewActivity) getActivity();

            @Override
            protected Void doInBackground(Void... params) {
                // With no activity nothing is summed, so every figure stays 0, but onPostExecute
                // still runs.
                if (activity == null) return null;
                for ( Invoice i : activity.invoices ) {
                    // Paid is decided here by hasPaymentType, whereas the list fragment uses the
                    // payment date. Each invoice lands in exactly one group: paid is checked
                    // first, then overdue, and everything else is within due.
                    if ( i.hasPaymentType() ) {
                        paidSum += i.getTotalAmount();
                        paidCount++;
                    } else if ( i.isOverdue() ) {
                        overdueSum += i.getTotalAmount();
                        overdueCount++;
                    } else {
                        withinDueSum += i.getTotalAmount();
                        withinDueCount++;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);

                // The fragment may have been detached while the sums ran, so its views are not
                // touched then; only the progress is dismissed.
                if (!isAdded()) {
                    if (activity != null) activity.dismissProgress();
                    return;
                }

                totalPaidText.setText(FormatUtil.formatNumber(paidSum));
                countPaidText.setText(Integer.toString(paidCount));
                // Unpaid is the sum of the two unpaid groups. For example, 100 within due plus 50
                // overdue shows 150, and the counts are added the same way.
                totalUnpaidText.setText(FormatUtil.formatNumber(withinDueSum + overdueSum));
                countUnpaidText.setText(Integer.toString(withinDueCount + overdueCount));
                totalWithinDueText.setText(FormatUtil.formatNumber(withinDueSum));
                countWithinDueText.setText(Integer.toString(withinDueCount));
                totalOverDueText.setText(FormatUtil.formatNumber(overdueSum));
                countOverDueText.setText(Integer.toString(overdueCount));

                AppLog.logDebug("InvoiceReviewSummaryFragment", "showSummary : end");

                // The progress shown in onPreExecute is dismissed through whichever activity the
                // fragment is attached to now.
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).dismissProgress();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The progress is shown only when an activity is attached at start.
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).showProgress();
                }
            }
        }.execute();
    }
}
