/*
 * Ranks service menus and goods by sales for the host activity's date range and shows them in an
 * expandable list. doInBackground spreads each booking's fee over its service menus and sums the
 * shares and counts per service menu master id. It then turns each id into a SalesRankingItem
 * using AppDataCache and LabelLookup, while the goods items come ready-made from
 * GoodsSaleMgr.reportByGoods. onPostExecute hands both lists to SalesRankingExpandableListAdapter,
 * which sorts them, and expands both groups. onCreateView hides the ranking header on phones and
 * asks the activity to refresh the DETAIL target.
 */
package au.com.alrirex.activity.stats;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.dao.GoodsSaleMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.BookingServiceMenu;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.LabelLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tapgroom.R;

// sales ranking for service menus and goods
public class SalesRankingFragment extends BaseFragment {

	/**
	 * Host activity, set in onAttach and in onCreateView. The task reads the booking results and
	 * dates from it and uses it to show and dismiss progress.
	 */
	BusinessAnalysisActivity activity;

	ExpandableListView rankingList;
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		this.activity = (BusinessAnalysisActivity)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// setup
		rootView = inflater.inflate(R.layout.analytics_2, container, false);
		
		activity = (BusinessAnalysisActivity)getActivity();
		
		// phone : need to hide ranking header
		if(! BaseApplication.isTablet) {
			// Hidden whenever BaseApplication.isTablet is false.
			rootView.findViewById(R.id.sales_ranking_header).setVisibility(View.GONE);
		}
				
		rankingList = (ExpandableListView)rootView.findViewById(R.id.rankingList);
		
		activity.refresh(DateRangeActivity.RefreshTarget.DETAIL);
		return rootView;
	}
	
	@Override
	public void setupFragment() {
		AppLog.logDebug("SalesRankingFragment", "refreshing data");
				
		// retrive data		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

			List<SalesRankingItem> rankingServiceItems;
			List<SalesRankingItem> rankingGoodsItems;
			
			@Override
			protected Void doInBackground(Void... params) {
				// Both maps are keyed by service menu master id, so menus from different bookings
				// that share a master id add into one entry.
				Map<Integer, Double> sales = new HashMap<Integer, Double>();
				Map<Integer, Integer> qty = new HashMap<Integer, Integer>();
				
				for(Booking b : activity.results) {
					double fee = (b.getFee() == null)? 0 : b.getFee();
					// Bookings with a null or zero fee, or with no menus, are skipped, so they add
					// neither sales nor quantity.
					if(fee == 0 || b.getServiceMenuList() == null || b.getServiceMenuList().size() == 0) continue;
					
					// the fee is split over the menus in proportion to their prices
					double total = 0;
					// Sums the menus' current prices, read through getServiceMenu, to form the
					// denominator for the shares below.
					for(BookingServiceMenu menu : b.getServiceMenuList()) {
						total += menu.getServiceMenu().getPrice();
					}								
					for(BookingServiceMenu menu : b.getServiceMenuList()) {
						// Each menu's share is its price / total * fee (an equal split when every
						// price is zero), added to any earlier sum for the same master id. For
						// example, a fee of 90 with menus priced 40 and 20 gives 60 and 30.
						double share = (total == 0)? fee / b.getServiceMenuList().size() : menu.getServiceMenu().getPrice() * fee / total;
						sales.put(menu.getServiceMenuMasterId(), share + ((sales.get(menu.getServiceMenuMasterId()) == null)? 0 : sales.get(menu.getServiceMenuMasterId())));
						// Quantity counts each menu occurrence, not each booking: a booking that
						// lists the same master id twice adds 2.
						qty.put(menu.getServiceMenuMasterId(), (qty.get(menu.getServiceMenuMasterId()) == null)? 1 : qty.get(menu.getServiceMenuMasterId()) + 1);						
					}
				}
	
				// sales ranking for service
				rankingServiceItems = new ArrayList<SalesRankingItem>();
				for(Map.Entry<Integer, Double> entry : sales.entrySet()) {
					SalesRankingItem item = new SalesRankingItem();
					Integer serviceMenuMasterId = entry.getKey();
					Double val = entry.getValue();
					// Requires AppDataCache to hold a menu for every master id that was summed.
					// The menu's name becomes the item's name, and the label for its gender code
					// becomes the category.
					ServiceMenu menu = AppDataCache.getItem(serviceMenuMasterId);
					// Every key in sales was also written to qty in the same loop, so the value
					// unboxed here is never null.
					item.setQuantity(qty.get(serviceMenuMasterId));
					item.setSales(val);
					item.setName(menu.getMenu());
					item.setCategory(LabelLookup.getLabelByCode(menu.getGenderCode()));
					rankingServiceItems.add(item);
				}
										
				// sales ranking for goods
				rankingGoodsItems = GoodsSaleMgr.reportByGoods(activity.getStartDate(), activity.getEndDate());
					
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				activity.showProgress();
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				// The task can finish after the fragment is detached. Nothing is drawn then, and
				// only the progress is dismissed.
				if(! isAdded()) {
					activity.dismissProgress();
					return;
				}

				// The adapter sorts both lists in place before they are shown.
				rankingList.setAdapter(new SalesRankingExpandableListAdapter(activity, rankingServiceItems, rankingGoodsItems));
				rankingList.expandGroup(0);
				rankingList.expandGroup(1);
								
				AppLog.logDebug("SalesRankingFragment", "displayData : end");
				activity.dismissProgress();
			}
			
		};
		task.execute();			
	}
	
	/**
	 * Holds one ranked row. As a non-static inner class, each instance is created with an
	 * enclosing SalesRankingFragment.
	 */
	public class SalesRankingItem {
		private double sales;
		private int quantity;
		private String name;
		private String category;
		
		public String getCategory() {
			return category;
		}
		public String getName() {
			return name;
		}
		public int getQuantity() {
			return quantity;
		}
		public double getSales() {
			return sales;
		}
		public void setCategory(String category) {
			this.category = category;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}
		public void setSales(double sales) {
			this.sales = sales;
		}
	}
	
}
