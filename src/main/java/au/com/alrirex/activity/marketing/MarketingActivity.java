/*
 * Builds a targeted-mail screen where a search panel offers nine customer queries; on phones the
 * panel is a sliding menu. The chosen query fills a checkable list, and the email and SMS buttons
 * act on the checked rows. Each search button goes through onClick, which replaces the shared
 * customers list and hands it to the adapter. The adapter's checked ids are later read back as
 * positions into that same list, so sendEmail and sendSms rely on a search having run first. Email
 * first passes a network check and AccountPermissionHelper before reaching sendEmail.
 */
package au.com.alrirex.activity.marketing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.customer.CustomerInfoActivity;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.MarketingMgr;
import au.com.alrirex.model.Customer;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.DateFormatter;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.IconDrawable;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.widget.DatePickerUtil;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.tapgroom.R;

public class MarketingActivity extends BaseActivity implements OnClickListener {

	/**
	 * Holds the result of the last search and stays null until a search button is pressed; list
	 * row positions index into it.
	 */
	List<Customer> customers = null;
	MarketingListAdapter customerAdapter;
	ListView resultList;
	TextView resultLabel;
	LinearLayout buttonLayout;

	/**
	 * From and to fields for the date-range searches; the digit in each name matches the number of
	 * the search button that reads them.
	 */
	EditText fromDate2, toDate2; //latest visit
	EditText fromDate5, toDate5; // sale
	EditText fromDate6, toDate6; // new customer
	Spinner monthSpinner;

	CheckBox selectAllCheckBox;
	Button emailButton, smsButton;

	@Override
	protected void preCreateSetup() {
		setTitle(R.string.targeted_direct_mail);
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.marketing);

		// sliding menu for mobile
		if (!BaseApplication.isTablet) {
			slidingMenu = new SlidingMenu(this);
			slidingMenu.setMode(SlidingMenu.LEFT);
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
			slidingMenu.setShadowDrawable(R.drawable.shadow);
			// The menu takes 85% of the screen width, so a 1000 px wide screen gives 850 px.
			slidingMenu.setBehindWidth((int) (BaseApplication.screenWidth * 0.85));
			slidingMenu.setFadeDegree(0.35f);
			slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
			slidingMenu.setMenu(R.layout.marketing_search);
			slidingMenu.setSelectorEnabled(true);
			slidingMenu.getMenu().setPadding(
					(int) (BaseApplication.density * 15),
					(int) (BaseApplication.density * 15),
					(int) (BaseApplication.density * 25),
					(int) (BaseApplication.density * 15));
			slidingMenu.toggle();
			slidingMenu.setBackgroundColor(getResources().getColor(R.color.cyan_100));
        }

		buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
		resultList = (ListView) findViewById(R.id.ResultListView);

		emailButton = (Button) findViewById(R.id.button_email);
		IconDrawable.setIcon(emailButton, "fa-envelope-o");
		smsButton = (Button) findViewById(R.id.button_sms);
		IconDrawable.setIcon(smsButton, "fa-mobile");
		resultLabel = (TextView) findViewById(R.id.result_1_label);
        selectAllCheckBox = (CheckBox) findViewById(R.id.all_checkbox);

		customerAdapter = new MarketingListAdapter(this);
		resultList.setAdapter(customerAdapter);

		// 2. latest visit default date range
		((EditText) findViewById(R.id.y2)).setText(FormatUtil.formatDate(new Date()));
		// Each range ends today and starts one month earlier (six months for sales), with
		// Calendar.add keeping the day of month where that month has it.
		Calendar cal = new GregorianCalendar();
		cal.add(Calendar.MONTH, -1);
		((EditText) findViewById(R.id.x2)).setText(FormatUtil.formatDate(cal.getTime()));

		// 5. sale default date range
		((EditText) findViewById(R.id.y5)).setText(FormatUtil.formatDate(new Date()));
		cal = new GregorianCalendar();
		cal.add(Calendar.MONTH, -6);
		((EditText) findViewById(R.id.x5)).setText(FormatUtil.formatDate(cal.getTime()));

		// 6. new customer default date range
		((EditText) findViewById(R.id.y6)).setText(FormatUtil.formatDate(new Date()));
		cal = new GregorianCalendar();
		cal.add(Calendar.MONTH, -1);
		((EditText) findViewById(R.id.x6)).setText(FormatUtil.formatDate(cal.getTime()));

		// 7. birth month
		monthSpinner = (Spinner) findViewById(R.id.x7);
		// Reuses the calendar from the range above: it is set to January of its year, then stepped
		// one month at a time to give twelve localized month names, January first. A day such as
		// the 31st is clamped by add, so the names still come out in order.
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		String[] months = new String[12];
		DateFormatter sdf = new DateFormatter("MMMM", new Locale(Preferences.getLanguageCode()));
		for (int i = 0; i < 12; i++) {
			months[i] = sdf.format(cal.getTime());
			cal.add(Calendar.MONTH, 1);
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, months);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		monthSpinner.setAdapter(dataAdapter);
		Calendar now = new GregorianCalendar();
		// Spinner positions are zero-based months, the same as Calendar.MONTH, so the current
		// month is preselected.
		monthSpinner.setSelection(now.get(Calendar.MONTH));

		// button handling
		findViewById(R.id.button_marketing1).setOnClickListener(this);
		findViewById(R.id.button_marketing2).setOnClickListener(this);
		findViewById(R.id.button_marketing3).setOnClickListener(this);
		findViewById(R.id.button_marketing4).setOnClickListener(this);
		findViewById(R.id.button_marketing5).setOnClickListener(this);
		findViewById(R.id.button_marketing6).setOnClickListener(this);
		findViewById(R.id.button_marketing7).setOnClickListener(this);
		findViewById(R.id.button_marketing8).setOnClickListener(this);
		findViewById(R.id.button_marketing9).setOnClickListener(this);
		// datepicker
		fromDate2 = (EditText) findViewById(R.id.x2);
		toDate2 = (EditText) findViewById(R.id.y2);
		DatePickerUtil.setDatePicker(fromDate2);
		DatePickerUtil.setDatePicker(toDate2);
		fromDate5 = (EditText) findViewById(R.id.x5);
		toDate5 = (EditText) findViewById(R.id.y5);
		DatePickerUtil.setDatePicker(fromDate5);
		DatePickerUtil.setDatePicker(toDate5);
		fromDate6 = (EditText) findViewById(R.id.x6);
		toDate6 = (EditText) findViewById(R.id.y6);
		DatePickerUtil.setDatePicker(fromDate6);
		DatePickerUtil.setDatePicker(toDate6);

		// onClickListener
		resultList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reloads the customer by id, takes the first match, and passes that record to the
				// detail screen under "customerEntity" instead of the list row.
				Intent intent = new Intent(MarketingActivity.this, CustomerInfoActivity.class);
				Customer sample = new Customer();
				sample.setId(customers.get(position).getId());
				Customer entity = CustomerDao.searchCustomers(sample).get(0);
				intent.putExtra("customerEntity", (Serializable) entity);
				startActivity(intent);
			}
		});

		// select all button
		selectAllCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (MarketingActivity.this.customerAdapter == null) {
                    return;
                }
                // Checking selects every row in the adapter; unchecking clears the whole
                // selection, not just the rows this box checked.
                if (isChecked) {
                    customerAdapter.checkAll();
                } else {
                    customerAdapter.clearSelection();
                }
            }
        });

		// email
		emailButton.setOnClickListener(this.emailClickListener);
		smsButton.setOnClickListener(this.smsClickListener);
	}

	OnClickListener emailClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Email needs an active, connected network. Only then does the permission step run,
            // and it calls sendEmail when the permission is already held or later granted.
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                AppLog.logDebug(logTag, "State : " + activeNetwork.getState().toString() + " Type Name : "+ activeNetwork.getTypeName());
                AccountPermissionHelper.requestAccounts(MarketingActivity.this);
            }
            else {
                AppLog.logDebug(logTag,"NO active network detected.");
                showErrorRes(R.string.msg_no_network_connection_found);
            }
        }
    };

    OnClickListener smsClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            MarketingActivity.this.sendSms();
        }
    };

	void sendEmail() {
		// The checked ids are used as positions in customers.
		List<Integer> checkIdArray = customerAdapter.getCheckedIds();
		String emailId;

		// No selection
        if (checkIdArray.size() == 0) {
            showError(getString(R.string.msg_common_select, getString(R.string.customer)));
            return;
        }
		// All the selected customers should have email assigned.
        List<String> all = new LinkedList<String>();
        for (int index : checkIdArray) {
            emailId = customers.get(index).getEmail();
            AppLog.logDebugFormatted(logTag, "mail check : %d %s %d", index, emailId,resultList.getCheckedItemCount());
            if (FormatUtil.isValidEmail(emailId)) {
                all.add(emailId);
            }
        }
        // All or nothing: if any checked customer lacks a valid address, nothing is sent. For
        // example, three checked rows with two valid addresses give 2 against 3 and the
        // msg_no_email error.
        if (all.size() != checkIdArray.size()) {
            showErrorRes(R.string.msg_no_email);
            return;
        }
        // The first Google account on the device, if there is one, goes in the To field while
        // customers go in BCC.
        Account[] myAccounts = AccountManager.get(this).getAccountsByType("com.google");
        Intent email = new Intent(Intent.ACTION_SEND);
        if (myAccounts.length > 0 && myAccounts[0] != null) {
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{myAccounts[0].name});
        }
        email.setType("text/plain");
        String[] array = all.toArray(new String[0]);
        email.putExtra(Intent.EXTRA_BCC, array);
        startActivity(email);
	}

	void sendSms() {
		List<String> numberList = new ArrayList<String>();
		List<Integer> checkIdArray = customerAdapter.getCheckedIds();
		if (checkIdArray.size() == 0) {
			showError(getString(R.string.msg_common_select, getString(R.string.customer)));
			return;
		}

		for (int index : checkIdArray) {
			// Same rule as email: each checked customer needs a non-empty stripped phone number,
			// otherwise the whole send stops with msg_no_phone.
			String number = FormatUtil.stripPhone(customers.get(index).getPhoneNumber());
			if (!FormatUtil.isEmpty(number)) {
				numberList.add(number);
			}
		}
		if (numberList.size() != checkIdArray.size()) {
			showErrorRes(R.string.msg_no_phone);
			return;
		}

		// Numbers are joined with semicolons, so two customers give "a;b", and are handed to
		// SystemUtil.sendSms with an empty body.
		String no = FormatUtil.joinList(numberList, ";");
		SystemUtil.sendSms(this, no, "");
	}

	void showPermissionDenied() {
        Toast.makeText(this, getString(R.string.msg_need_permission_to_operate), Toast.LENGTH_SHORT).show();
    }

	@Override
	public void onClick(View v) {
		AppLog.logDebug(logTag, "id : " + v.getId());
		// Each button runs one query and sets the label of the result column; the search inputs
		// are read from the panel at click time.
		if (v.getId() == R.id.button_marketing1) {
			customers = MarketingMgr.listLapsed(Integer.parseInt(((EditText) findViewById(R.id.x1)).getText().toString()), Integer
				.parseInt(((EditText) findViewById(R.id.y1)).getText().toString()));
			resultLabel.setText(R.string.last_visit);
		} else if (v.getId() == R.id.button_marketing2) {
			customers = MarketingMgr.listByLatestVisit(FormatUtil.parseLocalDate(fromDate2.getText().toString()), FormatUtil
				.parseLocalDate(toDate2.getText().toString()));
			resultLabel.setText(R.string.last_visit);
		} else if (v.getId() == R.id.button_marketing3) {
			customers = MarketingMgr.listNewCustomers(Integer.parseInt(((EditText) findViewById(R.id.x3)).getText().toString()));
			resultLabel.setText(R.string.last_visit);
		} else if (v.getId() == R.id.button_marketing4) {
			customers = MarketingMgr.listByVisitCount();
			resultLabel.setText(R.string.visit_count);
		} else if (v.getId() == R.id.button_marketing5) {
			customers = MarketingMgr.listByPaymentDate(FormatUtil.parseLocalDate(fromDate5.getText().toString()), FormatUtil
				.parseLocalDate(toDate5.getText().toString()));
			resultLabel.setText(R.string.sale);
		} else if (v.getId() == R.id.button_marketing6) {
			customers = MarketingMgr.listByStartDate(FormatUtil.parseLocalDate(fromDate6.getText().toString()), FormatUtil
				.parseLocalDate(toDate6.getText().toString()));
			resultLabel.setText(R.string.last_visit);
		} else if (v.getId() == R.id.button_marketing7) {
			// The spinner position is zero-based while the query takes 1 to 12, so January at
			// position 0 becomes 1.
			customers = MarketingMgr.listByBirthMonth(monthSpinner.getSelectedItemPosition() + 1);
			resultLabel.setText(R.string.birthday);
		} else if (v.getId() == R.id.button_marketing8) {
			customers = MarketingMgr.listByName();
			resultLabel.setText(R.string.last_visit);
		} else if (v.getId() == R.id.button_marketing9) {
			customers = MarketingMgr.listReferrals();
			resultLabel.setText(R.string.referral);
		}
		// Moves the highlight: any menu_list child whose plain-colour background equals the
		// highlight colour is reset to white, then the clicked button's parent takes that colour,
		// so only the current search stays marked.
		LinearLayout l = (LinearLayout) findViewById(R.id.menu_list);
		int checkColor = getResources().getColor(R.color.orange_a50);
		for (int i = 0; i < l.getChildCount(); i++) {
			View c = l.getChildAt(i);
			Drawable d = c.getBackground();
			if (d instanceof ColorDrawable) {
				ColorDrawable cd = (ColorDrawable) d;
				if (cd.getColor() == checkColor) {
					c.setBackgroundColor(getResources().getColor(R.color.white));
				}
			}
		}
		((LinearLayout) v.getParent()).setBackgroundColor(checkColor);

		AppLog.logDebug(logTag, "marketing search result size: " + customers.size());
		// The adapter receives the clicked button id along with the rows, and an empty result
		// still replaces the list before the toast appears.
		customerAdapter.setItems(customers, v.getId());
		if (customers.size() <= 0) {
			Toast.makeText(this, R.string.msg_no_customer_found, Toast.LENGTH_SHORT).show();
		}

		// sliding menu exists only on mobile
		if (slidingMenu != null) {
			slidingMenu.toggle();
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Forwards every result to the helper, which acts only on its own request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AccountPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }
}
