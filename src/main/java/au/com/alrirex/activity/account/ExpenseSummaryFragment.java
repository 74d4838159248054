/*
 * Totals the host activity's expenses per category and shows them as a list, along with overall
 * net, tax and total. setupFragment runs an AsyncTask. Its background step calls aggregateTotals
 * and sums the per-category results. Its UI step publishes the map to totalsByCategory and
 * notifies the adapter, which reads that field directly. aggregateTotals returns a map in
 * first-seen category order, and the adapter depends on that order when it maps a row position to
 * a category.
 */
package au.com.alrirex.activity.account;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.dao.ItemCategoryMgr;
import au.com.alrirex.model.Expense;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.tapgroom.R;

public class ExpenseSummaryFragment extends BaseFragment {
	/**
	 * This is set in onAttach only when the host matches. onCreateView sets it again by an
	 * unconditional cast.
	 */
	ExpenseManagementActivity activity;

	CategorySummaryAdapter categoryAdapter;
	// per category: 0 = net, 1 = tax, 2 = total
	Map<Integer, Map<Integer, Double>> totalsByCategory;
	TextView totalNetView, totalTaxView, totalExpenseView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof ExpenseManagementActivity) {
			activity = (ExpenseManagementActivity) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (ExpenseManagementActivity) getActivity();
		rootView = inflater.inflate(R.layout.expense_summary, container, false);
		totalNetView = (TextView) rootView.findViewById(R.id.total_net);
		totalTaxView = (TextView) rootView.findViewById(R.id.total_tax);
		totalExpenseView = (TextView) rootView.findViewById(R.id.total_expense);

		final ListView categoryList = (ListView) rootView.findViewById(R.id.category_expense_list);

		// set refresh option
		((DateRangeActivity) getActivity()).setRefreshTarget(DateRangeActivity.RefreshTarget.SUMMARY);

		// adapter
		categoryList.setAdapter(categoryAdapter = new CategorySummaryAdapter());

		return rootView;
	}

	@Override
	public void onResume() {
		AppLog.logDebug("ExpenseManagementSummaryFragment", "onResume");

		super.onResume();

	}

	@Override
	public void setupFragment() {
		AppLog.logDebug("ExpenseManagementSummaryFragment", "displayData");

		new AsyncTask<Void, Void, Void>() {
			// Sums are held on the task instance so that doInBackground can fill them and
			// onPostExecute can read them.
			double taxSum = 0, netSum = 0, totalSum = 0;
			Map<Integer, Map<Integer, Double>> result;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				((BaseActivity) getActivity()).showProgress();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Builds the map the adapter reads; it is handed to the adapter and the adapter
				// notified in onPostExecute.
				result = aggregateTotals(activity.expenses);
				// Sums are reset before adding, so each run starts from zero.
				taxSum = 0;
				netSum = 0;
				totalSum = 0;
				for (Integer category : result.keySet()) {
					Map<Integer, Double> sums = result.get(category);
					Double total = sums.get(2);
					Double tax = sums.get(1);
					Double net = sums.get(0);
					// Every category map has all three keys, because aggregateTotals writes them
					// together, so these unboxings find a value.
					taxSum += tax;
					netSum += net;
					totalSum += total;
				}
				return null;
			}

			protected void onPostExecute(Void param) {
				super.onPostExecute(param);
				// If the fragment was detached while the task ran, its views are left untouched and
				// only the progress is dismissed.
				if (!isAdded()) {
					activity.dismissProgress();
					return;
				}
				// The field is assigned on the UI thread just before notifying, so the adapter
				// never sees a half-built map.
				totalsByCategory = result;
				categoryAdapter.notifyDataSetChanged();
				totalNetView.setText(FormatUtil.formatNumber(netSum));
				totalTaxView.setText(FormatUtil.formatNumber(taxSum));
				// The grand total shown is net plus tax, not the sum of per-category totals.
				totalExpenseView.setText(FormatUtil.formatNumber(netSum + taxSum));
				((BaseActivity) getActivity()).dismissProgress();
			}
		}.execute();

	}

	class CategorySummaryAdapter extends BaseAdapter {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public int getCount() {
			// This stays 0 until the first task finishes and assigns the map.
			return totalsByCategory == null ? 0 : totalsByCategory.size();
		}

		public Object getItem(int pos) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			AppLog.logDebug("CategoryExpenseListAdapter", "getView");
			if (view == null) {
				view = inflater.inflate(R.layout.expense_summary_list_record, null);
			}

			// values() and keySet() of the same LinkedHashMap iterate in the same order, so one
			// position picks matching sums and category id.
			Map<Integer, Double> sums = new ArrayList<Map<Integer, Double>>(totalsByCategory.values()).get(position);
			Double total = sums.get(2);
			Double tax = sums.get(1);
			Double net = sums.get(0);

			Integer id = (Integer) totalsByCategory.keySet().toArray()[position];
			// Category names are looked up with the same 2 that the list fragment passes to
			// listActive for expense categories.
			String categoryName = ItemCategoryMgr.findById(id, 2).getCategoryName();
			((TextView) view.findViewById(R.id.category)).setText(categoryName);
			((TextView) view.findViewById(R.id.net)).setText(FormatUtil.formatNumber(net));
			((TextView) view.findViewById(R.id.tax)).setText(FormatUtil.formatNumber(tax));
			((TextView) view.findViewById(R.id.total)).setText(FormatUtil.formatNumber(total));

			return view;
		}

	}

	public static Map<Integer, Map<Integer, Double>> aggregateTotals(List<Expense> expenses) {
		// Categories keep the order in which they first appear. For example, expenses in category
		// 3 with net 10 and tax 1, then net 20 with no tax, give {3: {0: 30, 1: 1, 2: 31}}.
		Map<Integer, Map<Integer, Double>> totalsByCategory = new LinkedHashMap<Integer, Map<Integer, Double>>();
		for (Expense expense : expenses) {
			Double net = expense.getTotalCost();
			// A missing tax counts as 0. Net is used as it is.
			Double tax = expense.getTotalTax() == null ? 0.0 : expense.getTotalTax();
			Double total = tax + net;

			Map<Integer, Double> sums = totalsByCategory.get(expense.getCategoryId());
			if (sums == null) {
				sums = new HashMap<Integer, Double>();
				sums.put(0, net);
				sums.put(1, tax);
				sums.put(2, total);
			} else {
				sums.put(0, sums.get(0) + net);
				sums.put(1, sums.get(1) + tax);
				sums.put(2, sums.get(2) + total);
			}
			// For a new category this stores the fresh map. For an existing one it puts back the
			// same map it just updated.
			totalsByCategory.put(expense.getCategoryId(), sums);
		}
		return totalsByCategory;
	}
}
