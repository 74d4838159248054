/*
 * Lists the summary task's rows, one per payment method, where each row is a single-entry map from
 * method name to total; getView shows the name and the formatted total.
 */
package au.com.alrirex.activity.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.alrirex.util.CommonUtil;

import java.util.List;
import java.util.Map;

import net.tapgroom.R;

public class PaymentTypeSummaryAdapter extends BaseAdapter {

	List<Map<String, Double>> rows;
	LayoutInflater inflater;

	PaymentTypeSummaryAdapter(Context context, List<Map<String, Double>> rows) {
		this.rows = rows;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		View row = inflater.inflate(R.layout.payment_review_summary_list_record, null);

		// Each map holds one entry, so its first key is the method name, used both as the label
		// and as the lookup key for the total.
		String paymentType = ((Map.Entry<String,Double>)rows.get(position).entrySet().iterator().next()).getKey();
		TextView paymentTypeView = (TextView) row.findViewById(R.id.payment_type);
		paymentTypeView.setText(paymentType);
		TextView totalView = (TextView) row.findViewById(R.id.total);
		totalView.setText(CommonUtil.formatNumber(rows.get(position).get(paymentType)));
		return row;
	}

}
