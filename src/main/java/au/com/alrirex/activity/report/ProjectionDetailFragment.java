/*
 * Builds a three-way sales projection from the bookings held by the hosting
 * SalesProjectionActivity and shows it as an expandable list. setupFragment runs an AsyncTask
 * that, off the UI thread, groups each counted booking by stylist, by weekday and by service menu
 * into ProjectionRow totals. When the task completes, it hands the three row lists to
 * DetailAdapter, which sorts them and renders the service, stylist and weekday groups, all
 * expanded. onCreateView must run first, since it binds detailList and registers this fragment as
 * the DETAIL refresh target; the host is cast to both DateRangeActivity and
 * SalesProjectionActivity, so it must be both.
 */
package au.com.alrirex.activity.report;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.BookingServiceMenu;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.dao.StylistMgr;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.tapgroom.R;

public class ProjectionDetailFragment extends BaseFragment {
	ExpandableListView detailList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.sales_projection_2, container, false);
		
        detailList = (ExpandableListView) rootView.findViewById(R.id.detail_projection_list);
        
        
		((DateRangeActivity) getActivity()).setRefreshTarget(DateRangeActivity.RefreshTarget.DETAIL);
		return rootView;
	}
	
	@Override
	public void setupFragment() {
		// Captured once; the background task iterates this same list object on another thread.
		final List<Booking> bookings = ((SalesProjectionActivity) getActivity()).sales;
		// Labels are resolved here on the calling thread, so the background work needs no resource
		// lookups.
		final String nonNamed = getString(R.string.non_named), ladies = getString(R.string.ladies), mens = getString(R.string.mens);
		new AsyncTask<Void, Void, Void>() {
			// Each map holds one row per key; a row is created the first time its key is seen and
			// then accumulated.
			Map<Integer, ProjectionRow> stylistMap, serviceMap;
			Map<Integer, ProjectionRow> dayMap;
			BaseActivity progressActivity;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressActivity = (BaseActivity) getActivity();
				progressActivity.showProgress();
			}
		
			@Override
			protected Void doInBackground(Void... params) {
				stylistMap = new HashMap<Integer, ProjectionRow> ();
				serviceMap = new HashMap<Integer, ProjectionRow> ();
				// TreeMap keeps weekday rows in Calendar.DAY_OF_WEEK order (Sunday 1 through
				// Saturday 7), so the adapter shows them unsorted; the other two maps are sorted
				// by the adapter.
				dayMap = new TreeMap<Integer, ProjectionRow> ();
				for (Booking b : bookings) {
					// Bookings carrying a fee are left out of every bucket.
					if (b.getFee() != null) {
						continue;
					}
					// skip bookings without a customer
					if (b.getCustomerId() == null) {
						continue;
					}
					
					// sproject by stylist
					Integer stylistId = b.getStylistId();
					// HashMap accepts a null key, so all bookings without a stylist share a single
					// row.
					ProjectionRow row = stylistMap.get(stylistId);
					if (row == null) {
						row = new ProjectionRow();
						if (stylistId == null) {
							// non named
							row.setLabel(nonNamed);
							// MAX_VALUE puts the unnamed row last, after unassigned stylists at
							// 99999999 and assigned ones at their view order.
							row.setSortOrder(Integer.MAX_VALUE);
						} else {
							row.setLabel(b.getStylist().getName());
							// unassigned stylist sorts after assigned ones
							row.setSortOrder(b.isStylistUnassigned() ? 99999999 : StylistMgr.findById(stylistId).getViewOrder());
						}
						stylistMap.put(stylistId, row);
					}
					// Counts bookings, not service lines; the service bucket below counts lines.
					row.setCount(row.getCount() + 1);
					
					// project by day of week
					Calendar c = Calendar.getInstance();
					c.setTime( b.getStartDateTime());
					int dayKey = c.get( Calendar.DAY_OF_WEEK);
					row = dayMap.get(dayKey);
					if (row == null) {
						row = new ProjectionRow();
						// The label comes from the first booking seen on that weekday, formatted
						// in the default locale.
						row.setLabel(new SimpleDateFormat("EEE").format(b.getStartDateTime()));
						dayMap.put(dayKey, row);
					}
					row.setCount(row.getCount() + 1);
					
					// project by service menu
					for (BookingServiceMenu bs : b.getServiceMenuList()) {
						// Keyed by master id, so lines of the same master service share one row;
						// its label uses the name on the first such line.
						row = serviceMap.get(bs.getServiceMenuMasterId());
						if (row == null) {
							row = new ProjectionRow();
							ServiceMenu mstr = AppDataCache.getItem(bs.getServiceMenuMasterId());
							StringBuffer text = new StringBuffer(bs.getServiceMenuName());
							// Gender code 11 appends the ladies label and 12 the mens label; any
							// other code appends none.
							if ("11".equals(mstr.getGenderCode()))
								text.append(String.format(" [%s]", ladies));
							else if ("12".equals(mstr.getGenderCode()))
								text.append(String.format(" [%s]", mens));
							if (!CommonUtil.isEmpty(mstr.getCategory().getCategoryName()))
								text.append(String.format(" [%s]", mstr.getCategory().getCategoryName()));
							row.setLabel(text.toString());
							row.setSortOrder(bs.getServiceMenu().getViewOrder());
							serviceMap.put(bs.getServiceMenuMasterId(), row);
						}
						row.setCount(row.getCount() + 1);
						// Each line's price goes into three rows. Example: a booking with lines
						// priced 30 and 50 adds 80 and a count of 1 to its stylist and weekday
						// rows, and 30 and 50, each with a count of 1, to the two service rows.
						double price = bs.getServiceMenu().getPrice();
						row.setProjection( row.getProjection() + price);
						// add proejction to stylist bucket
						row = stylistMap.get(stylistId);
						row.setProjection(row.getProjection() + price);
						// add prejction to day of week bucket
						row = dayMap.get(dayKey);
						row.setProjection(row.getProjection() + price);
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// If the fragment was detached while the task ran, the views can no longer be
				// used, but the progress shown on the activity is still dismissed.
				if (!isAdded()) {
					progressActivity.dismissProgress();
					return;
				}
				
				// Copies of the map values are passed so the adapter can sort them in place.
				DetailAdapter adapter = new DetailAdapter(getActivity(),
						new ArrayList<> (stylistMap.values()),
						new ArrayList<> (serviceMap.values()),
						new ArrayList<> (dayMap.values()));

				detailList.setAdapter(adapter);
				// There are always three groups, and each starts expanded.
				for (int i = 0; i < adapter.getGroupCount(); i++)
					detailList.expandGroup(i);
				
				((BaseActivity) getActivity()).dismissProgress();
			}
			
		}.execute();
	}
	
	/**
	 * Exposes three fixed groups in order: service menus (0), stylists (1) and weekdays (2).
	 * Positions outside 0 to 2 yield null or 0.
	 */
	class DetailAdapter extends BaseExpandableListAdapter {
		List<ProjectionRow> stylistRows, serviceRows, dayRows;
		String[] groupTitles;
		LayoutInflater inflater;
		Context context;

		DetailAdapter (Context context, List<ProjectionRow> stylistRows, List<ProjectionRow> serviceRows, List<ProjectionRow> dayRows) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
			this.stylistRows = stylistRows;
			this.serviceRows = serviceRows;
			this.dayRows = dayRows;
			// Sorts in place, ascending by sort order; Integer.compareTo avoids the overflow a
			// subtraction could hit with MAX_VALUE. The sort is stable, so ties keep HashMap
			// iteration order.
			Collections.sort(stylistRows, new Comparator<ProjectionRow> () {
				public int compare(ProjectionRow s1, ProjectionRow  s2) {
					return Integer.valueOf(s1.getSortOrder()).compareTo(s2.getSortOrder());
				}
			});

			Collections.sort(serviceRows, new Comparator<ProjectionRow> () {
				public int compare(ProjectionRow s1, ProjectionRow  s2) {
					return Integer.valueOf(s1.getSortOrder()).compareTo(s2.getSortOrder());
				}
			});

			// The array index must match the group numbers used by getChild, getChildView and
			// getChildrenCount.
			groupTitles = new String[] {
					context.getString(R.string.service_menu),
					context.getString(R.string.stylist),
					context.getString(R.string.day_of_week),
			};
		}
		
		public Object getChild(int groupPosition, int childPosition) {
			if (groupPosition == 0)
				return serviceRows.get(childPosition);
			else if (groupPosition == 1)
				return stylistRows.get( childPosition);
			else if (groupPosition == 2)
				return dayRows.get(childPosition);
			return null;
		}
	
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are sort orders and can repeat, for example two unassigned stylists both at
			// 99999999; hasStableIds returns false, so the list does not rely on them.
			if (groupPosition == 0)
				return (long) serviceRows.get(childPosition).getSortOrder();
			else if (groupPosition == 1)
				return (long) stylistRows.get(childPosition).getSortOrder();
			// others does not matter
			return 0;
		}
	
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled view is refilled below; all three fields are set every time, so no
				// stale text remains.
				convertView = inflater.inflate(R.layout.sales_projection_basic_list_record, parent, false);
			}
			
			ProjectionRow row = null;
			if (groupPosition == 0)
				row = serviceRows.get(childPosition);
			else if (groupPosition == 1)
				row = stylistRows.get(childPosition);
			else if (groupPosition == 2)
				row = dayRows.get(childPosition);
			else
				return null;
			
			((TextView) convertView.findViewById(R.id.label)).setText(row.getLabel());
			((TextView) convertView.findViewById(R.id.projection)).setText(CommonUtil.formatNumber(row.getProjection()));
			((TextView) convertView.findViewById(R.id.count)).setText(String.format("%d", row.getCount()));
			
			return convertView;
		}
	
		public int getChildrenCount(int groupPosition) {
			if (groupPosition == 0)
				return serviceRows.size();
			else if (groupPosition == 1)
				return stylistRows.size();
			else if (groupPosition == 2)
				return dayRows.size();
			return 0;
		}
	
		public Object getGroup(int groupPosition) {
			return groupTitles[groupPosition];
		}
	
		public int getGroupCount() {
			return groupTitles.length;
		}
	
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
	
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
			    LayoutInflater vi = LayoutInflater.from(context);
			    v = vi.inflate(R.layout.listview_section_header, null);
			}
			TextView text = (TextView) v.findViewById(R.id.section_name);
			// 32 density-independent pixels of left padding, converted to pixels with the app's
			// screen density.
			text.setPadding((int)(BaseApplication.density*32), 0, 0, 0);
			text.setText(groupTitles[groupPosition]);
			return v;
		}
	
		public boolean hasStableIds() {
			return false;
		}
	
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false; 
		}
		
	}
}
