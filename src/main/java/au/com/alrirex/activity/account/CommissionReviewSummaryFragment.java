/*
 * Totals commission per stylist from the activity's `summaries` map (services) and `details` map
 * (goods). It fills the service, goods and grand total fields and a stylist list. Tapping a
 * stylist row opens the detail tab for that stylist. The expense link opens
 * `ExpenseManagementActivity` and passes it the grand total text and a plain-text breakdown. That
 * breakdown is built in `setupFragment`, which has to run first for it to exist.
 */
package au.com.alrirex.activity.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.activity.admin.masterdata.GoodsMasterActivity;
import au.com.alrirex.activity.admin.masterdata.StylistCommissionActivity;
import au.com.alrirex.model.SaleItem;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tapgroom.R;

public class CommissionReviewSummaryFragment extends BaseFragment{

	TextView serviceTotal;
	TextView goodsTotal;
	TextView grandTotal;
	ListView stylistList;
	/**
	 * Holds the date range plus one line per stylist, and stays null until `setupFragment` has
	 * run.
	 */
	String summaryText;

	/**
	 * The first line is the activity's date range. Then each stylist whose service plus goods
	 * commission is above zero gets a "name : amount" line. A stylist at 0, or with a negative
	 * sum, is left out.
	 */
	private void buildSummaryText(List<StylistTotal> stylistTotals){
		StringBuilder builder = new StringBuilder();
		DateRangeActivity activity = (DateRangeActivity)getActivity();
		builder.append(FormatUtil.formatDate(activity.getStartDate()));
		builder.append(" - ");
		builder.append(FormatUtil.formatDate(activity.getEndDate()));
		builder.append("\n");
		for (StylistTotal stylistTotal : stylistTotals){
			if  (stylistTotal.goodsCommission + stylistTotal.serviceCommission > 0){
				builder.append(stylistTotal.stylistName);
				builder.append(" : ");
				builder.append(FormatUtil.formatNumber(stylistTotal.goodsCommission + stylistTotal.serviceCommission));
				builder.append("\n");
			}
		}
		summaryText = builder.toString();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		rootView = inflater.inflate(R.layout.commission_review_summary, container, false);

		serviceTotal = (TextView) rootView.findViewById(R.id.service_total);
		goodsTotal = (TextView) rootView.findViewById(R.id.goods_total);
		grandTotal = (TextView) rootView.findViewById(R.id.total);

	    // Tapping the service section opens the stylist commission settings, and tapping the goods
	    // section opens the goods master.
	    rootView.findViewById(R.id.service_commission).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), StylistCommissionActivity.class);
				startActivity(intent);
			}
		});

		rootView.findViewById(R.id.goods_commission).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GoodsMasterActivity.class);
				startActivity(intent);
			}
		});

		stylistList = (ListView) rootView.findViewById(R.id.stylist_commision_list);

		stylistList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				AppLog.logDebugFormatted("CommissionReviewSummaryFragment", "item select at %d ", pos);
				// The stylist id comes from the row's `StylistTotal`, the same id the detail tab
				// uses to look up its lists.
				Integer stylistId = ((StylistTotal)parent.getAdapter().getItem(pos)).stylistId;
				((CommissionReviewActivity) getActivity()).showDetailTab(stylistId);
			}
		});
		// set current tag to manage refresh
	    ((DateRangeActivity)getActivity()).setCurrentTarget(DateRangeActivity.RefreshTarget.SUMMARY);

	    // link to expense
	    rootView.findViewById(R.id.expense_link).setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// The grand total is passed as its displayed text and the breakdown as
	    		// `summaryText`, along with a flag telling the expense screen it came from here.
	    		Intent intent = new Intent();
	    		intent.setClass(getActivity(), ExpenseManagementActivity.class);
	    		intent.putExtra("fromCommission", true);
	    		// pass as object
	    		AppLog.logDebugFormatted("CommissionReviewSummaryFragment","passing total : %s", grandTotal.getText().toString());
	    		intent.putExtra("commissionVal", grandTotal.getText());
	    		intent.putExtra("commissionExp", summaryText);
	    		startActivity(intent);
	    	}
	    });

		return rootView;
	}

	@Override
	public void setupFragment(){
		//gathered data
		Map<Integer, List<SaleItem>> summaries = ((CommissionReviewActivity)getActivity()).summaries;
		Map<Integer, List<SaleItem>> details = ((CommissionReviewActivity)getActivity()).details;
		// to list
		List<StylistTotal> stylistTotals = new ArrayList<StylistTotal>();
		// Accumulated from the per-stylist sums after each stylist's loop.
		double totalServiceCommission = 0;
		// Each service key gets its own row, even an empty list, which leaves that row's id and
		// name null.
		for(Integer stylistId: summaries.keySet()){
			List<SaleItem> items = summaries.get(stylistId);
			StylistTotal stylistTotal = new StylistTotal();
			stylistTotals.add(stylistTotal);
			for (SaleItem summary : items){
				// Id and name come from the first item rather than from the map key.
				if (stylistTotal.stylistId == null){ // init
					stylistTotal.stylistId = summary.getStylistId();
					stylistTotal.stylistName = summary.getStylistName();
				}
				// A missing commission amount counts as 0.
				stylistTotal.serviceCommission += summary.getCommissionAmount() == null ? 0 : summary.getCommissionAmount();
			}
			totalServiceCommission += stylistTotal.serviceCommission;
		}
		double totalGoodsCommission = 0;
		// Goods are merged into the row whose id equals the map key, and a new row is made when
		// none matches. For example, key 7 in both maps gives one row carrying both sums, while
		// key 9 only in `details` gets a row with 0 service commission.
		for(Integer stylistId: details.keySet()){
			List<SaleItem> items = details.get(stylistId);
			// find stylist total object ( search, or create if not found)
			StylistTotal stylistTotal = null;
			for (StylistTotal total: stylistTotals){
				// The loop does not stop at a match, so the last matching row is used.
				if (stylistId == null ? total.stylistId == null : stylistId.equals(total.stylistId)){
					stylistTotal = total;
				}
			}
			if (stylistTotal == null){
				stylistTotal = new StylistTotal();
				stylistTotals.add(stylistTotal);
			}
			for (SaleItem item: items){
				if (stylistTotal.stylistId == null){ // init
					stylistTotal.stylistId = item.getStylistId();
					stylistTotal.stylistName = item.getStylistName();
				}
				stylistTotal.goodsCommission += item.getCommissionAmount() == null ? 0 : item.getCommissionAmount();
			}
			// This adds the row's goods sum only, never its service sum.
			totalGoodsCommission += stylistTotal.goodsCommission;
		}
		AppLog.logDebugFormatted("CommissionReviewSummaryFragment", "totalServiceCommission %b %f", (FormatUtil.formatNumber(totalServiceCommission) == null) ,totalServiceCommission );
		// setup text view
		serviceTotal.setText(FormatUtil.formatNumber(totalServiceCommission));
		goodsTotal.setText(FormatUtil.formatNumber(totalGoodsCommission));
		grandTotal.setText(FormatUtil.formatNumber(totalServiceCommission + totalGoodsCommission));
		// set stylist commission record to list view
		StylistSummaryAdapter adapter = new StylistSummaryAdapter(stylistTotals);
	    stylistList.setAdapter(adapter);

	    // The text is rebuilt on every setup, so the expense link always carries the latest
	    // figures.
	    buildSummaryText(stylistTotals);
	}

	/** stylist summary total object
	 */
	class StylistTotal{
		/**
		 * This is null until an item supplies it.
		 */
		Integer stylistId;
		String stylistName;
		double serviceCommission;
		double goodsCommission;
	}

	/** list adapter for the stylist totals
	 **/
	class StylistSummaryAdapter extends BaseAdapter{
		/**
		 * These are the merged rows from `setupFragment`.
		 */
		List<StylistTotal> entries;
		LayoutInflater inflater;
		StylistSummaryAdapter(List<StylistTotal> entries){
			this.entries = entries;
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the stylist id as the row id.
			return entries.get(position).stylistId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused, and every text field is overwritten below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.commission_review_summary_list_record, parent, false);
			}

			StylistTotal entry = entries.get(position);

			((TextView)convertView.findViewById(R.id.name)).setText(entry.stylistName);
			((TextView)convertView.findViewById(R.id.service)).setText(FormatUtil.formatNumber(entry.serviceCommission));
			((TextView)convertView.findViewById(R.id.goods)).setText(FormatUtil.formatNumber(entry.goodsCommission));
			((TextView)convertView.findViewById(R.id.total)).setText(FormatUtil.formatNumber(entry.serviceCommission + entry.goodsCommission));
			return convertView;
		}
	}
}
