/*
 * Groups bookings into three expandable sections, future bookings, completed services and
 * incomplete bookings, in that fixed order, with titles in a parallel array. Each child row shows
 * the visit date, the stylist, one icon per distinct service menu, a photo marker, pet names in
 * the TapGroom flavor, and the fee. Child rows are recycled through a ViewHolder stored as the
 * view's tag, so every field is set again on each bind.
 */
package au.com.alrirex.activity.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.BookingServiceMenu;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.CommonUtil;
import au.com.alrirex.util.PetUtil;
import au.com.alrirex.util.widget.ServiceMenuIconView;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

public class ServiceRecordListAdapter extends BaseExpandableListAdapter {

	/**
	 * 32 density-independent pixels in screen pixels; for example, density 2.0 gives 64. Used for
	 * the photo marker and the service icons.
	 */
	private int iconSize = (int)(32 * BaseApplication.density);
	
	/**
	 * Index 0 future, 1 complete, 2 incomplete, matching groupTitles.
	 */
	private List<List<Booking>> groups;
	private LayoutInflater inflater;
	private String[] groupTitles;
	private Context context;

	// constructor
	public ServiceRecordListAdapter(Context context, List<Booking> futureList, List<Booking> completeList, List<Booking> incompleteList) {
		inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		// set up group
		groups = new ArrayList<List<Booking>>();
		groups.add(futureList);
		groups.add(completeList);
		groups.add(incompleteList);
		groupTitles = new String[] { context.getString(R.string.future_booking), context.getString(R.string.complete_service),
				context.getString(R.string.incomplete_booking) };
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// An empty group yields null instead of a list index error.
		if (groups.get(groupPosition).size() == 0) {
			return null;
		} else {
			return groups.get(groupPosition).get(childPosition);
		}
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		Booking b = (Booking) getChild(groupPosition, childPosition);
		// A null child maps to id 0.
		return (b == null) ? 0 : (int) b.getId();
	}

	private static class ViewHolder {
		TextView dateView;
		TextView stylistView;
		LinearLayout servicesLayout;
		ImageView photoView;
		TextView petView;
		TextView feeView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		AppLog.logDebug("ServiceRecordExpandableListAdapter", "getView");
		View view = convertView;
		ViewHolder holder;
		// Only a newly inflated row looks up its views; a recycled row takes the holder from its
		// tag.
		if (view == null) {
			view = inflater.inflate(R.layout.service_record_list, null);

			// setup view holder
			holder = new ViewHolder();
			holder.dateView = (TextView) view.findViewById(R.id.visit_date);
			holder.stylistView = (TextView) view.findViewById(R.id.stylist_name);
			holder.servicesLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutServices);
			holder.photoView = (ImageView) view.findViewById(R.id.photo_exist);
			holder.photoView.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
			holder.petView = (TextView) view.findViewById(R.id.pet);
			holder.feeView = (TextView) view.findViewById(R.id.fee);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// populate value
		final Booking b = (Booking) getChild(groupPosition, childPosition);
		holder.dateView.setText(CommonUtil.formatDateTime(b.getStartDateTime()));
		holder.stylistView.setText(b.getStylist().getName());
		// A recycled row still holds the previous booking's icons, so they are cleared first.
		holder.servicesLayout.removeAllViews();
		// Tracks master ids already drawn, so two booking menus with master id 7 produce a single
		// icon.
		List<Integer> smmIds = new ArrayList<>();
		for (BookingServiceMenu bsm : b.getServiceMenuList()) {
			if (! smmIds.contains(bsm.getServiceMenuMasterId())) {
				ServiceMenu sm = AppDataCache.getItem(bsm.getServiceMenuMasterId());
				ServiceMenuIconView smiv = new ServiceMenuIconView(context, sm);
				smiv.setIconSize(iconSize);
				smiv.applyRightMargin();
				holder.servicesLayout.addView(smiv);
				smmIds.add(bsm.getServiceMenuMasterId());
			}
		}

		// if photo exists show it (invisible is for empty)
		AppLog.logDebug("ServiceRecordExpandableListAdapter",
			"position " + childPosition + " Photo1/2/3 " + b.getPhoto1() + " " + b.getPhoto2() + " " + b.getPhoto3());
		if (CommonUtil.isEmpty(b.getPhoto1()) && CommonUtil.isEmpty(b.getPhoto2()) && CommonUtil.isEmpty(b.getPhoto3())) {
			// INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not
			// a photo exists.
			holder.photoView.setVisibility(View.INVISIBLE);
			AppLog.logDebug("ServiceRecordExpandableListAdapter", "photo not found" + b.getId());
        } else {
			holder.photoView.setVisibility(View.VISIBLE);            
		}	
		// show pet name (TapGroom only)
		if (AppFlavor.isTapGroom()) {
			holder.petView.setVisibility(View.VISIBLE);
			String petName = PetUtil.joinNames(PetUtil.findPetsByBooking(b));
			// empty -> "not available"
			if (CommonUtil.isEmpty(petName)) {
				petName = context.getString(R.string.not_available);
			}
			holder.petView.setText(petName);
		} else {
			// Hidden completely outside TapGroom, so the row has no empty pet line.
			holder.petView.setVisibility(View.GONE);
		}
		// set fee
		if (b.getFee() != null) {
			holder.feeView.setText(CommonUtil.formatNumberWithCurrency(b.getFee(), true));
			// The color is reset from the date text because a recycled row may still carry the
			// light gray of a booking without a fee.
			holder.feeView.setTextColor(holder.dateView.getCurrentTextColor());
		} else {
			holder.feeView.setText(R.string.not_available);
			holder.feeView.setTextColor(context.getResources().getColor(R.color.light_gray));
		}
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupTitles[groupPosition];
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Headers are recycled too, so padding and title are set on every call.
			view = inflater.inflate(R.layout.listview_section_header, null);
		}
		TextView sectionView = (TextView) view.findViewById(R.id.section_name);
		// Indents the title by 32 dp, the same size as iconSize.
		sectionView.setPadding((int)(32 * BaseApplication.density), 0, 0, 0);
		sectionView.setText((String) getGroup(groupPosition));
		return view;
	}

	@Override
	public int getGroupCount() {
		// Always 3, one per list given to the constructor.
		return groupTitles.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		// False tells the list view that child ids may change as the lists change.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
