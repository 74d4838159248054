/*
 * Drives the add/edit screen for a single booking: either a timed appointment with a stylist, or a
 * kennel stay with check-in and check-out dates and times. onCreateView wires every widget and
 * starts two background loads of customers for the name and phone autocomplete. onResume fills the
 * views from booking through loadBookingIntoViews, except on the resume right after a customer
 * screen returns. Edits collect in fields such as selectedCustomer, selectedMenuIds, selectedPets
 * and breakLength, and applyFormToBooking copies them into booking only when saving or when
 * handing a walk-in back to checkout. Saving inserts or updates through BookingDao, may sync the
 * calendar and add repeats, then either opens the confirmation-message screen or closes with a
 * toast.
 */
package au.com.alrirex.activity.schedule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.BookingServiceMenu;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.OnlineBooking;
import au.com.alrirex.model.Pet;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.OnlineBookingMgr;
import au.com.alrirex.dao.PetMgr;
import au.com.alrirex.activity.customer.CustomerInfoActivity;
import au.com.alrirex.activity.customer.CustomerSearchActivity;
import au.com.alrirex.activity.service.ServiceRecordActivity;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.SystemTimeUtil;
import au.com.alrirex.util.PetUtil;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.widget.DatePickerUtil;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import au.com.alrirex.util.widget.MultiItemSelectDialog;
import au.com.alrirex.util.widget.WidgetUtil;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import org.apache.commons.lang3.ArrayUtils;

import net.tapgroom.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Uses booking, rootView, the time and date views, stylistSpinner, the save, delete and
 * service-record buttons and calendarSync from AppointmentCommonFragment. It is the date-picker
 * callback, the service menu listener and the listener for the multi-select dialog that picks
 * pets.
 */
public class BookingFragment extends AppointmentCommonFragment implements DatePickerUtil.DateSetCallback, WidgetUtil.ServiceMenuListener, MultiItemSelectDialog.SelectionListener {

    /**
     * Request code shared by every screen that can hand back a customer: search, customer info and
     * new registration, so onActivityResult treats all their results the same way. As declared it
     * holds Java's default of 0.
     */
    private static int customerRequestCode;
    /**
     * Differs from customerRequestCode's 0, so onActivityResult can tell the confirmation-message
     * flow apart from the customer flows.
     */
    private static int saveRequestCode = 2;
    /**
     * Read from the host intent's fromCheckoutFlg. It hides repeat, delete and service-record
     * controls, skips the confirmation message, and makes saving return the booking as the
     * activity result.
     */
    private boolean fromCheckout = false;
    /**
     * Pets attached to the booking, used only in the TapGroom flavor. They are replaced by
     * selectCustomer, onConfirm and loadBookingIntoViews, and written by
     * PetUtil.savePetsForBooking on save.
     */
    private List<Pet> selectedPets = new ArrayList<>();
    /**
     * Set false after a customer result so the next onResume keeps the customer just picked
     * instead of reloading the booking; onResume then sets it back to true.
     */
    private boolean needsRefresh = true;
    /**
     * Master ids of the chosen service menus, handed to the service menu dialog.
     * onSelectionConfirmed sums their lengths and applyFormToBooking turns them into
     * BookingServiceMenu rows; ids that AppDataCache does not know are skipped in both.
     */
    private List<Integer> selectedMenuIds = new ArrayList<>();

    private TextView breakStartTimeView;
    private TextView breakLengthView;
    private CheckBox breakCheckBox;
    private LinearLayout breakContent;
    private CheckBox newCustomerCheckBox;
    private CheckBox namedCheckBox;

    private MaterialAutoCompleteTextView nameField;
    private MaterialAutoCompleteTextView phoneField;
    /**
     * The customer that a save uses; null blocks saving. A Customer built with id -10 stands for a
     * walk-in.
     */
    private Customer selectedCustomer;
    private Button viewCustomerButton;
    private Button phoneButton;
    private LinearLayout serviceLayout;
    private Button selectServiceButton;

    /**
     * Filled on a worker thread in onCreateView, then given to the name autocomplete adapter on
     * the main thread.
     */
    private List<Customer> allCustomers;
    /**
     * Filled on a worker thread in onCreateView, then given to the phone autocomplete adapter on
     * the main thread.
     */
    private List<Customer> phoneCustomers;
    private boolean newBooking;
    /**
     * Break length labels in quarter hours, where index i means (i + 1) * 0.25 hours. There are 24
     * entries, so size() / 4 gives the 6-hour cap used elsewhere.
     */
    private List<String> breakOptions;
    private List<Pet> petList;
    private EditText petField;
    /**
     * Working break length in hours. The picker sets it in quarter-hour steps,
     * loadBookingIntoViews seeds it from booking, and applyFormToBooking may shrink it to fit the
     * booking.
     */
    private double breakLength;

    /**
     * Shared by the select-service button and the service icon row, so tapping either opens the
     * same menu dialog, built from booking and selectedMenuIds, with this fragment as its
     * listener.
     */
    private View.OnClickListener serviceClickListener = new View.OnClickListener() {

        androidx.appcompat.app.AlertDialog dialog;

        @Override
        public void onClick(View v) {
            dialog = WidgetUtil.createServiceMenuDialog(getActivity(), booking, true, selectedMenuIds, BookingFragment.this);
            // Shows only when a dialog was built and is not already on screen; its width is set
            // just after show().
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
                // Tablets get a dialog 75% as wide as BaseApplication.screenWidth. Other devices
                // get the full width.
                if (BaseApplication.isTablet) {
                    dialog.getWindow().setLayout((int) (BaseApplication.screenWidth * 0.75), WindowManager.LayoutParams.WRAP_CONTENT);
                } else {
                    dialog.getWindow().setLayout(BaseApplication.screenWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                }
            }
        }

    };

    /**
     * Copies the form into booking. If start equals end it shows an error and returns false before
     * anything is written, so the caller stops. selectedCustomer must be non-null at this point.
     */
    private boolean applyFormToBooking() {
        // dates[0] is the start and dates[1] the end, read by the parent from whichever time views
        // are in use; an equal pair is the only range rejected here.
        Calendar[] dates = getStartEndDateTime();
        if (dates[0].equals(dates[1])) {
            showErrorRes(R.string.msg_start_end_same);
            return false;
        }

        booking.setStartDateTime(dates[0].getTime());
        booking.setEndDateTime(dates[1].getTime());

        KennelSchedule stylist = booking.isStylistUnassigned() ? new KennelSchedule() : stylistSpinner.getSelectedItem();
        if (booking.isStylistUnassigned()) {
            // kennel bookings get a placeholder stylist
            stylist.setId(-11);
            stylist.setName(getString(R.string.kennel));
        }
        booking.setStylistId(stylist.getId());
        booking.setStylist(stylist);

        booking.setMemo(memoEdit.getText().toString());
        // For a walk-in, selectedCustomer is the -10 placeholder, so -10 is stored as the customer
        // id.
        booking.setCustomerId(selectedCustomer.getId());
        booking.setCustomer(selectedCustomer);

        // Rebuilt from scratch on each call, so menus removed in the dialog vanish from the
        // booking. Each row takes booking's id, which is null for a booking not yet inserted.
        List<BookingServiceMenu> bookingSerMenuList = new ArrayList<>();
        BookingServiceMenu bookingServiceMenu;
        ServiceMenu svcMenu;
        for (Integer svcMenuId : selectedMenuIds) {
            bookingServiceMenu = new BookingServiceMenu();
            svcMenu = AppDataCache.getItem(svcMenuId);
            if (svcMenu != null) {
                bookingServiceMenu.setServiceMenu(svcMenu);
                bookingServiceMenu.setServiceMenuName(bookingServiceMenu.getServiceMenu().getMenu());
                bookingServiceMenu.setBookingId(booking.getId());
                bookingServiceMenu.setServiceMenuMasterId(svcMenuId);
                bookingSerMenuList.add(bookingServiceMenu);
                AppLog.logDebug("BookingFragment", "menu checked id : " + bookingServiceMenu.getServiceMenuMasterId());
            }
        }
        booking.setServiceMenuList(bookingSerMenuList);

        // The named box is stored inverted: checked means named, so nonNamed is its negation.
        booking.setNewCustomer(newCustomerCheckBox.isChecked());
        booking.setNonNamed(!namedCheckBox.isChecked());

        // An unchecked box, or a break time that FormatUtil cannot parse, clears both break
        // fields.
        if (!breakCheckBox.isChecked()) {
            booking.setBreakOffset(null);
            booking.setBreakLength(null);
        } else {
            Date breakDate = FormatUtil.parseTime(breakStartTimeView.getText().toString());
            if (breakDate != null) {
                // Offsets are decimal hours from the booking start. Example: start 9:00, end
                // 11:00, break at 11:30 and breakLength 0.5 give hourOffset 2.5 and bookLen 2.0.
                double hourOffset = SystemTimeUtil.getDecimalHour(breakDate) - SystemTimeUtil.getDecimalHour(booking.getStartDateTime());
                double bookLen = SystemTimeUtil.getDecimalHour(booking.getEndDateTime()) - SystemTimeUtil.getDecimalHour(booking.getStartDateTime());
                AppLog.logDebugFormatted("BookingFragment", "break offset mins before adjust : %f bookLen %f", hourOffset, bookLen);
                // keep the break inside the booking and within the selectable lengths
                if (hourOffset < 0) {
                    hourOffset = 0;
                }
                // Continuing the example: 2.5 >= 2.0 moves the offset to 1.75, the last quarter
                // hour. Then 1.75 + 0.5 > 2.0 trims breakLength to 0.25, so the break ends exactly
                // at 11:00.
                if (hourOffset >= bookLen) {
                    hourOffset = bookLen - 0.25;
                }
                if (hourOffset + breakLength > bookLen) {
                    breakLength = bookLen - hourOffset;
                }
                // breakOptions.size() / 4 is 24 / 4 = 6 hours, the longest length the picker
                // offers. The trimmed value is kept in the breakLength field too.
                if (breakLength > breakOptions.size() / 4) {
                    breakLength = breakOptions.size() / 4.0;
                }
                AppLog.logDebugFormatted("BookingFragment", "break offset mins : %f breakLength %f", hourOffset, breakLength);
                booking.setBreakLength(breakLength);
                booking.setBreakOffset(hourOffset);
            } else {
                booking.setBreakOffset(null);
                booking.setBreakLength(null);
            }
        }
        return true;
    }

    /**
     * Applies a picked customer to the form, or clears it on null. A non-null customer also
     * reloads pets in TapGroom, enables the view-customer button and puts the customer's alert
     * into the memo.
     */
    private void selectCustomer(Customer customer) {
        AppLog.logDebug("BookingFragment", "customer selected");
        selectedCustomer = customer;
        if (customer != null) {
            nameField.setText(customer.getName());
            phoneField.setText(customer.getPhoneNumber());
            phoneButton.setEnabled(!FormatUtil.isEmpty(phoneField));
            // Unticked here; onActivityResult ticks it again afterwards when the customer screen
            // returned result code 1.
            newCustomerCheckBox.setChecked(false);

            if (AppFlavor.isTapGroom()) {
                // Loads this customer's pets fresh, replacing any pets picked for the previous
                // customer.
                selectedPets = PetMgr.listByCustomerFiltered(customer.getId(), true);
                petField.setText(PetUtil.joinNamesWithBreeds(selectedPets));
            }
            viewCustomerButton.setEnabled(true);
            viewCustomerButton.setVisibility(View.VISIBLE);

            // The alert goes above any existing memo text, joined by a newline: alert "Bites" and
            // memo "Trim" become "Bites\nTrim".
            if (!FormatUtil.isEmpty(customer.getAlert())) {
                if (!FormatUtil.isEmpty(memoEdit)) {
                    String memo = customer.getAlert() + "\n" + memoEdit.getText();
                    memoEdit.setText(memo);
                } else {
                    memoEdit.setText(customer.getAlert());
                }
            }
        } else {
            // Clearing leaves selectedCustomer null, which the save button rejects.
            nameField.setText(null);
            phoneField.setText(null);
            phoneButton.setEnabled(false);
            newCustomerCheckBox.setChecked(false);
            if (AppFlavor.isTapGroom()) {
                selectedPets = null;
                petField.setText(null);
            }
            viewCustomerButton.setVisibility(View.GONE);
        }
    }

    /**
     * The start time of every saved occurrence goes through ArrayUtils.toPrimitive. The saveRequestCode result then
     * shows the saved toast and closes the screen, whatever the result code.
     */
    private void startConfirmationMessage(ArrayList<Long> dateLongList) {
        Intent intent = new Intent(getActivity(), ConfirmationMessageSendActivity.class);
        // The current selection is set on booking just before booking is put into the intent, so
        // the extra carries that customer.
        booking.setCustomer(selectedCustomer);
        intent.putExtra("booking", booking);
        intent.putExtra("bookDateList", ArrayUtils.toPrimitive(dateLongList.toArray(new Long[0])));
        startActivityForResult(intent, saveRequestCode);
    }

    /**
     * Redraws the service icons in serviceLayout from selectedMenuIds; called after loading and
     * after each menu dialog confirmation.
     */
    private void updateServiceMenu() {
        WidgetUtil.showServiceIcons(getActivity(), serviceLayout, selectServiceButton, selectedMenuIds);
    }

    /**
     * Fills every view from booking and decides which controls show. New bookings keep the
     * in-memory booking and get a default customer. Existing ones are reread from BookingDao, so
     * each full resume shows stored data.
     */
    private void loadBookingIntoViews() {
        // Appointments use one date with start and end times; kennel bookings use separate
        // check-in and check-out dates and times.
        if (!booking.isStylistUnassigned()) {
            bookStartTimeView.setText(FormatUtil.formatTime(booking.getStartDateTime()));
            bookEndTimeView.setText(FormatUtil.formatTime(booking.getEndDateTime()));
            bookDateView.setText(FormatUtil.formatWeekday(booking.getStartDateTime()));
            onDateSelected();
        } else {
            startTimeView.setText(FormatUtil.formatTime(booking.getStartDateTime()));
            endTimeView.setText(FormatUtil.formatTime(booking.getEndDateTime()));
            startDateView.setText(FormatUtil.formatWeekday(booking.getStartDateTime()));
            endDateView.setText(FormatUtil.formatWeekday(booking.getEndDateTime()));
        }

        stylistSpinner.selectStylist(booking.getStylist());

        // Finds the break label index. Lengths above 6 hours are first capped at 6, then index =
        // length / 0.25 - 1, so 1.0 hour gives index 3. No break leaves index 0, the 0:15 label.
        int index = 0;
        if (booking.getBreakLength() != null && booking.getBreakLength() > 0) {
            if (booking.getBreakLength() > breakOptions.size() / 4) {
                booking.setBreakLength(breakOptions.size() / 4.0);
            }
            index = (int) (booking.getBreakLength() / 0.25) - 1;
        }
        breakLengthView.setText(breakOptions.get(index));
        // With no stored break the working length defaults to 0.25 hours, matching the label at
        // index 0.
        breakLength = (booking.getBreakLength() == null) ? 0.25 : booking.getBreakLength();
        Calendar cal = Calendar.getInstance();
        cal.setTime(booking.getStartDateTime());
        // The break start label is the booking start plus 15 minutes by default, or plus offset *
        // 60 minutes: an offset of 1.5 from 9:00 shows 10:30.
        if (booking.getBreakOffset() == null) {
            cal.add(Calendar.MINUTE, 15);
        } else {
            cal.add(Calendar.MINUTE, (int) (booking.getBreakOffset() * 60));
        }
        breakStartTimeView.setText(FormatUtil.formatTime(cal.getTime()));

        // A null id means the booking has not been saved yet.
        if (booking.getId() == null) {
            rootView.findViewById(R.id.repeat_parent).setVisibility(View.VISIBLE);
            viewCustomerButton.setVisibility(View.GONE);
            serviceRecordButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            selectServiceButton.setVisibility(View.VISIBLE);
            // A new booking that is not online starts as a walk-in. An online one keeps the
            // customer that onCreateView already applied through selectCustomer, and copies in the
            // requested menus and memo.
            if (!booking.isOnlineBooking()) {
                // -10 marks a walk-in customer
                selectedCustomer = new Customer(-10);
            } else {
                selectedMenuIds = new ArrayList<>();
                for (BookingServiceMenu m : booking.getServiceMenuList()) {
                    AppLog.logDebugFormatted("BookingFragment", "adding preselected menu : %d", m.getServiceMenuMasterId());
                    selectedMenuIds.add(m.getServiceMenuMasterId());
                }
                memoEdit.setText(booking.getMemo());
            }
            breakCheckBox.setChecked(false);
            breakContent.setVisibility(View.INVISIBLE);
            // Named is pre-ticked only for an appointment whose stylist has an id, and only when
            // AppDataCache holds more than one payment type.
            namedCheckBox.setChecked(!booking.isStylistUnassigned() && booking.getStylist().getId() != null && AppDataCache.getPaymentTypes().size() > 1);
        } else {
            // Rereading replaces the booking object. If the record is gone the activity finishes
            // and nothing below runs.
            booking = BookingDao.getBookingById(booking.getId());
            if (booking == null) {
                if (getActivity() != null) getActivity().finish();
                return;
            }
            AppLog.logDebugFormatted("BookingFragment", "customer id : %s %b", booking.getCustomerId(), selectedCustomer == null);
            // Walk-in bookings get the -10 placeholder instead of a database lookup.
            if (!booking.isWalkInCustomer()) {
                selectedCustomer = CustomerDao.findCustomerById(booking.getCustomerId());
            } else {
                selectedCustomer = new Customer(-10);
            }
            newCustomerCheckBox.setChecked(booking.isNewCustomer());
            namedCheckBox.setChecked(!booking.isNonNamed());
            // Menu ids are rebuilt from the stored rows, dropping any unsaved dialog choices.
            selectedMenuIds = new ArrayList<>();
            for (BookingServiceMenu m : booking.getServiceMenuList()) {
                selectedMenuIds.add(m.getServiceMenuMasterId());
            }
            phoneField.setText(selectedCustomer.getPhoneNumber());
            phoneButton.setEnabled(!FormatUtil.isEmpty(phoneField));
            memoEdit.setText(booking.getMemo());
            viewCustomerButton.setVisibility(View.VISIBLE);
            nameField.clearFocus();
            deleteButton.setVisibility(View.VISIBLE);
            serviceRecordButton.setVisibility(View.VISIBLE);
            if (AppFlavor.isTapGroom()) {
                selectedPets = PetUtil.findPetsByBooking(booking);
                petField.setText(PetUtil.joinNamesWithBreeds(selectedPets));
            }
            // The break box is ticked exactly when a break offset is stored, and its content shows
            // to match.
            breakCheckBox.setChecked(booking.getBreakOffset() != null);
            breakContent.setVisibility(booking.getBreakOffset() != null ? View.VISIBLE : View.INVISIBLE);
        }
        updateServiceMenu();
        // Walk-ins show the walk-in label instead of the placeholder's name; the focus listener in
        // onCreateView clears that label when the field gains focus.
        nameField.setText(selectedCustomer.isWalkIn() ? getString(R.string.walk_in) : selectedCustomer.getName());
        AppLog.logDebugFormatted("BookingFragment", "cust name : %s", nameField.getText());

        // From checkout, a new walk-in booking swaps the customer, pet and save controls for the
        // add-walk-in button. Other checkout cases only hide delete and service record. Repeats
        // are never offered from checkout.
        if (fromCheckout) {
            if (selectedCustomer.isWalkIn() && booking.getId() == null) {
                rootView.findViewById(R.id.customer_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.pet_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.button_save).setVisibility(View.GONE);
                rootView.findViewById(R.id.button_add_walk_in).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.button_delete).setVisibility(View.GONE);
                rootView.findViewById(R.id.button_service_record).setVisibility(View.GONE);
            }
            rootView.findViewById(R.id.repeat_parent).setVisibility(View.GONE);
        }
        // The view-customer button stays disabled for walk-in bookings.
        if (booking.isWalkInCustomer()) {
            viewCustomerButton.setEnabled(false);
        }

        // Kennel bookings hide the appointment time block, repeats and breaks, and show the kennel
        // time layout instead.
        if (booking.isStylistUnassigned()) {
            rootView.findViewById(R.id.appointment_time_layout).setVisibility(View.GONE);
            kennelTimeLayout.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.repeat_parent).setVisibility(View.GONE);
            rootView.findViewById(R.id.break_parent).setVisibility(View.GONE);
        } else {
            kennelTimeLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Runs after the service menu dialog is confirmed. It redraws the icons, then compares the set
     * length with the sum of the chosen menus' default lengths, in hours turned into milliseconds,
     * and offers to move the end. Example: 9:00 to 10:00 (3,600,000 ms) with menus of 1.5 and 0.5
     * hours gives 7,200,000 ms, so it offers an end of 11:00.
     */
    @Override
    public void onSelectionConfirmed() {
        updateServiceMenu();
        Calendar[] dates = getStartEndDateTime();
        long setLength = dates[1].getTimeInMillis() - dates[0].getTimeInMillis();
        long serviceLength = 0;
        for (Integer menuId : selectedMenuIds) {
            ServiceMenu menu = AppDataCache.getItem(menuId);
            if (menu == null) {
                continue;
            }
            serviceLength += menu.getDefaultLength() * 60 * 60 * 1000;
        }
        AppLog.logDebugFormatted("BookingFragment", "service length : org %d  new %d", setLength, serviceLength);
        // No prompt when no known menus are chosen, when the lengths already match, or for kennel
        // bookings.
        if (serviceLength != 0 && setLength != serviceLength && !booking.isStylistUnassigned()) {
            final Calendar newEnd = (Calendar) dates[0].clone();
            // The millisecond total is cast to int, which holds lengths up to about 596 hours.
            newEnd.add(Calendar.MILLISECOND, (int) serviceLength);
            HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(getActivity());
            String msg = getResources().getString(R.string.msg_update_end_time);
            // The HTML message is filled from a format string with the old end time, the old hours
            // and minutes, the new end time, and the new hours and minutes, in that order.
            builder.setMessage(Html.fromHtml(String.format(msg,
                            FormatUtil.formatTime(dates[1].getTime()),
                            (int) ((setLength / 1000 / 60) / 60),
                            (int) ((setLength / 1000 / 60) % 60),
                            FormatUtil.formatTime(newEnd.getTime()),
                            (serviceLength / 1000 / 60) / 60,
                            (serviceLength / 1000 / 60) % 60)
                    )
            );
            builder.setTitle(R.string.confirmation);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Yes changes only the end time label; booking itself takes the new end later,
                    // in applyFormToBooking.
                    bookEndTimeView.setText(FormatUtil.formatTime(newEnd.getTime()));

                }
            });
            // No keeps the current end time.
            builder.setNegativeButton(R.string.no, null);
            builder.create().show();
        }
    }


    /**
     * Customer screens return the chosen customer in the customerEntity extra; a null data intent
     * leaves the current customer as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logDebug("BookingFragment", "DEBUG : request/result " + requestCode + " " + resultCode + " " + data);
        if (requestCode == customerRequestCode) {
            if (data != null) {
                // This local hides the field of the same name; selectCustomer is what assigns the
                // field.
                Customer selectedCustomer = (Customer) data.getSerializableExtra("customerEntity");
                selectCustomer(selectedCustomer);
            }
            // Result code 1 ticks the new-customer box after selectCustomer has unticked it.
            if (resultCode == 1) {
                newCustomerCheckBox.setChecked(true);
            }
            // Stops the next onResume from reloading the booking, which would reset the customer
            // just picked.
            needsRefresh = false;
        } else if (requestCode == saveRequestCode) {
            // getActivity() returns null once the fragment is detached, so the toast and finish
            // need this guard.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        AppLog.logDebug("BookingFragment", "onAttach called");
        super.onAttach(activity);
    }

    /**
     * Runs after the parent's onCreateView has inflated rootView. It wires all views and
     * listeners; filling them with values is left to onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A walk-in booking arrives with its customer already attached.
        if (booking.isWalkInCustomer()) {
            selectedCustomer = booking.getCustomer();
        }
        // Records whether the booking arrived without an id.
        newBooking = booking.getId() == null;
        AppLog.logDebug("BookingFragment", "stylist id " + booking.getStylist().getId());

        // The host activity's intent decides checkout mode for the whole screen.
        fromCheckout = activity.getIntent().getBooleanExtra("fromCheckoutFlg", false);

        breakStartTimeView = (TextView) rootView.findViewById(R.id.break_start_time);
        breakLengthView = (TextView) rootView.findViewById(R.id.break_length);

        startDateView = (TextView) rootView.findViewById(R.id.kennel_check_in_date);
        startTimeView = (TextView) rootView.findViewById(R.id.kennel_check_in_time);
        endDateView = (TextView) rootView.findViewById(R.id.kennel_check_out_date);
        endTimeView = (TextView) rootView.findViewById(R.id.kennel_check_out_time);

        // A new kennel booking defaults to a stay ending one day after its start.
        if (booking.isStylistUnassigned() && booking.getId() == null) {
            Calendar cal = new GregorianCalendar();
            cal.setTime(booking.getStartDateTime());
            cal.add(Calendar.DAY_OF_YEAR, 1);
            booking.setEndDateTime(cal.getTime());
        }
        breakContent = (LinearLayout) rootView.findViewById(R.id.break_content);
        breakCheckBox = (CheckBox) rootView.findViewById(R.id.break_cb);
        // Uses INVISIBLE rather than GONE, so the break row keeps its space when hidden.
        breakCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    breakContent.setVisibility(View.VISIBLE);
                } else {
                    breakContent.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Dropdowns are 90% of BaseApplication.screenWidth or 300 density-scaled pixels wide,
        // whichever is smaller.
        int dropDownWidth = (int) Math.min(BaseApplication.screenWidth * 0.9, BaseApplication.density * 300);
        phoneField = (MaterialAutoCompleteTextView) rootView.findViewById(R.id.phone);
        // The Handler is made here on the main thread, so the posted runnable touches the views
        // there while the query runs on the worker thread.
        final Handler phoneHandler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                AppLog.logDebug("BookingFragment", "query all phone for quick search");
                // The query runs off the main thread; the posted runnable reads the result from
                // the field.
                phoneCustomers = CustomerDao.listPhoneCustomers();
                phoneHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.logDebug("BookingFragment", "create arrayAdapter for phoneSearch");
                        // The fragment may have been detached while the query ran; then only a
                        // crash-log message is written and no adapter is set.
                        if (getActivity() != null) {
                            ArrayAdapter<Customer> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, phoneCustomers);
                            if (phoneField != null) {
                                phoneField.setAdapter(adapter);
                                // Suggestions appear after one typed character.
                                phoneField.setThreshold(1);
                                phoneField.setDropDownWidth(dropDownWidth);
                                AppLog.logDebug("BookingFragment", "autocomp adapter size " + adapter.getCount());

                                // Choosing a suggestion selects that customer, filling name,
                                // phone, pets and the memo alert.
                                phoneField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        AppLog.logDebug("BookingFragment", "item selected " + position + " count : " + parent.getCount());
                                        selectCustomer((Customer) parent.getItemAtPosition(position));
                                    }
                                });
                            }
                        } else {
                            AppLog.logCrashlyticsMessage("BookingFragment", "getActivity null for autocompletetextview");
                        }
                    }
                });
            }
        })).start();

        nameField = (MaterialAutoCompleteTextView) rootView.findViewById(R.id.name);
        final Handler nameHandler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                AppLog.logDebug("BookingFragment", "query all names for quick search");
                // Same pattern as the phone list, using the customers that searchCustomers(null)
                // returns.
                allCustomers = CustomerDao.searchCustomers(null);
                nameHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.logDebug("BookingFragment", "create arrayAdapter for allCustomer");
                        if (getActivity() != null) {
                            ArrayAdapter<Customer> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, allCustomers);
                            if (nameField != null) {
                                nameField.setAdapter(adapter);
                                nameField.setThreshold(1);
                                nameField.setDropDownWidth(dropDownWidth);
                                AppLog.logDebug("BookingFragment", "autocomp adapter size " + adapter.getCount());

                                nameField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        AppLog.logDebug("BookingFragment", "item selected " + position + " count : " + parent.getCount());
                                        selectCustomer((Customer) parent.getItemAtPosition(position));
                                    }
                                });
                            }
                        } else {
                            AppLog.logCrashlyticsMessage("BookingFragment", "getActivity null for autocompletetextview");
                        }
                    }
                });
            }
        })).start();
        // On focus the walk-in label is cleared so typing starts empty. On leaving, the field goes
        // back to the selected customer's name, so typed text that matched no suggestion does not
        // stay.
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AppLog.logDebugFormatted("BookingFragment", "focus changed %b %s", hasFocus, nameField.getText());
                if (hasFocus && getString(R.string.walk_in).equals(nameField.getText().toString())) {
                    nameField.setText("");
                } else if (!hasFocus && selectedCustomer != null) {
                    nameField.setText(selectedCustomer.getName());
                }
            }
        });

        newCustomerCheckBox = (CheckBox) rootView.findViewById(R.id.cb_new_customer);
        namedCheckBox = (CheckBox) rootView.findViewById(R.id.cb_named);
        Button identifyButton = (Button) rootView.findViewById(R.id.button_identify);
        viewCustomerButton = (Button) rootView.findViewById(R.id.button_view_customer);
        Button registerNewCustomerButton = (Button) rootView.findViewById(R.id.button_regist_new_customer);
        serviceLayout = (LinearLayout) rootView.findViewById(R.id.service_layout);

        // Stylists are loaded into the spinner only while the service is not complete.
        if (!booking.isServiceComplete()) {
            stylistSpinner.loadStylists();
        }

        // The named box hides when the chosen spinner entry has no id.
        stylistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                namedCheckBox.setVisibility(((KennelSchedule) stylistSpinner.getItemAtPosition(position)).getId() == null ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // All three date views report back through onDateSelected.
        DatePickerUtil.setDatePicker(bookDateView, this, false, false, true);
        DatePickerUtil.setDatePicker(startDateView, this, false, false, true);
        DatePickerUtil.setDatePicker(endDateView, this, false, false, true);

        // timeClickListener comes from the parent and here serves the kennel times and the break
        // start.
        startTimeView.setOnClickListener(timeClickListener);
        endTimeView.setOnClickListener(timeClickListener);
        breakStartTimeView.setOnClickListener(timeClickListener);

        breakOptions = new ArrayList<String>();
        // In the loop, i is whole hours and j the quarter. Skipping 0:00 and everything after 6:00
        // leaves 3 + 4 * 5 + 1 = 24 labels.
        String[] minuteLabels = {"00", "15", "30", "45"};
        // quarter-hour steps from 0:15 up to 6:00
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 4; j++) {
                if ((i == 0 && j == 0) || (i == 6 && j > 0)) {
                    continue;
                }
                breakOptions.add(String.format(getString(R.string.time_len_format), Integer.toString(i), minuteLabels[j]));
            }
        }

        // The length view opens a picker instead of a keyboard.
        breakLengthView.setInputType(InputType.TYPE_NULL);
        breakLengthView.setFocusable(false);
        breakLengthView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(getActivity());
                final NumberPicker picker = new NumberPicker(getActivity());
                picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                picker.setMinValue(0);
                picker.setMaxValue(breakOptions.size() - 1);
                picker.setDisplayedValues(breakOptions.toArray(new String[0]));
                picker.setWrapSelectorWheel(false);
                // The picker position is breakLength * 4 - 1, so 0.25 hours sits at 0 and 6 hours
                // at 23.
                picker.setValue((int) (breakLength * 4 - 1));
                builder.setView(picker);
                builder.setTitle(getString(R.string.str_break));
                builder.setCancelable(true);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                int i = picker.getValue();
                                breakLengthView.setText(breakOptions.get(i));
                                // This reverses the picker position: index 5 gives 6 / 4 = 1.5
                                // hours.
                                breakLength = (i + 1) / 4f;
                                AppLog.logDebugFormatted("BookingFragment", "break length %s %f", breakLengthView.getText(), breakLength);
                            }
                        });
                Dialog dialog = builder.create();
                dialog.show();
            }
        });

        selectServiceButton = (Button) rootView.findViewById(R.id.select_service);

        // The search screen's result comes back on customerRequestCode and goes through
        // selectCustomer.
        identifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CustomerSearchActivity.class);
                intent.putExtra("fromBookingFlg", true);
                startActivityForResult(intent, customerRequestCode);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.logDebug("BookingFragment", "saveButton clicked");
                // Saving needs an attached activity that passes isWithinTrialLimit(1); otherwise
                // the tap does nothing.
                if (getActivity() != null && ((BaseActivity) getActivity()).isWithinTrialLimit(1)) {
                    if (selectedCustomer == null) {
                        showError(getString(R.string.msg_common_select, getString(R.string.customer)));
                        return;
                    }
                    // Stops when start equals end; applyFormToBooking has already shown the error.
                    if (!applyFormToBooking()) return;

                    // Holds the first saved start time; repeat start times are added below so the
                    // confirmation screen gets every date.
                    ArrayList<Long> dateLongList = new ArrayList<>();
                    dateLongList.add(booking.getStartDateTime().getTime());
                    // Existing bookings are updated. New ones are inserted and take the returned
                    // id, which the online-booking link, pets and calendar event then use.
                    if (booking.getId() != null) {
                        BookingDao.updateBooking(booking);
                        if (Preferences.isSyncGoogleCalendarFlg()) calendarSync.updateEvent(booking);
                        if (AppFlavor.isTapGroom()) {
                            PetUtil.savePetsForBooking(selectedPets, booking, true);
                        }
                    } else {
                        AppLog.logDebug("BookingFragment", "saveButton clicked inserting,,,");
                        Integer id = BookingDao.insertBooking(booking);
                        booking.setId(id);
                        // An online request carried in the host intent is linked to the new
                        // booking id.
                        if (booking.isOnlineBooking()) {
                            OnlineBooking onlineBooking = (OnlineBooking) getActivity().getIntent().getSerializableExtra("onlineBooking");
                            if (onlineBooking != null) {
                                onlineBooking.setBookingId(booking.getId());
                                OnlineBookingMgr.update(onlineBooking);
                            }
                        }
                        if (AppFlavor.isTapGroom()) {
                            PetUtil.savePetsForBooking(selectedPets, booking, false);
                        }
                        if (Preferences.isSyncGoogleCalendarFlg()) calendarSync.insertEvent(booking);
                    }

                    // repeatBooking comes from the parent; the start times it returns join the
                    // list.
                    if (repeatCheckBox.isChecked()) {
                        dateLongList.addAll(repeatBooking());
                    }

                    // The confirmation screen opens only when Preferences enables it, for a
                    // non-walk-in customer, for an unfinished service and outside checkout;
                    // otherwise the screen closes now.
                    if (Preferences.isSendConfirmationMessage()
                            && !booking.isWalkInCustomer()
                            && !booking.isServiceComplete() && !fromCheckout) {
                        startConfirmationMessage(dateLongList);
                    } else {
                        // Checkout receives the saved booking as RESULT_OK data.
                        if (fromCheckout) {
                            Intent intent = new Intent();
                            intent.putExtra("booking", booking);
                            if (getActivity() != null) getActivity().setResult(Activity.RESULT_OK, intent);
                        }
                        Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                }
            }
        });

        selectServiceButton.setOnClickListener(serviceClickListener);
        serviceLayout.setOnClickListener(serviceClickListener);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is refused while a service record or a payment exists.
                if (booking.isServiceComplete()) {
                    showError(getString(R.string.msg_can_not_delete_parent_record_as_child_record_exists, getString(R.string.booking), getString(R.string.service_record)));
                    return;
                }
                if (booking.getPaymentId() != null) {
                    showError(getString(R.string.msg_can_not_delete_parent_record_as_child_record_exists, getString(R.string.booking), getString(R.string.payment)));
                    return;
                }

                AppLog.logDebug("BookingFragment", "delete : master id " + booking.getMasterBookingId());
                // A booking with no master id stands alone and needs one confirmation. A repeat
                // series offers only this booking, all of them, or cancel.
                if (booking.getMasterBookingId() == null) {
                    HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(getActivity());
                    builder.setTitle(R.string.confirmation);
                    builder.setMessage(getString(R.string.msg_confirm_delete));

                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BookingDao.deleteBooking(booking);
                            if (Preferences.isSyncGoogleCalendarFlg()) calendarSync.deleteEvent(booking);

                            Toast.makeText(getActivity(), R.string.msg_deleted, Toast.LENGTH_SHORT).show();
                            if (getActivity() != null) getActivity().finish();
                        }

                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else {
                    AppLog.logDebug("BookingFragment", "deleting repeat booking : master id " + booking.getMasterBookingId());
                    HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(getActivity());
                    builder.setTitle(R.string.confirmation);
                    builder.setMessage(R.string.msg_delete_repeat_booking);
                    builder.setNegativeButton(R.string.only_this_booking, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BookingDao.deleteBooking(booking);
                            Toast.makeText(getActivity(), R.string.msg_deleted, Toast.LENGTH_SHORT).show();
                            if (Preferences.isSyncGoogleCalendarFlg()) calendarSync.deleteEvent(booking);
                            if (getActivity() != null) getActivity().finish();
                        }
                    });
                    builder.setPositiveButton(R.string.all, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // All deletes each booking in the series that has neither a finished
                            // service nor a payment; those that have one stay.
                            List<Booking> bookingList = BookingDao.getBookingsByMasterId(booking.getMasterBookingId());
                            for (Booking repeated : bookingList) {
                                if (!repeated.isServiceComplete() && repeated.getPaymentId() == null) {
                                    BookingDao.deleteBooking(repeated);
                                    if (Preferences.isSyncGoogleCalendarFlg()) calendarSync.deleteEvent(repeated);
                                }
                            }
                            Toast.makeText(getActivity(), R.string.msg_deleted, Toast.LENGTH_SHORT).show();
                            if (getActivity() != null) getActivity().finish();
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                }
            }

        });

        viewCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the customer's details; the result returns on customerRequestCode and
                // selects the customer again.
                Intent i = new Intent(getActivity(), CustomerInfoActivity.class);
                i.putExtra("customerEntity", selectedCustomer);
                i.putExtra("fromBooking", true);
                startActivityForResult(i, customerRequestCode);
            }
        });

        registerNewCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens customer info with no customer set; its result goes through the same
                // customerRequestCode path.
                Intent i = new Intent(getActivity(), CustomerInfoActivity.class);
                startActivityForResult(i, customerRequestCode);
            }
        });

        serviceRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a stylist id. A finished, non-walk-in booking opens among all the
                // customer's bookings from getBookingsForCustomer(..., true); otherwise only this
                // booking's id is passed.
                if (booking.getStylistId() == null) {
                    showError(getString(R.string.msg_common_select, getString(R.string.stylist)));
                    return;
                }
                int[] treatmentRecordListArray;
                if (!booking.isWalkInCustomer() && booking.isServiceComplete()) {
                    List<Booking> bookingList = BookingDao.getBookingsForCustomer(booking.getCustomerId(), true);
                    treatmentRecordListArray = new int[bookingList.size()];
                    for (int i = 0; i < treatmentRecordListArray.length; i++) {
                        treatmentRecordListArray[i] = bookingList.get(i).getId();
                    }
                } else {
                    treatmentRecordListArray = new int[]{booking.getId()};
                }
                // position ends at the index of this booking's id, because the loop stops there.
                int position = -1;
                for (int record : treatmentRecordListArray) {
                    position++;
                    if (record == booking.getId()) {
                        break;
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("treatmentRecordList", treatmentRecordListArray);
                intent.putExtra("position", position);
                if (getActivity() != null) intent.setClass(getActivity(), ServiceRecordActivity.class);
                startActivity(intent);
            }
        });

        // The pet section exists only in the TapGroom flavor; petField is null in other flavors.
        if (AppFlavor.isTapGroom()) {
            rootView.findViewById(R.id.pet_layout).setVisibility(View.VISIBLE);
            petField = (EditText) rootView.findViewById(R.id.pet);
            petField.setInputType(InputType.TYPE_NULL);
            petField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no customer, or the -10 walk-in, there are no pets to pick, so the tap
                    // just unselects the field.
                    if (selectedCustomer == null || selectedCustomer.getId() == -10) {
                        v.setSelected(false);
                        return;
                    }

                    // petList is kept so that onConfirm can map the selected positions back to
                    // pets.
                    petList = PetMgr.listByCustomerFiltered(selectedCustomer.getId(), true);
                    if (petList.size() == 0) {
                        HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(getActivity());
                        builder.setTitle(R.string.error);
                        builder.setMessage(getString(R.string.msg_no_pet_registered));
                        builder.setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(getActivity(), CustomerInfoActivity.class);
                                i.putExtra("customerEntity", selectedCustomer);
                                i.putExtra("openPet", true);
                                i.putExtra("fromBooking", true);
                                // Returning from registration goes through onActivityResult, whose
                                // selectCustomer reloads the pets.
                                startActivityForResult(i, customerRequestCode);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        Dialog dialog = builder.create();
                        // The dialog is not shown if the activity is finishing.
                        if (!getActivity().isFinishing()) {
                            dialog.show();
                        }
                        return;
                    }
                    PetUtil.showPetSelectDialog(getActivity(), BookingFragment.this, petList, selectedPets, booking);
                }
            });
        }

        phoneButton = (Button) rootView.findViewById(R.id.button_phone);
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes whatever phone text is in the field, typed or filled from a customer.
                WidgetUtil.showPhoneActions(getActivity(), phoneField.getText().toString());
            }
        });

        Button walkInAddButton = (Button) rootView.findViewById(R.id.button_add_walk_in);
        walkInAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only visible for a new walk-in from checkout. It copies the form into booking
                // and returns it without writing to BookingDao.
                if (!applyFormToBooking()) return;
                Intent intent = new Intent();
                intent.putExtra("booking", booking);
                if (getActivity() != null) {
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        });

        // Online bookings fill the form with the customer they came with.
        if (booking.isOnlineBooking()) {
            selectCustomer(booking.getCustomer());
        }

        return rootView;
    }

    /**
     * Reloads the form on every resume except the one right after a customer result, then re-arms
     * the reload for next time.
     */
    @Override
    public void onResume() {
        AppLog.logDebug("BookingFragment", "on Resume : refresh? " + needsRefresh);
        // Focus is cleared first, so the name field's focus listener shows the customer's name
        // rather than typed text.
        nameField.clearFocus();
        if (needsRefresh) {
            loadBookingIntoViews();
        } else {
            needsRefresh = true;
        }
        super.onResume();
    }

    /**
     * Empty; loadBookingIntoViews calls it after setting the appointment date, so a date change
     * does nothing more here.
     */
    @Override
    public void onDateSelected() {
    }

    /**
     * Replaces selectedPets with the checked entries. Keys are positions in petList and only true
     * values count, so {0: true, 2: false} keeps just the first pet.
     */
    @Override
    public void onConfirm(SparseBooleanArray selected) {
        selectedPets = new ArrayList<Pet>();
        for (int i = 0; i < selected.size(); i++) {
            if (selected.valueAt(i)) {
                int position = selected.keyAt(i);
                AppLog.logDebugFormatted("BookingFragment", "selected pos : %d", position);
                selectedPets.add(petList.get(position));
            }
        }
        petField.setText(PetUtil.joinNamesWithBreeds(selectedPets));
    }

    /**
     * Leaves selectedPets unchanged.
     */
    @Override
    public void onCancel() {
    }

}
