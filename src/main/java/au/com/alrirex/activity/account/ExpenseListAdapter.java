/*
 * Shows expenses as rows of a list and re-sorts them by a chosen column. Each click on a column
 * sorts the held list in place with that column's current direction, then flips that direction, so
 * repeated clicks alternate ascending and descending. The list is replaced wholesale through
 * setExpenses, and the caller must then call notifyDataSetChanged; sortBy notifies on its own.
 * Optional columns (tax, supplier, memo, receipt) go through compareMissingLast so that empty
 * values sort together at one end.
 */
package au.com.alrirex.activity.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.alrirex.model.Expense;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.IconDrawable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tapgroom.R;

public class ExpenseListAdapter extends BaseAdapter {
	enum ExpenseSortField {
		Date, Category, Net, Tax, Supplier, Memo, Receipt
	}

	/**
	 * Each column keeps its own direction, 1 for ascending and -1 for descending, and the
	 * comparator multiplies by it. Sorting one column never resets another, so returning to a
	 * column continues from the direction it last had.
	 */
	private int dateOrder = 1;
	private int categoryOrder = 1;
	private int netOrder = 1;
	private int taxOrder = 1;
	private int supplierOrder = 1;
	private int memoOrder = 1;
	private int receiptOrder = 1;

	/**
	 * Held by reference and may be null until setExpenses is called. sortBy reorders this exact
	 * list.
	 */
	private List<Expense> expenses;
	private LayoutInflater inflater;
	private Drawable receiptIcon;

	public ExpenseListAdapter(Context context, List<Expense> expenses) {
		this.expenses = expenses;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Built once and shared by every row, so the icon is not recreated in getView.
		receiptIcon = new IconDrawable("fa-file-text-o", 24, 20, context.getResources().getColor(R.color.cyan_400), 0, context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, which lets the adapter be built with null before data
		// arrives.
		return expenses == null ? 0 : expenses.size();
	}

	@Override
	public Expense getItem(int position) {
		return expenses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row instead of reusing convertView, so no view state can carry
		// over from an earlier expense.
		View view = inflater.inflate(R.layout.expense_list_record, null);
		Expense expense = expenses.get(position);
		((TextView) view.findViewById(R.id.payment_date)).setText(FormatUtil.formatDate(expense.getPaymentDate()));
		((TextView) view.findViewById(R.id.net)).setText(FormatUtil.formatNumber(expense.getTotalCost()));
		((TextView) view.findViewById(R.id.gst)).setText(FormatUtil.formatNumber(expense.getTotalTax()));
		((TextView) view.findViewById(R.id.memo)).setText(expense.getMemo());
		((TextView) view.findViewById(R.id.supplier)).setText(expense.getSupplier());
		((TextView) view.findViewById(R.id.expense_type)).setText(expense.getCategoryName());
		ImageView receipt = (ImageView) view.findViewById(R.id.receipt_exists);
		receipt.setImageDrawable(receiptIcon);
		// The icon shows only when a receipt file name is present. INVISIBLE keeps its space in
		// the row, unlike GONE.
		receipt.setVisibility(FormatUtil.isEmpty(expense.getReceiptFile()) ? View.INVISIBLE : View.VISIBLE);
		return view;
	}

	/**
	 * Only swaps the reference and does not notify the list, so the caller must call
	 * notifyDataSetChanged afterwards.
	 */
	public void setExpenses(List<Expense> expenses) {
		this.expenses = expenses;
	}

	/**
	 * A missing value compares as greater, so expenses without it go last in an ascending sort and
	 * first in a descending one.
	 */
	private static <T extends Comparable<T>> int compareMissingLast(T value1, T value2, int order) {
		// Two nulls compare equal. With order 1, a null first value returns 1, which places it
		// after the other value.
		if (value1 == null || value2 == null) {
			return value1 == value2 ? 0 : (value1 == null ? order : -order);
		}
		return value1.compareTo(value2) * order;
	}

	public void sortBy(final ExpenseSortField sortField) {
		if (this.expenses == null) {
			return;
		}
		Collections.sort(this.expenses, new Comparator<Expense>() {
			public int compare(Expense expense1, Expense expense2) {
				if (sortField == ExpenseSortField.Date) {
					// Date, category and net are compared directly, so every expense must have
					// them set.
					return expense1.getPaymentDate().compareTo(expense2.getPaymentDate()) * dateOrder;
				} else if (sortField == ExpenseSortField.Category) {
					return expense1.getCategoryName().compareTo(expense2.getCategoryName()) * categoryOrder;
				} else if (sortField == ExpenseSortField.Net) {
					return expense1.getTotalCost().compareTo(expense2.getTotalCost()) * netOrder;
				} else if (sortField == ExpenseSortField.Tax) {
					return compareMissingLast(expense1.getTotalTax(), expense2.getTotalTax(), taxOrder);
				} else if (sortField == ExpenseSortField.Supplier) {
					return compareMissingLast(expense1.getSupplier(), expense2.getSupplier(), supplierOrder);
				} else if (sortField == ExpenseSortField.Memo) {
					return compareMissingLast(expense1.getMemo(), expense2.getMemo(), memoOrder);
				} else if (sortField == ExpenseSortField.Receipt) {
					return compareMissingLast(expense1.getReceiptFile(), expense2.getReceiptFile(), receiptOrder);
				}
				return 0;
			}
		});

		// The flip happens after the sort. For example, dateOrder starts at 1, so the first click
		// sorts ascending and sets it to -1; the second click then sorts descending and sets it
		// back to 1.
		if (sortField == ExpenseSortField.Date) {
			this.dateOrder = this.dateOrder * (-1);
		} else if (sortField == ExpenseSortField.Category) {
			this.categoryOrder = this.categoryOrder * (-1);
		} else if (sortField == ExpenseSortField.Net) {
			this.netOrder = this.netOrder * (-1);
		} else if (sortField == ExpenseSortField.Tax) {
			this.taxOrder = this.taxOrder * (-1);
		} else if (sortField == ExpenseSortField.Supplier) {
			this.supplierOrder = this.supplierOrder * (-1);
		} else if (sortField == ExpenseSortField.Memo) {
			this.memoOrder = this.memoOrder * (-1);
		} else if (sortField == ExpenseSortField.Receipt) {
			this.receiptOrder = this.receiptOrder * (-1);
		}
		notifyDataSetChanged();
	}

}
