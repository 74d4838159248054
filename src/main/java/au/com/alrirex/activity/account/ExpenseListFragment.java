/*
 * Lists the hosting activity's expenses with a category filter, column sorting and CSV export. The
 * expense list lives in the activity and is read through getExpenses. setupFragment copies it, or
 * only the entries matching the selected category, into a new list that it gives to the adapter.
 * Because of that copy, sorting by a header click reorders only the displayed copy. Tapping a row
 * opens the editor for that expense. The export writes the full activity list, not the filtered
 * view, to a dated CSV file and then shares it.
 */
package au.com.alrirex.activity.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.dao.ItemCategoryMgr;
import au.com.alrirex.model.Expense;
import au.com.alrirex.model.GoodsCategory;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.DateFormatter;
import au.com.alrirex.util.FileUtil;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.csv.CsvWriter;
import au.com.alrirex.util.widget.WidgetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tapgroom.R;

public class ExpenseListFragment extends BaseFragment {
	/**
	 * Created in onCreateView with no data. It stays empty until setupFragment gives it a filtered
	 * list.
	 */
	ExpenseListAdapter expenseAdapter;
	Spinner categoryFilter = null;

	ExpenseManagementActivity activity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast requires that the host is an ExpenseManagementActivity, because getExpenses
		// reads that activity's expenses field.
		activity = (ExpenseManagementActivity) context;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void makeHeadersSortable(View header) {
		if (!(header instanceof TextView)) {
			return;
		}
		TextView headerText = (TextView) header;
		// ORing in the underline flag keeps the paint flags the view already had.
		int flags = headerText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG;
		headerText.setPaintFlags(flags);
		// One listener serves every header and chooses the column by view id. An id not listed
		// here does nothing.
		headerText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (expenseAdapter == null) {
					return;
				}

				if (v.getId() == R.id.header_date) {
					expenseAdapter.sortBy(ExpenseListAdapter.ExpenseSortField.Date);
				} else if (v.getId() == R.id.header_category) {
					expenseAdapter.sortBy(ExpenseListAdapter.ExpenseSortField.Category);
				} else if (v.getId() == R.id.header_tax) {
					expenseAdapter.sortBy(ExpenseListAdapter.ExpenseSortField.Tax);
				} else if (v.getId() == R.id.header_net) {
					expenseAdapter.sortBy(ExpenseListAdapter.ExpenseSortField.Net);
				} else if (v.getId() == R.id.header_supplier) {
					expenseAdapter.sortBy(ExpenseListAdapter.ExpenseSortField.Supplier);
				} else if (v.getId() == R.id.header_memo) {
					expenseAdapter.sortBy(ExpenseListAdapter.ExpenseSortField.Memo);
				} else if (v.getId() == R.id.header_receipt) {
					expenseAdapter.sortBy(ExpenseListAdapter.ExpenseSortField.Receipt);
				}
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.expense_list, container, false);
		ListView lv = (ListView) rootView.findViewById(R.id.ExpenseListView);
		// The adapter starts with a null list, so getCount returns 0 and getItem is not reached
		// before data is set.
		expenseAdapter = new ExpenseListAdapter(getActivity(), null);
		lv.setAdapter(expenseAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Intent intent = new Intent(getActivity(), ExpenseEditActivity.class);
				// Expense is passed as an intent extra, so it must be Serializable or Parcelable.
				// Because the activity starts the editor, the result comes back to the activity's
				// onActivityResult with request code 1.
				intent.putExtra("expense", expenseAdapter.getItem(position));
				getActivity().startActivityForResult(intent, 1);
			}
		});
		categoryFilter = (Spinner) rootView.findViewById(R.id.category_filter_spinner);
		categoryFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The spinner also reports its initial selection as soon as it gets an adapter.
				// This guard skips filtering until the activity has loaded expenses.
				if (getExpenses() != null) {
					setupFragment();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// This must run after categoryFilter is assigned above, because it sets the spinner's
		// adapter.
		setupCategoryFilter();
		((DateRangeActivity) getActivity()).setRefreshTarget(DateRangeActivity.RefreshTarget.DETAIL);
		// set sort
		makeHeadersSortable(rootView.findViewById(R.id.header_date));
		makeHeadersSortable(rootView.findViewById(R.id.header_category));
		makeHeadersSortable(rootView.findViewById(R.id.header_tax));
		makeHeadersSortable(rootView.findViewById(R.id.header_net));
		makeHeadersSortable(rootView.findViewById(R.id.header_supplier));
		makeHeadersSortable(rootView.findViewById(R.id.header_memo));
		makeHeadersSortable(rootView.findViewById(R.id.header_receipt));
		return rootView;
	}

	@Override
	public void setupFragment() {
		if (getExpenses() == null) {
			AppLog.logDebug("ExpenseManagementListFragment", "expenseList null null");
			return;
		}

		// A null category means no filter, so every expense is copied.
		Integer category = null;
		if (categoryFilter.getSelectedItem() != null) {
			GoodsCategory selected = (GoodsCategory) categoryFilter.getSelectedItem();
			category = selected.getId();
		}
		// A fresh list keeps the adapter's in-place sorting from reordering the activity's list.
		List<Expense> filtered = new ArrayList<Expense>();
		if (category == null) {
			filtered.addAll(getExpenses());
		} else {
			for (Expense expense : getExpenses()) {
				// Calling equals on the selected id also handles expenses whose category id is
				// null; they do not match.
				if (category.equals(expense.getCategoryId())) {
					filtered.add(expense);
				}
			}
		}
		AppLog.logDebug("ExpenseManagementListFragment", "original size : " + getExpenses().size() + " filtered size : " + filtered.size());
		expenseAdapter.setExpenses(filtered);
		expenseAdapter.notifyDataSetChanged();
	}

	void setupCategoryFilter() {
		// getString and getActivity need an attached fragment, so this does nothing when the
		// fragment is not added.
		if (!isAdded()) {
			return;
		}
		// 2: expense categories
		List<GoodsCategory> categories = (List<GoodsCategory>) ItemCategoryMgr.listActive(2);
		// The placeholder goes at index 0, so it is the spinner's default selection. ArrayAdapter
		// shows each entry by its toString.
		GoodsCategory all = new GoodsCategory();
		all.setCategoryName(getString(R.string.all));
		categories.add(0, all);
		ArrayAdapter<GoodsCategory> adapter = new ArrayAdapter<GoodsCategory>(getActivity(), android.R.layout.simple_spinner_dropdown_item, categories);
		categoryFilter.setAdapter(adapter);
	}

	void exportCsv() {
		List<String[]> data = new ArrayList<String[]>();

		// header
		data.add(new String[] { getString(R.string.date), getString(R.string.category), getString(R.string.net), getString(R.string.tax), getString(R.string.supplier), getString(R.string.memo) });

		// content
		DateFormatter formatter = new DateFormatter("yyyy-MM-dd", Locale.US);// for csv
		// This iterates the activity's full list, so the export ignores the category filter and
		// the on-screen sort order.
		for (Expense expense : getExpenses()) {
			String[] row = new String[6];
			// Only the date is formatted without a null check. Missing net, tax, supplier or memo
			// values become empty cells.
			row[0] = formatter.format(expense.getPaymentDate());
			row[1] = expense.getCategoryName();
			row[2] = expense.getTotalCost() == null ? "" : expense.getTotalCost().toString();
			row[3] = expense.getTotalTax() == null ? "" : expense.getTotalTax().toString();
			row[4] = expense.getSupplier() == null ? "" : expense.getSupplier();
			row[5] = expense.getMemo() == null ? "" : expense.getMemo();
			data.add(row);
		}

		// period
		Date start = ((DateRangeActivity) getActivity()).getStartDate();
		Date end = ((DateRangeActivity) getActivity()).getEndDate();
		// The name takes the form expense_<start>_to_<end>.csv, with each date written as
		// yyyyMMdd, and is then passed through FormatUtil.toFileName.
		StringBuffer fileName = new StringBuffer("expense_");
		DateFormatter fileNameFormatter = new DateFormatter("yyyyMMdd", Locale.US);
		fileName.append(fileNameFormatter.format(start)).append("_to_").append(fileNameFormatter.format(end)).append(".csv");
		File file = new File(FileUtil.getSecondaryDir(), FormatUtil.toFileName(fileName.toString()));
		// createNewFile returns false for a file that already exists. Deleting the old export
		// first lets the write below go ahead.
		if (file.exists()) {
			file.delete();
		}

		// write data
		try {
			// Data is written only when createNewFile reports that it created the file.
			if (file.createNewFile()) {
				CsvWriter csv = new CsvWriter(new OutputStreamWriter(new FileOutputStream(file)));
				csv.writeAll(data); // write all to csv
				csv.close();
			}
		} catch (IOException e) {
			// On a write failure its message is shown, the method returns and nothing is shared.
			e.printStackTrace();
			showError(e.toString());
			return;
		}
		// The file is shared only when no IOException was thrown while writing it.
		WidgetUtil.shareFile(getActivity(), file);
	}

	// for export button
	public void dataExport(View v) {
		// An empty or not-yet-loaded list shows a message instead of writing a file that has only
		// a header.
		if (getExpenses() == null || getExpenses().size() == 0) {
			showErrorRes(R.string.msg_no_data_to_export);
			return;
		}
		exportCsv();
	}

	List<Expense> getExpenses() {
		return activity.expenses;
	}
}
