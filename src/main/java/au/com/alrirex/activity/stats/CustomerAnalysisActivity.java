/*
 * Ranks customers by one of eight measures picked from a menu and lists each with its rank, name
 * and value. A menu click maps the item's text to sortType, then refreshResults asks
 * SalesStatistics for the ranking and hands it, with the same type, to ResultAdapter, which
 * chooses how each value is shown. Tapping a row looks the customer up by id and opens either the
 * referral map or the customer details. On phones the menu sits in a left sliding drawer that is
 * toggled open when the screen starts.
 */
package au.com.alrirex.activity.stats;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.SalesStatistics;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.SalesSummary;
import au.com.alrirex.activity.customer.CustomerInfoActivity;
import au.com.alrirex.activity.customer.ReferralMapActivity;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.Preferences;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.tapgroom.R;

public class CustomerAnalysisActivity extends BaseActivity {

	/**
	 * Measures passed to SalesStatistics.customerRanking; the value column shows counts for the
	 * visit and referral types, days for the interval type and currency for the rest.
	 */
	public enum SortType {
		mostPaidTotal, mostPaidAverage, mostTipTotal, mostTipAverage, mostGoodsPurchase, mostVisit, 
			shortIntervalVisit, mostCustomerReferral
	}
	
	private ResultAdapter resultAdapter;
	private TextView valueLabel;
	/**
	 * Starts as mostPaidTotal to match the first menu entry, which initLayout marks as checked.
	 */
	private SortType sortType = SortType.mostPaidTotal;

	/**
	 * Needs resultAdapter and valueLabel to be set, so initLayout calls it only after both exist;
	 * the heading follows the same type split as the row values.
	 */
	private void refreshResults() {
		List<SalesSummary> results = SalesStatistics.customerRanking(sortType);
		resultAdapter.setData(results, sortType);
		if (sortType == SortType.mostVisit) {
			valueLabel.setText(getString(R.string.visit_count));
		} else if (sortType == SortType.shortIntervalVisit) {
			valueLabel.setText(getString(R.string.visit_interval));
		} else if (sortType == SortType.mostCustomerReferral) {
			valueLabel.setText(getString(R.string.count));			
		} else {
			valueLabel.setText(getString(R.string.amount));
		}
	}

	@Override
	protected void initLayout() {
		setTitle(R.string.customer_analysis);
		setContentView(R.layout.customer_analysis_main);

		// menu
		List<String> menuList = new ArrayList<>();
		menuList.add(getString(R.string.most_paid_total));
		menuList.add(getString(R.string.most_paid_average));
        // The two tip entries appear only when tips are enabled, so menu positions shift; the
        // click handler therefore matches item text, not position.
        if (Preferences.isTipEnabledFlg()) {
            menuList.add(getString(R.string.most_tip_total));
            menuList.add(getString(R.string.most_tip_average));
        }
		menuList.add(getString(R.string.most_goods_purchase));
		menuList.add(getString(R.string.most_visit));
		menuList.add(getString(R.string.short_interval_visit));
		menuList.add(getString(R.string.most_customer_referral));

        // Only phones get the drawer; the click handler closes it only when slidingMenu is set.
        if (!BaseApplication.isTablet) {
            slidingMenu = new SlidingMenu(this);
            slidingMenu.setMode(SlidingMenu.LEFT);
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
            slidingMenu.setShadowDrawable(R.drawable.shadow);
            // The drawer takes 85% of the screen width, e.g. a 1080 px screen gives a 918 px
            // drawer.
            slidingMenu.setBehindWidth((int) (BaseApplication.screenWidth * 0.85));
            slidingMenu.setFadeDegree(0.35f);
            slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
            slidingMenu.setMenu(R.layout.customer_analysis_menu);
            slidingMenu.setSelectorEnabled(true);
            // 15 density-independent pixels of right padding, e.g. 30 px at density 2.
            int right = (int) (BaseApplication.density * 15);
            slidingMenu.getMenu().setPadding(0, 0, right, 0);
            // Toggling once right after attaching opens the drawer, so the user picks a measure
            // first.
            slidingMenu.toggle();
        }

		ListView menu = findViewById(R.id.menu_list);
		menu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, 
				menuList.toArray(new String[menuList.size()])));
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Text matching works for any set of shown entries; an item that matches nothing
				// leaves sortType unchanged and the same ranking is reloaded.
				String item = (String) parent.getItemAtPosition(position);
				AppLog.logDebug("CustomerAnalysisActivity", item);
				// set sort type
				if (item.equals(getString(R.string.most_paid_total))) {
					sortType = SortType.mostPaidTotal;
				} else if (item.equals(getString(R.string.most_paid_average))) {
					sortType = SortType.mostPaidAverage;
				} else if (item.equals(getString(R.string.most_tip_total))) {
					sortType = SortType.mostTipTotal;
				} else if (item.equals(getString(R.string.most_tip_average))) {
					sortType = SortType.mostTipAverage;
				} else if (item.equals(getString(R.string.most_goods_purchase))) {
					sortType = SortType.mostGoodsPurchase;
				} else if (item.equals(getString(R.string.short_interval_visit))) {
					sortType = SortType.shortIntervalVisit;
				} else if (item.equals(getString(R.string.most_customer_referral))) {
					sortType = SortType.mostCustomerReferral;
				} else if (item.equals(getString(R.string.most_visit))) {
					sortType = SortType.mostVisit;
				}
				// close slide menu
				if (slidingMenu != null) {
					slidingMenu.toggle();
				}
				// refresh results
				refreshResults();
			}
		});
		// Marks the first entry, most paid total, matching the default sortType.
		menu.setItemChecked(0, true);

		// results 
		valueLabel = findViewById(R.id.value_label);
		ListView list = findViewById(R.id.result_list);
		resultAdapter = new ResultAdapter(this);
		list.setAdapter(resultAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's id is used as the customer id for the lookup; the found customer goes
				// to either screen under the same extra key.
				SalesSummary result = (SalesSummary)parent.getAdapter().getItem(position);
				Customer customer = CustomerDao.findCustomerById(result.getId());
                if (sortType == SortType.mostCustomerReferral) {
                    Intent intent = new Intent(CustomerAnalysisActivity.this, ReferralMapActivity.class);
                    intent.putExtra("customerEntity", customer);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(CustomerAnalysisActivity.this, CustomerInfoActivity.class);
                    intent.putExtra("customerEntity", customer);
                    startActivity(intent);
                }
			}
		});

		// Initial load with the default type, once the adapter and label exist.
		refreshResults();
	}

	/**
	 * Holds the current ranking and the type it was built for, so each row's value is formatted to
	 * match.
	 */
	static class ResultAdapter extends BaseAdapter {

		static class ViewHolder {
			TextView nameView;
			TextView valueView;
			TextView rankingView;
		}

		private List<SalesSummary> items = new ArrayList<>();
		private SortType sortType;
		private LayoutInflater inflater;
		private Context context;

		public ResultAdapter(Context context) {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
		}

		@Override
		public SalesSummary getItem(int position) {
			return items.get(position);
		}


		/**
		 * Keeps the given list reference itself and tells the list view to redraw.
		 */
		public void setData(List<SalesSummary> items, SortType type) {
			this.items = items;
			sortType = type;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is given, and caches its three text views
			// in a holder tag for reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.customer_analysis_result_record, parent, false);
				holder = new ViewHolder();
				holder.nameView = convertView.findViewById(R.id.name);
				holder.valueView = convertView.findViewById(R.id.value);
				holder.rankingView = convertView.findViewById(R.id.ranking);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			SalesSummary entity = items.get(position);
			holder.nameView.setText(entity.getName());
			// counts for visits and referrals, days for intervals, amounts otherwise
			if (sortType == SortType.mostVisit 
						|| sortType == SortType.mostCustomerReferral) {
				holder.valueView.setText(Integer.toString(entity.getCount()));
            } else if (sortType == SortType.shortIntervalVisit){
                // The interval type keeps its day count in getCount, e.g. a count of 14 shows as
                // 14 followed by the days string.
                holder.valueView.setText(String.format(Locale.getDefault(), "%d %s",
                        entity.getCount(), context.getString(R.string.days)));
			} else {
				holder.valueView.setText(FormatUtil.formatNumberWithCurrency(entity.getSales(), true));
			}
			// Rank is the 1-based list position, so the order returned by SalesStatistics is the
			// ranking.
			holder.rankingView.setText(Integer.toString(position + 1));

			return convertView;
		}
	}
}
