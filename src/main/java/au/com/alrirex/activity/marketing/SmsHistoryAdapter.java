/*
 * Shows SMS ledger entries in an Android list, one row per entry with date, credit, sent count,
 * balance and memo. The owner swaps in a whole list through setRecords, which tells the list to
 * redraw, and getView then fills each row, reusing a recycled view when one is passed in.
 */
package au.com.alrirex.activity.marketing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.alrirex.model.SmsLedgerEntry;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

public class SmsHistoryAdapter extends BaseAdapter {

	/**
	 * Starts empty so getCount returns zero before setRecords is first called.
	 */
	private List<SmsLedgerEntry> records = new ArrayList<SmsLedgerEntry>();
	private LayoutInflater inflater;
	private Context context;

	public SmsHistoryAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context=context;
	}

	public void setRecords(List<SmsLedgerEntry> newRecords) {
		records = newRecords;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sms_history_list_record, null);
		}
		TextView dateTime = (TextView) convertView.findViewById(R.id.date_time);
		TextView credit = (TextView) convertView.findViewById(R.id.credit);
		TextView sent = (TextView) convertView.findViewById(R.id.sent);
		TextView balance = (TextView) convertView.findViewById(R.id.balance);
		TextView memo = (TextView) convertView.findViewById(R.id.memo);

		SmsLedgerEntry record = records.get(position);
		// Only a first row without a timestamp gets the opening-balance label; a null timestamp in
		// any other row goes to the formatter.
		if(position==0 && record.getDateTime()==null){ // opening balance
			dateTime.setText(context.getText(R.string.opening_balance));
		} else {
			dateTime.setText(FormatUtil.formatDateTimeShort(record.getDateTime()));
		}
		// Zero amounts show blank instead of "0", while the balance is always shown, even at zero.
		credit.setText(record.getCredit() == 0 ? null : Integer.toString(record.getCredit()));
		sent.setText(record.getDebit() == 0 ? null : Integer.toString(record.getDebit()));
		balance.setText(Integer.toString(record.getBalance()));
		memo.setText(record.getMemoText());
		
        // A dated credit with an empty memo is labelled as a purchase, replacing the memo set
        // above; for example, credit 50 with no memo shows the purchase text.
        if (record.getDateTime() != null && record.getCredit() > 0 && FormatUtil.isEmpty(record.getMemoText())) {
            memo.setText(context.getString(R.string.purchase));
        }
		return convertView;
	}
}
