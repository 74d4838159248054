/*
 * Draws six pie charts of the sales report in WebViews that each load a local flot page. onResume
 * resets a load counter and sets up all six views; each finished page raises the counter. When the
 * counter reaches webViewCount, the fragment asks the DateRangeActivity for a detail refresh.
 * showPieCharts runs from setupFragment and on each chart-type toggle. It turns the row lists held
 * by SalesReportActivity into JSON and passes it to the page's showPieChart script function, so
 * the charts can draw only after their page has loaded.
 */
package au.com.alrirex.activity.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.activity.DateRangeActivity.RefreshTarget;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.ImageUtil;
import au.com.alrirex.util.SystemUtil;

import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesReportInfoFragment extends BaseFragment {

	private static final String TAG = "SalesReportInfoFragment";
	
	private WebView stylistWebView, serviceWebView, goodsWebView, genderWebView, paymentTypeWebView, customerTypeWebView;
	private MaterialButtonToggleGroup pieChartTypeGroup;

	/**
	 * Must equal the number of setupWebView calls in onResume, or the detail refresh fires early
	 * or never.
	 */
	private int webViewCount = 6;
	private int loadedCount = 0;
	
	// show data on charts
	private void showPieCharts() {

		SalesReportActivity activity = (SalesReportActivity)getActivity();
		if(activity == null) {
			AppLog.logDebug(TAG, "activity is null");
			return;
		}
		
		// The count button selects charting by count; any other checked button charts sale
		// amounts.
		boolean chartByCount = pieChartTypeGroup.getCheckedButtonId() == R.id.count ? true : false;

		// stylist chart
		AppLog.logDebugFormatted(TAG, "showing stylistSaleItemList cound :%d", activity.stylistRows.size());
		List<SalesItem> saleItemList = new ArrayList<SalesItem>();
		// Stylist rows are request, free and total arrays; only the total at index 2 is charted.
		for(SalesItem[] si : activity.stylistRows) {
			saleItemList.add(si[2]);
		}
		loadPieChart(stylistWebView, saleItemList, chartByCount);

		// service chart
		AppLog.logDebugFormatted(TAG, "showing serviceSalesItemList cound :%d", activity.productRows.size());
		loadPieChart(serviceWebView, activity.productRows, chartByCount);

		// goods chart
		AppLog.logDebugFormatted(TAG, "showing goodsSalesItemList cound :%d", activity.paymentMethodRows.size());
		loadPieChart(goodsWebView, activity.paymentMethodRows, chartByCount);
		
		// gender count chart
		AppLog.logDebugFormatted(TAG, "showing genderCountItemList cound :%d", activity.genderRows.size());
		loadPieChart(genderWebView, activity.genderRows, chartByCount);
		
		// customer type count chart
		AppLog.logDebugFormatted(TAG, "showing customerTypeItemList cound :%d", activity.customerTypeRows.size());
		loadPieChart(customerTypeWebView, activity.customerTypeRows, chartByCount);

		// payment type
		AppLog.logDebugFormatted(TAG, "showing paymentTypeSalesItemList cound :%d", activity.categoryRows.size());
		loadPieChart(paymentTypeWebView, activity.categoryRows, chartByCount);
		
	}
	
	// load SalesItemList and jsonify
	private void loadPieChart(WebView wv, List<SalesItem> itemList, boolean showHtml) {
		String jsStr = null;
		// A null or empty list sends the same empty-string call as a JSON failure does.
		if(itemList != null && itemList.size() > 0) {
			try {
				JSONArray ja = new JSONArray();
				for(SalesItem si : itemList) {
					JSONObject jo = new JSONObject();
					String name = si.getName();
					// Labels are cut to 12 characters on tablets and 8 on phones; a 15-character
					// name such as "Grooming Deluxe" becomes "Grooming" on a phone.
					int maxLength = BaseApplication.isTablet ? 12 : 8;
					if(name != null && name.length() > maxLength) {
						name = name.substring(0, maxLength);
					}
					jo.accumulate("label", name);
					// showHtml is the chart-by-count flag from showPieCharts: true charts counts,
					// false charts sale totals.
					if(showHtml) {
						jo.accumulate("data", si.getCount());
					} else {
						jo.accumulate("data", si.getSale());
					}
					 
					ja.put(jo);
				}
				AppLog.logDebugFormatted(TAG, "showing saleArray : %s", ja.toString());
				// The JSON array text is embedded directly as the argument of a javascript: URL
				// run in the already loaded page.
				jsStr = String.format("javascript:showPieChart(%s)", ja.toString()) ;
			} catch (JSONException e) {
				e.printStackTrace();
				jsStr = "javascript:showPieChart('')";
			}
		} else {
			jsStr = "javascript:showPieChart('')";
		}
		wv.loadUrl(jsStr);
	}
	
	// setup WebView
	private void setupWebView(WebView wv) {
		wv.setBackgroundColor(getResources().getColor(R.color.webview_background));
		WebSettings ws = wv.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDefaultTextEncodingName("utf-8");
		// The page load is asynchronous; the client set just below receives onPageFinished when it
		// completes.
		wv.loadUrl("file:///android_asset/web/flot.html");
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Counts finished pages across all six views; the URL is not checked, so any
				// finished load adds one.
				loadedCount += 1;
				AppLog.logDebugFormatted(TAG, "onPageFinish : %s count %d  loaded %d", url, webViewCount, loadedCount);
				if(loadedCount == webViewCount) {
					((DateRangeActivity)getActivity()).refresh(RefreshTarget.DETAIL);
				}
			}
			
		});
		SystemUtil.applyWebViewWorkaround(wv);
		
		// set size of chart
		ViewGroup.LayoutParams lp = wv.getLayoutParams();
		// Tap POS keeps one chart per row with a 0.75 ratio even on tablets; for example
		// screenWidth 1600 and weight 0.55 give 1600 × 0.55 / 1 × 0.75 = 660.
		int divider = AppFlavor.isTapPos() ? 1 : BaseApplication.isTablet ? 2 : 1;
		// decrease charts size when it is Tap POS. 
		double ratio = AppFlavor.isTapPos() ? 0.75 : BaseApplication.isTablet ? 0.9 : 0.8;
		if(BaseApplication.isTablet) {
			// On tablets the width follows the share of screen width given to the info layout by
			// its LinearLayout weight, with 0.55 when that layout is not found.
			LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.sales_report_info_layout);
			float weight = (ll != null) ? ((LinearLayout.LayoutParams)ll.getLayoutParams()).weight : 0.55f; 
			// Example: screenWidth 1600, weight 0.55, divider 2 and ratio 0.9 give 1600 × 0.55 /
			// 2 × 0.9 = 396.
			lp.width = (int)(BaseApplication.screenWidth * weight / divider * ratio);
			AppLog.logDebugFormatted(TAG, "layout weight %f w: %d", weight, lp.width);
		} else {
			// Example: screenWidth 720 on a phone gives 720 × 0.8 = 576.
			lp.width = (int)(BaseApplication.screenWidth / divider * ratio);
		}
		// Height copies width, making each chart square.
		lp.height = lp.width;
	}
		
	// get Bitmap of current screen
	Bitmap captureContent() {
		return ImageUtil.captureViewBitmap(rootView.findViewById(R.id.scroll_content_view));
	}
	
	/**************************************
	 * Life cycle overrides
	 **************************************/

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logDebug(TAG, "load onCreateView");
		rootView = inflater.inflate(R.layout.sales_report_info, container, false);
		
		AppLog.logDebugFormatted(TAG, "webView count : %d", webViewCount);
		
		// Hiding these sections only changes visibility; their WebViews are still set up in
		// onResume and counted toward webViewCount.
		if(AppFlavor.isTapPos()) {
			// hide for Tap POS
			rootView.findViewById(R.id.gender_graph_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.stylist_graph_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.service_graph_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.customer_type_count_graph_layout).setVisibility(View.GONE);
		}
		
		stylistWebView = (WebView)rootView.findViewById(R.id.stylist_sale_wv);
		serviceWebView = (WebView)rootView.findViewById(R.id.service_sale_wv);
		goodsWebView = (WebView)rootView.findViewById(R.id.goods_sale_wv);
		genderWebView = (WebView) rootView.findViewById(R.id.gender_count_wv);
		paymentTypeWebView = (WebView) rootView.findViewById(R.id.payment_type_sale_wv);
		customerTypeWebView = (WebView) rootView.findViewById(R.id.customer_type_count_wv);
		
		pieChartTypeGroup = rootView.findViewById(R.id.pie_chart_type_segment);
		pieChartTypeGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
			@Override
			public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
				// The listener also fires for the button being unchecked; redrawing only on the
				// checked one draws once per switch.
				if(isChecked) {
					showPieCharts();
				}
			}
		});
		View refresButton = rootView.findViewById(R.id.button_refresh);
		refresButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((DateRangeActivity)getActivity()).refresh(RefreshTarget.DETAIL);
			}
		});
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		AppLog.logDebug(TAG, "onDestroy : check onPageFinish timing");
		// All six WebViews are released here, matching the six set up in onResume.
		stylistWebView.destroy();
		serviceWebView.destroy();
		goodsWebView.destroy();
		genderWebView.destroy();
		paymentTypeWebView.destroy();
		customerTypeWebView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reset before reloading so the count starts from zero on every resume. Without it, a
		// later resume would pass webViewCount and never trigger the refresh.
		loadedCount = 0;
		setupWebView(stylistWebView);
		setupWebView(serviceWebView);
		setupWebView(goodsWebView);
		setupWebView(genderWebView);
		setupWebView(paymentTypeWebView);
		setupWebView(customerTypeWebView);

	}
	
	@Override
	public void setupFragment() {
		// Redraws the charts from the activity's current rows in the mode chosen in the toggle
		// group.
		showPieCharts();
	}

}
