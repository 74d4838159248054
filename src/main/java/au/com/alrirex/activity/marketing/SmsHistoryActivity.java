/*
 * Shows the SMS balance and one month's SMS ledger, in a dialog-sized window on tablets. The month
 * field is the single source of the chosen month. The arrow buttons, the date picker callback and
 * the initial load all parse its text and start a fresh background task that fills the adapter.
 * Each task shows progress before it runs and dismisses it when done; the balance is loaded once
 * on open.
 */
package au.com.alrirex.activity.marketing;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.model.SmsLedgerEntry;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.IconDrawable;
import au.com.alrirex.util.SmsApi;
import au.com.alrirex.util.widget.DatePickerUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.tapgroom.R;

public class SmsHistoryActivity extends BaseActivity implements DatePickerUtil.DateSetCallback {

	ListView historyList;
	TextView currentBalanceView;
	TextView todayLabel;
	EditText monthField;
	SmsHistoryAdapter historyAdapter;

	@Override
	protected void preCreateSetup() {
		setTitle(R.string.history);
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.sms_history);

		// set window size
		if (BaseApplication.isTablet) {
			// On tablets the window is 95% of screen height, and 75% of width on extra-large
			// screens or 85% otherwise; a 1000 px wide screen gives 750 or 850 px.
			int height = (int) (BaseApplication.screenHeight * 0.95);
			int width;
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				width = (int) (BaseApplication.screenWidth * 0.75);
			} else {
				width = (int) (BaseApplication.screenWidth * 0.85);
			}
			getWindow().setLayout(width, height);
		}

		monthField = (EditText) findViewById(R.id.month);
		currentBalanceView = (TextView) findViewById(R.id.current_balance);
		todayLabel = (TextView) findViewById(R.id.today);
		historyList = (ListView) findViewById(R.id.sms_history_list);

		todayLabel.setText(String.format(" (%s)", FormatUtil.formatDate(new Date())));
		new BalanceLoadTask().execute();

		monthField.setText(FormatUtil.formatMonthYear(new Date()));
		// The picker reports back through onDateSelected, which reloads the history for the newly
		// set month.
		DatePickerUtil.setDatePicker(monthField, this, false, true);

		ImageButton next = (ImageButton) findViewById(R.id.button_month_next);
		next.setImageDrawable(new IconDrawable("fa-caret-square-o-right", 32, getResources().getColor(R.color.cyan_500), this));
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shiftMonth(1);
			}
		});

		ImageButton back = (ImageButton) findViewById(R.id.button_month_back);
		back.setImageDrawable(new IconDrawable("fa-caret-square-o-left", 32, getResources().getColor(R.color.cyan_500), this));
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shiftMonth(-1);
			}
		});

		historyAdapter = new SmsHistoryAdapter(this);
		historyList.setAdapter(historyAdapter);

		findViewById(R.id.button_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// initial load
		loadHistory();
	}

	@Override
	public void onDateSelected() {
		loadHistory();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	private void shiftMonth(int amount) {
		// Shifts the month shown in the field and reloads. Calendar.add rolls the year, so
		// stepping forward from December gives January of the next year.
		Date d = FormatUtil.parseYearMonth(monthField.getText().toString());
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.MONTH, amount);
		monthField.setText(FormatUtil.formatMonthYear(c.getTime()));
		loadHistory();
	}

	private void loadHistory() {
		Date d = FormatUtil.parseYearMonth(monthField.getText().toString());
		// A new task is built on every load because an AsyncTask instance can run only once.
		SmsHistoryLoadTask task = new SmsHistoryLoadTask(historyAdapter);
		task.execute(d);
	}

	private class BalanceLoadTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return SmsApi.getSmsBalance();
		}

		@Override
		protected void onPostExecute(Integer param) {
			// The balance text is set only when the view exists; progress is dismissed either way.
			if (currentBalanceView != null) {
				currentBalanceView.setText(Integer.toString(param));
			}
			dismissProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	class SmsHistoryLoadTask extends AsyncTask<Date, Void, List<SmsLedgerEntry>> {

		SmsHistoryAdapter historyAdapter;

		SmsHistoryLoadTask(SmsHistoryAdapter adapter) {
			historyAdapter = adapter;
		}

		@Override
		protected List<SmsLedgerEntry> doInBackground(Date... params) {
			return SmsApi.getSmsHistory(params[0]);
		}

		@Override
		protected void onPostExecute(List<SmsLedgerEntry> result) {
			// A null result leaves the previous records in place, but the progress indicator is
			// still dismissed.
			if (historyAdapter != null && result != null) {
				historyAdapter.setRecords(result);
			}
			dismissProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

	}

}
