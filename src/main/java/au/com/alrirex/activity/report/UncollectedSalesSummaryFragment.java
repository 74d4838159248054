/*
 * Totals the hosting activity's uncollected-sale rows into a count and an amount for each of three
 * groups (invoiced, hasSr, neither) and for all rows, then writes them into eight text views. The
 * groups are checked in that order and are exclusive, so the three group counts always add up to
 * the total count. onCreateView binds the views, so it must run before setupFragment.
 */
package au.com.alrirex.activity.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.List;

import net.tapgroom.R;

public class UncollectedSalesSummaryFragment extends BaseFragment {

	private static String tag = "UncollectedSalesSummaryFragment";

	private TextView totalSalesView;
	private TextView totalCountView;
	private TextView invoicedSalesView;
	private TextView invoicedCountView;
	private TextView withSrSalesView;
	private TextView withSrCountView;
	private TextView withoutSrSalesView;
	private TextView withoutSrCountView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logDebug(tag, "load onCreateView");
		// set layout
		rootView = inflater.inflate(R.layout.uncollected_sales_summary, ((ViewGroup) container), false);

		totalSalesView = (TextView) rootView.findViewById(R.id.total_sales);
		totalCountView = (TextView) rootView.findViewById(R.id.total_count);
		invoicedSalesView = (TextView) rootView.findViewById(R.id.invoiced_sales);
		invoicedCountView = (TextView) rootView.findViewById(R.id.invoiced_count);
		withSrSalesView = (TextView) rootView.findViewById(R.id.with_sr_sales);
		withSrCountView = (TextView) rootView.findViewById(R.id.with_sr_count);
		withoutSrSalesView = (TextView) rootView.findViewById(R.id.without_sr_sales);
		withoutSrCountView = (TextView) rootView.findViewById(R.id.without_sr_count);

		return rootView;
	}

	@Override
	public void setupFragment() {
		List<UncollectedSale> rows = ((UncollectedSalesActivity) getActivity()).rows;
		double totalSales = 0;
		double invoicedSales = 0;
		double withSrSales = 0;
		double withoutSrSales = 0;
		int totalCount = 0;
		int invoicedCount = 0;
		int withSrCount = 0;
		int withoutSrCount = 0;

		// For example, rows of 100 (invoiced), 50 (hasSr) and 30 (neither) give group sums of 100,
		// 50 and 30, a total of 180 and a count of 3.
		for (UncollectedSale sale : rows) {
			// An invoiced row that also hasSr is counted only as invoiced.
			if (sale.isInvoiced()) {
				invoicedSales += sale.getSalesAmount();
				invoicedCount++;
			} else if (sale.hasSr()) {
				withSrSales +=  sale.getSalesAmount();
				withSrCount++;
			} else {
				withoutSrSales += sale.getSalesAmount();
				withoutSrCount++;
			}
			// Every row adds to the total, whatever its group.
			totalSales +=  sale.getSalesAmount();
			totalCount++;
		}
		// Amounts go through FormatUtil.formatNumber, while counts are written as plain integers.
		totalSalesView.setText(FormatUtil.formatNumber(Double.valueOf(totalSales)));
		totalCountView.setText(String.format("%d", totalCount));
		invoicedSalesView.setText(FormatUtil.formatNumber(Double.valueOf(invoicedSales)));
		invoicedCountView.setText(Integer.toString(invoicedCount));
		withSrSalesView.setText(FormatUtil.formatNumber(Double.valueOf(withSrSales)));
		withSrCountView.setText(Integer.toString(withSrCount));
		withoutSrSalesView.setText(FormatUtil.formatNumber(Double.valueOf(withoutSrSales)));
		withoutSrCountView.setText(Integer.toString(withoutSrCount));
	}
	
}
