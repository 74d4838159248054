/*
 * Shows a customer's purchased goods as list rows. The constructor keeps the given SaleItem2 list,
 * getCount sizes the list from it, and getView builds each row from the item at that position.
 */
package au.com.alrirex.activity.customer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.alrirex.model.SaleItem2;
import au.com.alrirex.util.FormatUtil;

import java.util.List;

import net.tapgroom.R;

public class PurchasedGoodsAdapter extends BaseAdapter{

	// field
	private LayoutInflater inflater;
	private List<SaleItem2> items; 

	// constructor
	public PurchasedGoodsAdapter(Context context , List<SaleItem2> items){
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the list shows nothing instead of failing on size().
		if(items == null) return 0;
		else return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on each call; name, quantity and the formatted sale date all
		// come from the item at this position.
		View view = inflater.inflate(R.layout.customer_purchased_goods_list_record, null);
		TextView nameView = (TextView)view.findViewById(R.id.name);
		TextView quantityView = (TextView)view.findViewById(R.id.quantity);
		TextView dateView = (TextView)view.findViewById(R.id.date);
		nameView.setText(items.get(position).getGoods().getName());
		quantityView.setText(items.get(position).getQuantity().toString());
		dateView.setText(FormatUtil.formatDate(items.get(position).getSaleDate()));
		return view;
	}

}
