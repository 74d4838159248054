/*
 * Shows the commission lines of one stylist, chosen in a spinner, as an expandable list with a
 * services group and a goods group. It reads the `summaries` and `details` maps that
 * `CommissionReviewActivity` holds, keyed by stylist id. `setupFragment` builds a new adapter from
 * them each time the stylist changes or a caller picks one through `setSelectedStylist`. The
 * underlined column headers call `sortBy` on the current adapter.
 */
package au.com.alrirex.activity.account;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.model.SaleItem;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.widget.StylistSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tapgroom.R;

public class CommissionReviewDetailFragment extends BaseFragment {

	/**
	 * Its adapter is replaced on every `setupFragment` call.
	 */
	ExpandableListView detailList;
	/**
	 * Stays null until the first `setupFragment`, so header taps before that do nothing.
	 */
	CommissionReviewExpandableListAdapter adapter;
	StylistSpinner stylistSpinner;

	/**
	 * Any view that is not a `TextView`, null included, is skipped. The header is underlined so
	 * that it reads as tappable. Each tap asks the adapter to sort both groups by that column, and
	 * the adapter flips that column's direction per tap.
	 */
	private void bindSortHeader(View view) {
		if (!(view instanceof TextView)) {
			return;
		}
		TextView heading = (TextView) view;
		heading.setPaintFlags(heading.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		heading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter == null) {
					return;
				}
				// sort by the tapped column
				if (v.getId() == R.id.header_date) {
					adapter.sortBy(CommissionReviewExpandableListAdapter.SortField.Date);
				} else if (v.getId() == R.id.header_commission) {
					adapter.sortBy(CommissionReviewExpandableListAdapter.SortField.Commission);
				} else if (v.getId() == R.id.header_rate) {
					adapter.sortBy(CommissionReviewExpandableListAdapter.SortField.Rate);
				} else if (v.getId() == R.id.header_name) {
					adapter.sortBy(CommissionReviewExpandableListAdapter.SortField.Name);
				}
			}
		});
	}

	/** set select the stylist spinner of the stylist selected.
	 */
	void setSelectedStylist(Integer stylistId) {
		// The list is rebuilt here directly, not only through the spinner's selection listener.
		stylistSpinner.selectStylistById(stylistId);
		// setup stylist transaction detail list
		setupFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// `rootView` is the field inherited from `BaseFragment`.
		rootView = inflater.inflate(R.layout.commission_review_detail, container, false);

		stylistSpinner = (StylistSpinner) rootView.findViewById(R.id.stylist_spinner);
		// Each new spinner selection rebuilds the list for that stylist.
		stylistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// setup stylist transaction detail list
				setupFragment();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		detailList = (ExpandableListView) rootView.findViewById(R.id.commission_detail_list);

		// set current tag to manage refresh
		((DateRangeActivity) getActivity()).setCurrentTarget(DateRangeActivity.RefreshTarget.DETAIL);

		// set sort header action
		bindSortHeader(rootView.findViewById(R.id.header_date));
		bindSortHeader(rootView.findViewById(R.id.header_commission));
		bindSortHeader(rootView.findViewById(R.id.header_rate));
		bindSortHeader(rootView.findViewById(R.id.header_name));

		// The headers are bound before any adapter exists, so their listeners read the `adapter`
		// field at tap time rather than capturing it.
		return rootView;
	}

	@Override
	public void setupFragment() {
		// gathered data
		Map<Integer, List<SaleItem>> summaries = ((CommissionReviewActivity) getActivity()).summaries;
		Map<Integer, List<SaleItem>> details = ((CommissionReviewActivity) getActivity()).details;
		// The maps are null until the activity has loaded data, and the previous list stays on
		// screen until then.
		if (summaries == null || details == null) {
			AppLog.logDebug("CommissionReviewDetailFragment", "gathered data map null");
			return;
		}
		// get selected stylist
		Integer stylistId = null;
		// With nothing selected, the id stays null and the maps are looked up with a null key.
		if (stylistSpinner.getSelectedItem() != null) {
			stylistId = stylistSpinner.getSelectedItem().getId();
		}
		// A stylist with no entries gets an empty list, so the adapter can still report zero
		// children.
		List<SaleItem> services = summaries.get(stylistId) == null ? new ArrayList<SaleItem>() : summaries.get(stylistId);
		List<SaleItem> goods = details.get(stylistId) == null ? new ArrayList<SaleItem>() : details.get(stylistId);
		AppLog.logDebugFormatted("CommissionReviewDetailFragment", "display detail list for stylist id : %d", stylistId);

		// set to the list adapter
		adapter = new CommissionReviewExpandableListAdapter(getActivity(), services, goods);
		// Each new adapter starts every sort direction at ascending, so a stylist change resets
		// the sort toggles.
		detailList.setAdapter(adapter);
		//expand all
		for(int i=0; i < adapter.getGroupCount(); i++)
			detailList.expandGroup(i);
	}
}
