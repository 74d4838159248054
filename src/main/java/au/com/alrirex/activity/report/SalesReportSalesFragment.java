/*
 * Shows the sales report as totals and tables. onCreateView binds the text and list views and
 * hides sections for Tap POS, when tips are disabled or when kennels are not used. It then asks
 * the DateRangeActivity for a summary refresh. setupFragment reads totals and row lists from
 * SalesReportActivity, attaches an adapter to each list and sizes it with fitListHeight, so all
 * rows show without scrolling inside the list. captureContent returns a bitmap of the scroll
 * content view.
 */
package au.com.alrirex.activity.report;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.activity.DateRangeActivity.RefreshTarget;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.ImageUtil;
import au.com.alrirex.util.Preferences;

import net.tapgroom.R;

public class SalesReportSalesFragment extends BaseFragment {

	private static final String TAG = "SalesReportSalesFragment";

	TextView totalSaleText;
	TextView taxText;
	TextView voucherRedeemText;
	TextView serviceSaleText;
	TextView goodsSaleText;
	TextView voucherSaleText;
	TextView tipText;

	TextView totalInvoiceText;
	TextView serviceInvoiceText;
	TextView goodsInvoiceText;
	TextView voucherInvoiceText;

	ListView stylistList;
	ListView paymentTypeList;
	ListView serviceList;
	ListView goodsList;
	ListView tipList;
	ListView customerTypeList;
	ListView genderList;
	ListView kennelList;

	Bitmap captureContent() {
		return ImageUtil.captureViewBitmap(rootView.findViewById(R.id.scroll_content_view));
	}

	/**
	 * Sets a list's height to hold every row at once and styles its divider and border. A list
	 * with no adapter is left alone, so call this after setAdapter.
	 */
	void fitListHeight(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		if(adapter == null) {
			return;
		}
		
		boolean hasDetail = false;
		// Must match the layout test in SalesItemGroupAdapter.getView, which shows three lines per
		// row when there is more than one payment type; if they differ, rows are cut off or leave
		// a gap.
		if((lv.getAdapter() instanceof SalesItemGroupAdapter) && AppDataCache.getPaymentTypes().size() > 1) {
			hasDetail = true;
		}

		// apply border and color to divider
		lv.setDivider(new ColorDrawable(getResources().getColor(R.color.cyan_500)));
		// The divider is density pixels thick, truncated to an int: a density of 2.75 gives 2.
		lv.setDividerHeight((int)BaseApplication.density);
		lv.setBackgroundResource(R.drawable.report_table_border);

		ViewGroup.LayoutParams lp = lv.getLayoutParams();
		int cnt = adapter.getCount();
		// Height is rows times record height, plus one divider between each pair. With recHeight
		// 48, 4 detailed rows and a divider of 2 that is 48 × 4 × 3 + 2 × 3 = 582, and an empty
		// list gives 0.
		int recHeight = getResources().getDimensionPixelSize(R.dimen.sales_report_detail_item_record_height);
		// a detailed record has three rows
		lp.height = recHeight * cnt * (hasDetail ? 3 : 1) + lv.getDividerHeight() * Math.max(cnt - 1, 0);
		// Setting the params back and requesting layout makes the new height take effect.
		lv.setLayoutParams(lp);
		lv.requestLayout();
	}
	/**************************************
	 * Life cycle overrides
	 **************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logDebug(TAG, "load onCreateView");
		// The view fields below are read by setupFragment, so it must run only after this method.
		rootView = inflater.inflate(R.layout.sales_report_sales, container, false);
		
		totalSaleText = (TextView) rootView.findViewById(R.id.total_sale);
		taxText = (TextView) rootView.findViewById(R.id.tax);
		voucherRedeemText = (TextView) rootView.findViewById(R.id.voucher_redeem);
		serviceSaleText = (TextView) rootView.findViewById(R.id.service_sale);
		goodsSaleText = (TextView) rootView.findViewById(R.id.goods_sale);
		voucherSaleText = (TextView) rootView.findViewById(R.id.voucher_sale);
		tipText = (TextView) rootView.findViewById(R.id.tip);
		
		totalInvoiceText = (TextView) rootView.findViewById(R.id.total_invoice);
		serviceInvoiceText = (TextView) rootView.findViewById(R.id.service_invoice);
		goodsInvoiceText = (TextView) rootView.findViewById(R.id.goods_invoice);
		voucherInvoiceText = (TextView) rootView.findViewById(R.id.voucher_invoice);

		stylistList = (ListView) rootView.findViewById(R.id.stylist_list);
		kennelList = (ListView) rootView.findViewById(R.id.kennel_list);
		paymentTypeList = (ListView) rootView.findViewById(R.id.payment_type_list);
		serviceList = (ListView) rootView.findViewById(R.id.service_list);
		goodsList = (ListView) rootView.findViewById(R.id.goods_list);
		tipList = (ListView) rootView.findViewById(R.id.tip_list);
		genderList = (ListView) rootView.findViewById(R.id.gender_list);
		customerTypeList = (ListView) rootView.findViewById(R.id.customer_type_list);
		
		// update head info
		((DateRangeActivity)getActivity()).refresh(RefreshTarget.SUMMARY);

		if(AppFlavor.isTapPos()) {
			// hide unused fields
			rootView.findViewById(R.id.gender_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.customer_type_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.service_sale_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.service_invoice_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.service_detail_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.stylist_detail_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.tip_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.tip_detail_layout).setVisibility(View.GONE);
		}

		// Tip sections hide both under Tap POS and when the tip preference is off; either
		// condition alone is enough.
		if (!Preferences.isTipEnabledFlg()) {
			// hide tip layout when tip is disabled in preference
			rootView.findViewById(R.id.tip_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.tip_detail_layout).setVisibility(View.GONE);
		}

		if (!Preferences.isUseKennelFlg()) {
			rootView.findViewById(R.id.kennel_layout).setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void setupFragment() {
		// get data
		SalesReportActivity activity = (SalesReportActivity)getActivity();
		// Returns without changes when the fragment is not attached to an activity.
		if(activity == null) {
			return;
		}

		// update total sale
		serviceSaleText.setText(FormatUtil.formatNumber(activity.itemTotal));
		tipText.setText(FormatUtil.formatNumber(activity.netTotal));
		goodsSaleText.setText(FormatUtil.formatNumber(activity.discountTotal));
		voucherSaleText.setText(FormatUtil.formatNumber(activity.tipAdjustmentTotal));
		voucherRedeemText.setText(FormatUtil.formatNumber(activity.totalPaid));
		taxText.setText(FormatUtil.formatNumber(activity.tipTotal));
		totalSaleText.setText(FormatUtil.formatNumber(activity.grossTotal));

		// update invoiced sale
		rootView.findViewById(R.id.invoice_layout).setVisibility(activity.sessionTotal > 0.0 ? View.VISIBLE : View.GONE);
		// These values are set even when sessionTotal is zero and the invoice section above is
		// hidden.
		totalInvoiceText.setText(FormatUtil.formatNumber(activity.sessionTotal));
		serviceInvoiceText.setText(FormatUtil.formatNumber(activity.itemSubtotal));
		goodsInvoiceText.setText(FormatUtil.formatNumber(activity.discountAfterTotal));
		voucherInvoiceText.setText(FormatUtil.formatNumber(activity.adjustmentSubtotal));

		// customer type, gender
		genderList.setAdapter(new SalesItemAdapter(getActivity(), activity.genderRows));
		// Each adapter sorts the activity's own list in place, so those lists stay in descending
		// sale order for any later reader such as the pie charts.
		fitListHeight(genderList);
		customerTypeList.setAdapter(new SalesItemAdapter(getActivity(), activity.customerTypeRows));
		fitListHeight(customerTypeList);
		
		// update stylist info
		paymentTypeList.setAdapter(new SalesItemAdapter(getActivity(), activity.categoryRows));
		fitListHeight(paymentTypeList);
		// Stylist rows are request, free and total arrays, so they need the group adapter and, in
		// fitListHeight, the detail height test.
		stylistList.setAdapter(new SalesItemGroupAdapter(getActivity(), activity.stylistRows));
		fitListHeight(stylistList);
		tipList.setAdapter(new SalesItemAdapter(getActivity(), activity.stylistTotals));
		fitListHeight(tipList);
		serviceList.setAdapter(new SalesItemAdapter(getActivity(), activity.productRows));
		fitListHeight(serviceList);
		goodsList.setAdapter(new SalesItemAdapter(getActivity(), activity.paymentMethodRows));
		fitListHeight(goodsList);
		kennelList.setAdapter(new SalesItemAdapter(getActivity(), activity.specialRows));
		fitListHeight(kennelList);
	}
	
}
