/*
 * Shows a searchable, sortable list of customers and routes a chosen customer back to a booking,
 * on to scheduling for an online booking, or to the customer's detail screen. Customers load on a
 * background thread into a list adapter, and every later filter and sort is applied inside that
 * adapter. Tablets get one edit field per search target, while phones get one field plus a spinner
 * that picks the target. Each keystroke clears the other fields and filters by the field or target
 * in use. A bulk mode lets checked customers be deleted or deactivated after a confirmation.
 */
package au.com.alrirex.activity.customer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.schedule.ScheduleActivity;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.OnlineBooking;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.IconDrawable;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.gcm.OnlineBookingGcmListenerService;
import au.com.alrirex.util.widget.BirthdayPicker;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import au.com.alrirex.util.widget.MaterialIconButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tapgroom.R;

public class CustomerSearchActivity extends BaseActivity {

    /**
     * Set from the launching intent in preCreateSetup; the two flags choose what a list tap does
     * and which buttons appear.
     */
    boolean fromBooking = false;
    boolean fromOnlineBooking = false;
    /**
     * Read only when fromOnlineBooking is true, and then supplies the name and phone used to
     * prefill the search.
     */
    private OnlineBooking onlineBooking;

    //Controls
    MaterialIconButton newCustomerButton;
    ListView customerList;
    CustomerListAdapter adapter;
    ProgressDialog progressDialog3;
    AppCompatSpinner searchTargetSpinner;
    EditText searchText; // for phone single search field
    List<Customer> searchResults;
    // search fields for tablet
    EditText nameField;
    EditText birthdayField;
    EditText phoneField;
    EditText customerIdField;
    EditText aliasNameField;
    EditText memoField;
    EditText petInfoField;

    /**
     * Every field that carries a SearchTextWatcher: the seven tablet fields, or just searchText on
     * a phone. The clear button and the watcher both walk this array.
     */
    private EditText[] searchFields;
    ImageButton bulkDeleteButton;

    /**
     * Spinner labels in display order. Positions are found by label with indexOf, because the
     * pet/breed entry exists only for the TapGroom flavor and shifts the id entry from index 5 to
     * 6.
     */
    static List<String> searchTargets; // for single search field

    String petBreedLabel;

    @Override
    protected void preCreateSetup() {
        super.preCreateSetup();
        // determine caller and mode from intent
        Intent intent = getIntent();
        // Both flags default to false, so a plain launch opens the customer detail screen when a
        // row is tapped.
        fromBooking = intent.getBooleanExtra("fromBookingFlg", false);
        fromOnlineBooking = intent.getBooleanExtra("fromOnlineBooking", false);
        if(fromOnlineBooking) {
            AppLog.logDebug(logTag, "from online booking");
            onlineBooking = (OnlineBooking) getIntent().getSerializableExtra("onlineBooking");
            // The pending count is reset once the screen opens with an online booking.
            OnlineBookingGcmListenerService.resetPendingCount();
        }
        setTitle(R.string.customer_search);
    }


    @Override
    protected void initLayout() {
        setContentView(R.layout.customer_search);

        progressDialog3 = new ProgressDialog(this);
        progressDialog3.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        petBreedLabel = getString(R.string.pet) + " / " + getString(R.string.breed);

        // search target  --------
        // initialize search controls for tablet
        if(BaseApplication.isTablet) {
            // search target field
            birthdayField = (EditText) findViewById(R.id.birthday);
            nameField = (EditText) findViewById(R.id.name);
            phoneField = (EditText) findViewById(R.id.phone);
            customerIdField = (EditText) findViewById(R.id.customer_id);
            aliasNameField = (EditText) findViewById(R.id.alias_name);
            memoField = (EditText) findViewById(R.id.memo);
            petInfoField = (EditText) findViewById(R.id.pet_info);

            searchFields = new EditText[]{nameField, phoneField, birthdayField, aliasNameField, memoField, petInfoField, customerIdField};
            findViewById(R.id.pet_info_layout).setVisibility(AppFlavor.isTapGroom() ? View.VISIBLE : View.GONE);// pet_info_layout for tapgroom only

            new BirthdayPicker().attachTo(birthdayField);

            // While handling an online booking, focusing an empty name or phone field fills it
            // with the booking's value. A field that already has text is left alone.
            if(fromOnlineBooking) {
                nameField.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        AppLog.logDebugFormatted(logTag, "focus change %b", hasFocus);
                        if(hasFocus && FormatUtil.isEmpty(nameField)) {
                            nameField.setText(onlineBooking.getName());
                        }
                    }});
                phoneField.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus && FormatUtil.isEmpty(phoneField)) {
                            phoneField.setText(onlineBooking.getPhone());
                        }
                    }});
            }
        } else {
            // initialize search text and spinner for mobile
            searchTargets = new ArrayList<>();
            searchTargets.add(getString(R.string.name));
            searchTargets.add(getString(R.string.alias_name));
            searchTargets.add(getString(R.string.phone));
            searchTargets.add(getString(R.string.birthday));
            searchTargets.add(getString(R.string.memo));
            if(AppFlavor.isTapGroom()) {
                searchTargets.add(petBreedLabel);
            }
            searchTargets.add(getString(R.string.id));

            searchTargetSpinner = (AppCompatSpinner) findViewById(R.id.search_target);

            searchText = (EditText) findViewById(R.id.search_text);
            searchFields = new EditText[]{searchText};

            ArrayAdapter<String> searchTargetAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, searchTargets);
            searchTargetSpinner.setAdapter(searchTargetAdapter);
            // Restores the last target the user picked; SearchTargetListener saves it only after a
            // real touch.
            searchTargetSpinner.setSelection(Preferences.getCustomerSearchTarget());
            SearchTargetListener targetListener = new SearchTargetListener();
            searchTargetSpinner.setOnTouchListener(targetListener);
            searchTargetSpinner.setOnItemSelectedListener(targetListener);
        }

        // show deactivated ones --
        ((CompoundButton) findViewById(R.id.checkbox_show_deactivated)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The adapter decides whether deactivated customers are listed; no reload happens
                // here.
                adapter.setShowAll(isChecked);
            }
        });

        // text change listener setup for *all* edit field
        for(EditText field : searchFields) {
            // Each watcher remembers its own field, so it can tell which one changed and clear the
            // rest.
            field.addTextChangedListener(new SearchTextWatcher(field));
        }

        findViewById(R.id.header_pet).setVisibility( AppFlavor.isTapGroom() ? View.VISIBLE : View.GONE);

        // clear button ----
        Button clearButton = (Button) findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for(EditText field : searchFields) {
                    // Cleared silently so each emptied field does not filter the list again before
                    // the single reload below.
                    setTextSilently(field, "");
                }
                refreshList(); // reset search
            }
        });

        // new button --
        newCustomerButton = (MaterialIconButton) findViewById(R.id.button_new_customer);
        newCustomerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerSearchActivity.this, CustomerInfoActivity.class);
                // The launching extras, such as the online booking, are passed on to the
                // new-customer screen.
                Bundle extras = getIntent().getExtras();
                if(extras != null)    intent.putExtras(extras);
                // No result is awaited for an online booking, so returning from the new-customer
                // screen does not reload this list.
                if(fromOnlineBooking) {
                    startActivity(intent);
                } else {
                    startActivityForResult(intent, 1);
                }
            }
        });

        // cancel button for booking
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        if(fromBooking) {
            cancelButton.setVisibility(View.VISIBLE);
            // When picking for a booking, only cancel is offered and creating a customer from here
            // is hidden.
            newCustomerButton.setVisibility(View.GONE);
        }
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // initialize customer list
        customerList = (ListView) findViewById(R.id.customer_search_list);
        adapter = new CustomerListAdapter(this);
        customerList.setAdapter(adapter);
        if(fromOnlineBooking) {
            String name = onlineBooking.getName();
            if(BaseApplication.isTablet) {
                // Filled silently so the watcher does not filter early. The filter runs after
                // loading, inside searchCustomers.
                setTextSilently(nameField, name);
                AppLog.logDebugFormatted(logTag, "setting name for online booking cust search %s %s"
                        , onlineBooking.getName(), nameField.getText());
            } else {
                // Position 0 is the name label, matching the name filter that SearchResultUpdater
                // applies to the query.
                searchTargetSpinner.setSelection(0);
                setTextSilently(searchText, name);
                AppLog.logDebugFormatted(logTag, "setting name for online booking cust search %s %s"
                        , onlineBooking.getName(), searchText.getText());
            }
            searchCustomers(name);
        } else {
            refreshList();
        }

        // list item click
        customerList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                AppLog.logDebug(logTag, ((Customer)(parent.getAdapter().getItem(position))).getId().toString());
                // The progress dialog is dismissed by dismissProgress2 from onPause or refresh,
                // once the next screen takes over.
                progressDialog3.show();
                if(fromBooking) {
                    // The tapped customer goes back to the booking caller in the result intent
                    // under "customerEntity", and this screen closes.
                    setResult(RESULT_CANCELED,
                              new Intent().putExtra("customerEntity", (Customer)(parent.getAdapter().getItem(position))));
                    finish();
                } else if(fromOnlineBooking) {
                    Intent intent = new Intent(CustomerSearchActivity.this, ScheduleActivity.class);
                    intent.putExtra("customerEntity", (Customer)(parent.getAdapter().getItem(position)));
                    intent.putExtra("fromOnlineBooking", true);
                    intent.putExtra("onlineBooking", onlineBooking);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(CustomerSearchActivity.this, CustomerInfoActivity.class);
                    intent.putExtra("customerEntity", (Customer)(parent.getAdapter().getItem(position)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Request code 2 is checked in onActivityResult, so the list reloads only when
                    // the detail screen reports a deletion.
                    startActivityForResult(intent, 2);
                }
            }
        });

        bulkDeleteButton = (ImageButton) findViewById(R.id.bulk_delete);
        bulkDeleteButton.setImageDrawable( new IconDrawable("fa-trash-o", 24, Color.GRAY, this) );

        final Button selectButton = (Button) findViewById(R.id.select_unselect);

        bulkDeleteButton.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View v) {
               LinearLayout buttonbar = (LinearLayout) findViewById(R.id.bulk_delete_layout);
               // Each tap toggles the delete bar, and the adapter's delete mode is set to match
               // the bar's new visibility.
               buttonbar.setVisibility( buttonbar.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE );
               CustomerListAdapter adapter = (CustomerListAdapter)customerList.getAdapter();
               if(adapter != null) {
                   adapter.setDeleteEnabled(buttonbar.getVisibility()==View.VISIBLE);
               }
               if(!BaseApplication.isTablet) {
                   // On phones the add-customer row and the delete bar are never visible together.
                   findViewById(R.id.add_customer_layout).setVisibility( buttonbar.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
               }
           }
        });
        selectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.logDebug(logTag, "select unselect");
                CustomerListAdapter adapter = (CustomerListAdapter)customerList.getAdapter();
                // The button's own label holds the toggle state. "Select all" checks every row and
                // switches the label to "clear", and the next tap reverses both.
                if(getString(R.string.select_all).equals(selectButton.getText())) {
                    selectButton.setText(getString(R.string.clear));
                    if(adapter != null) {
                        adapter.checkAll();
                    }
                } else {
                    selectButton.setText(getString(R.string.select_all));
                    if(adapter != null) {
                        adapter.clearChecked();
                    }
                }
            }
        });
        findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteOrDeactivateSelected(true);
            }
        });
        findViewById(R.id.inactivate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteOrDeactivateSelected(false);
            }
        });

        setupSortHeader(findViewById(R.id.header_name));
        setupSortHeader(findViewById(R.id.header_phone));
        setupSortHeader(findViewById(R.id.header_pet));
        setupSortHeader(findViewById(R.id.header_last_visit));
        setupSortHeader(findViewById(R.id.header_visits));
    }

    /**
     * Spinner fires onItemSelected on programmatic selection as well as on user choice. onTouch
     * marks a real user interaction, so only that selection is saved and resets the text.
     */
    private class SearchTargetListener implements OnItemSelectedListener, OnTouchListener { // need to avoid initial trigger on 'public void onItemSelected' without user selection

        boolean userSelect = false;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            AppLog.logDebugFormatted(logTag, "target %d selected : userSelect %b %b", position, userSelect, fromBooking);

            // hide keyboard
            View focus = getCurrentFocus();
            if(focus != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }

            // The birthday target swaps free typing for a date picker. Any other target restores a
            // focusable text field with a matching keyboard.
            if(position == searchTargets.indexOf(getString(R.string.birthday))) {
                AppLog.logDebug(logTag, "bd selected");
                //  birthday field is selected. ---> switch to date picker
                new BirthdayPicker().attachTo(CustomerSearchActivity.this.searchText);
            } else {
                // change back input field to edit text.
                CustomerSearchActivity.this.searchText.setFocusableInTouchMode(true);
                CustomerSearchActivity.this.searchText.setFocusable(true);
                CustomerSearchActivity.this.searchText.setOnTouchListener(null);

                // set inputType according to the select
                CustomerSearchActivity.this.searchText.setInputType( InputType.TYPE_CLASS_TEXT );
                if(position == searchTargets.indexOf(getString(R.string.id))) { // id
                    CustomerSearchActivity.this.searchText.setInputType( InputType.TYPE_CLASS_NUMBER );
                } else if(position == searchTargets.indexOf(getString(R.string.phone))) { // phone
                    CustomerSearchActivity.this.searchText.setInputType( InputType.TYPE_CLASS_PHONE );
                }
            }

            // Skipped for the selection made by setSelection in initLayout. After handling one
            // touch-driven choice the flag drops, so the next programmatic selection is ignored
            // again.
            if(userSelect) {
                Preferences.setCustomerSearchTarget(position);
                if(fromOnlineBooking) {
                    AppLog.logDebugFormatted(logTag, "target selected during onlinebooking : %s %s %d"
                            , onlineBooking.getName(), onlineBooking.getPhone(), position);
                    // During an online booking, switching to name or phone fills the booking's
                    // value, and the watcher then filters by it. The other targets keep the
                    // current text.
                    if(position == searchTargets.indexOf(getString(R.string.name))) {
                        searchText.setText(onlineBooking.getName());
                    } else if(position == searchTargets.indexOf(getString(R.string.phone))) {
                        searchText.setText(onlineBooking.getPhone());
                    }
                } else {
                    searchText.setText(""); // clear text field
                }
                // Reset after use so later programmatic selections do not count as user choices.
                userSelect = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            userSelect = true;
            // Returning false lets the spinner still handle the touch and open its dropdown.
            return false;
        }
    }

    @Override
    protected void refresh() {
        super.refresh();
        dismissProgress2();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 1 comes from the new-customer screen and always reloads. Request 2 comes from
        // the detail screen and reloads only when that screen reports a deletion.
        if(requestCode == 1 || (requestCode == 2 && resultCode == CustomerBasicInfoFragment.deleteResultCode)) {
            refreshList();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgress2();
    }


    /**
     * Safe to call when the dialog was never shown, so refresh and onPause can both call it.
     */
    final void dismissProgress2() {
        if(progressDialog3 != null && progressDialog3.isShowing()) {
            progressDialog3.dismiss();
        }
    }


    /**
     * Filtering works on the adapter's loaded customers and does not query the DAO again.
     */
    private void applyFilter(SearchTarget field, String search) {
        if(adapter != null) {
            adapter.search(field, search);
        }
    }

    private void deleteOrDeactivateSelected(boolean delete) {
        final CustomerListAdapter adapter = (CustomerListAdapter)customerList.getAdapter();
        if(adapter == null) return;
        final List<Customer> selected = adapter.getCheckedCustomers();
        // An empty selection shows an error and opens no dialog.
        if(selected.size() == 0) {
            showError(getString(R.string.msg_common_select, getString(R.string.customer)));
            return;
        }

        HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(this);
        builder.setTitle(R.string.confirmation);
        // The message includes the number of checked customers, for example "3" when three rows
        // are checked.
        builder.setMessage(getString(delete ? R.string.msg_delete_x_customers : R.string.msg_deactivate_x_customers, selected.size()));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for(Customer cust : selected) {
                    AppLog.logDebugFormatted(logTag, "delete custoemr id : %d", cust.getId());
                    // Delete goes through CustomerBasicInfoFragment.deleteCustomer. Deactivate
                    // stamps the delete timestamp with the current time and saves the customer.
                    if(delete) {
                        CustomerBasicInfoFragment.deleteCustomer(cust);
                    } else {
                        cust.setDeleteTstamp(new Date());
                        CustomerDao.updateCustomer(cust);
                    }
                }
                Toast.makeText(CustomerSearchActivity.this, delete ? R.string.msg_deleted : R.string.msg_saved, Toast.LENGTH_SHORT).show();
                // After the batch the list reloads, the delete bar closes, the adapter leaves
                // delete mode, and on phones the add-customer row returns.
                refreshList();
                findViewById(R.id.bulk_delete_layout).setVisibility(View.GONE);
                adapter.setDeleteEnabled(false);
                if(!BaseApplication.isTablet) {
                    findViewById(R.id.add_customer_layout).setVisibility(View.VISIBLE);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }


    /**
     * Filters the list as the user types. Its field is matched against the tablet fields by
     * identity, or on a phone the spinner's label chooses the target.
     */
    class SearchTextWatcher implements TextWatcher {

        private EditText textField;

        public SearchTextWatcher(EditText field) {
            textField = field;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            AppLog.logDebugFormatted(logTag, "onTextChanged %s %s", s, textField.getTag());

            // A non-null tag means setTextSilently is writing the field, so the change is not a
            // user search and is ignored.
            if( textField.getTag() != null ) {
                return;
            }

            // clear text in search fields except current field
            for(EditText field : searchFields) {
                if(field != textField) {
                    setTextSilently(field, "");
                }
            }

            SearchTarget target = SearchTarget.name; // default

            String selectedTarget = "";
            // The spinner exists only on phones; on tablets only the field checks below can match.
            if(searchTargetSpinner != null) {
                selectedTarget = searchTargetSpinner.getSelectedItem().toString();
            }

            // First match wins, and the name target is kept when nothing matches. For example, on
            // a phone with "Phone" selected, typing "04" filters by phone for "04".
            if(textField == phoneField || getString(R.string.phone).equals(selectedTarget)) {
                target = SearchTarget.phone;
            } else if (textField == birthdayField || getString(R.string.birthday).equals(selectedTarget)) {
                target = SearchTarget.birthday;
            } else if (textField == aliasNameField || getString(R.string.alias_name).equals(selectedTarget)) {
                target = SearchTarget.aliasName;
            } else if (textField == memoField || getString(R.string.memo).equals(selectedTarget)) {
                target = SearchTarget.memo;
            } else if (textField == petInfoField || petBreedLabel.equals(selectedTarget)) {
                target = SearchTarget.petInfo;
            } else if (textField == customerIdField || getString(R.string.id).equals(selectedTarget)) {
                target = SearchTarget.id;
            }

            applyFilter(target, s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // do nothing
        }
    }

    private void setTextSilently(EditText field, String text) {
        // The tag must be set before setText and cleared after it. Otherwise the watcher would
        // clear the other fields and filter again on every programmatic write.
        field.setTag("dummy"); // prevent triggering text change listener
        field.setText(text);
        field.setTag(null);
    }

    private void refreshList() {
        // A null query reloads all customers and applies no name filter once loading finishes.
        searchCustomers(null);
    }


    private void searchCustomers(String query) {
        Customer cust = new Customer();
        // The criteria passed to CustomerDao.searchCustomersSorted is a new Customer whose delete
        // timestamp is set to the current time.
        cust.setDeleteTstamp(new Date());

        progressDialog3.show();
        // The Handler is created on the calling UI thread, so results posted from the worker
        // thread are applied on that thread.
        Handler handler = new Handler();
        (new Thread(new SearchRunnable(cust, handler, query))).start();
    }

    private void setupSortHeader(View header) {
        // Headers that are missing or not TextViews are skipped, so flavors without a given header
        // still work.
        if(! (header instanceof TextView)) return;

        TextView textView = (TextView)header;
        // The underline marks the header as a clickable sort control without changing its other
        // paint flags.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(adapter == null) return; // safety
                // The clicked view's id picks the column, and the adapter does the sorting.
                if(v.getId() == R.id.header_name) {
                    adapter.sortBy(SortColumn.name);
                } else if(v.getId() == R.id.header_phone) {
                    adapter.sortBy(SortColumn.phone);
                } else if(v.getId() == R.id.header_pet) {
                    adapter.sortBy(SortColumn.petInfo);
                } else if(v.getId() == R.id.header_last_visit) {
                    adapter.sortBy(SortColumn.lastVisit);
                } else if(v.getId() == R.id.header_visits) {
                    adapter.sortBy(SortColumn.visits);
                }
            }
        });
    }

    /**
     * Runs the DAO query off the UI thread, stores the list in the activity's searchResults, then
     * posts SearchResultUpdater to apply it.
     */
    class SearchRunnable implements Runnable {
        final Customer customer;
        final Handler handler;
        final String query;


        SearchRunnable(Customer customer, Handler handler, String searchText) {
            this.customer = customer;
            this.handler = handler;
            this.query = searchText;
        }

        @Override
        public void run() {
            // The query's text is not sent to the DAO here; SearchResultUpdater applies it as a
            // name filter after the full list loads.
            searchResults = CustomerDao.searchCustomersSorted(customer, 0);
            AppLog.logDebug(logTag, "customer search result : " + searchResults.size());
            handler.post(new SearchResultUpdater(this));
        }
    }

    class SearchResultUpdater implements Runnable {
        final SearchRunnable runnable;

        SearchResultUpdater(SearchRunnable runnable) {
            this.runnable = runnable;
        }
        @Override
        public void run() {
            // An empty result still replaces the adapter's data, so the list shows nothing and a
            // toast explains why.
            if(searchResults.size() == 0) {
                Toast.makeText(CustomerSearchActivity.this, R.string.msg_no_customer_found, Toast.LENGTH_SHORT).show();
            }
            adapter.setCustomers(searchResults);
            customerList.setFastScrollEnabled(true);
            customerList.setFastScrollAlwaysVisible(true);
            // The name filter must come after setCustomers so it runs against the newly loaded
            // list.
            if(runnable.query != null) {
                adapter.search(SearchTarget.name, runnable.query);
            }
            dismissProgress2();
        }
    }

    /**
     * Which customer attribute the adapter filters on; SearchTextWatcher chooses one per
     * keystroke.
     */
    enum SearchTarget {
        name, aliasName, phone, birthday, memo, petInfo, id
    }

    enum SortColumn {
        name, phone, petInfo, lastVisit, visits
    }

}
