/*
 * Lists the purchased goods of the customer held by the hosting CustomerInfoActivity. onCreateView
 * inflates the layout and caches the activity and ListView. onResume, which runs after it, loads
 * the sale items and installs a new PurchasedGoodsAdapter, so the list reloads each time the
 * fragment returns to the foreground.
 */
package au.com.alrirex.activity.customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.dao.GoodsSaleMgr;
import au.com.alrirex.model.SaleItem2;
import au.com.alrirex.util.AppLog;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

public class PurchasedGoodsFragment extends BaseFragment{

	// activity
	CustomerInfoActivity activity;

	// components
	ListView purchasedGoodsList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logDebug("PurchasedGoodsFragment","onCreateView");
		rootView = inflater.inflate(R.layout.customer_purchased_goods_fragment, container, false);
		// The cast requires the fragment to be hosted by a CustomerInfoActivity, whose customer
		// field onResume reads.
		activity = (CustomerInfoActivity)getActivity();
		purchasedGoodsList = (ListView)rootView.findViewById(R.id.purchasedGoodsList);
		return rootView;
	}

	@Override
	public void onResume(){
		super.onResume();
		List<SaleItem2> items;
		// Without a customer an empty list is shown rather than querying by id.
		if(activity.customer == null) items = new ArrayList<SaleItem2>();
		else{
			// load purchased goods
			items = GoodsSaleMgr.listByCustomerId(activity.customer.getId()); 
		}
		AppLog.logDebug("PurchasedGoodsFragment","purchasedGoodsList.size : " + items.size());
		purchasedGoodsList.setAdapter(new PurchasedGoodsAdapter(activity, items));
	}
}
