/*
 * Shows and edits the service record of one booking: the customer name, the stylist, the
 * appointment or kennel times, the memo, a fee that links to its payment, the hair colors, the
 * chosen service menus and, in the pet flavor, the pets. The booking comes from the hosting
 * ServiceRecordActivity, or from saved state when that is null. onCreateView binds the views, and
 * onActivityCreated fills them and ends with setEditable, which builds the menu id list and the
 * hair color adapter. Whether the form is editable is read back from the add-color button's
 * visibility by the pet and service menu click handlers. saveBooking writes the edited values back
 * through the DAO and manager classes.
 */
package au.com.alrirex.activity.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.account.InvoiceReviewActivity;
import au.com.alrirex.activity.account.PaymentReviewActivity;
import au.com.alrirex.activity.customer.PetVaccinationActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.HairColorMgr;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.dao.PetMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.BookingServiceMenu;
import au.com.alrirex.model.ColorMix;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.Pet;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.PetUtil;
import au.com.alrirex.util.widget.MultiItemSelectDialog;
import au.com.alrirex.util.widget.StylistSpinner;
import au.com.alrirex.util.widget.WidgetUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.tapgroom.R;

public class ServiceRecordInfoFragment extends BaseFragment implements WidgetUtil.ServiceMenuListener, MultiItemSelectDialog.SelectionListener {
    private static final String TAG = "ServiceRecordInfoFragment";

    /**
     * Only looked up and given a click handler in the pet flavor; in other flavors it is never
     * assigned.
     */
    EditText petInput;
    private TextView serviceDateView;
    private TextView startTimeView;
    private TextView endTimeView;
    private StylistSpinner stylistSpinner;
    private TextView nameView;
    private ImageButton addColorButton;
    TextView feeView;

    // kennel schedule
    private TextView kennelCheckInDateView;
    private TextView kennelCheckInTimeView;
    private TextView kennelCheckOutDateView;
    private TextView kennelCheckOutTimeView;

    private LinearLayout serviceLayout;
    private Button selectServiceButton;
    private EditText memoInput;
    private HairColorAdapter hairColorAdapter;
    private List<ColorMix> hairColors;
    private ListView hairColorList;
    /**
     * Holds the booking's Customer; its id is used to list that customer's pets.
     */
    private Customer service;
    private Booking booking;
    /**
     * Set on each pet click and indexed by dialog position in onConfirm, so it must be the same
     * list the selection dialog was shown with.
     */
    List<Pet> pets;
    private List<Pet> selectedPets = new ArrayList<>();

    // list of id of selected service menu
    private List<Integer> selectedMenuIds = new ArrayList<>();

    /**
     * Doubles as the editable flag, because setEditable shows this button only when the record can
     * be edited.
     */
    private boolean isAddColorVisible() {
        return (addColorButton.getVisibility() == View.VISIBLE);
    }

    /**
     * Redraws the service icons and select button from the current selectedMenuIds.
     */
    private void refreshServiceMenu() {
        WidgetUtil.showServiceIcons(getActivity(), serviceLayout, selectServiceButton, selectedMenuIds);
    }

    /**
     * The error names "color" in the AlriRex flavor and "item" in other flavors.
     */
    boolean validateHairColors() {
        if (hairColorAdapter.hasValidEntries()) {
            return true;
        } else {
            // unselected hair color found
            showError(getString(R.string.msg_mandate_common, getString(AppFlavor.isAlriRex() ? R.string.color : R.string.item)));
            return false;
        }
    }

    /**
     * Persists colors, stylist, memo, menus and, in the pet flavor, pets.
     */
    void saveBooking(boolean complete) {
        // color
        HairColorMgr.deleteByBooking(booking);

        for (ColorMix hc : hairColors) {
            // Rows with an empty color are skipped rather than saved.
            if (FormatUtil.isEmpty(hc.getColor())) {
                continue;
            } else {
                HairColorMgr.insertHairColor(hc);
            }
        }
        // stylist
        KennelSchedule k;
        // With no stylist assigned, the booking is a kennel stay and gets a KennelSchedule built
        // here with id -11 and the kennel label.
        if (!booking.isStylistUnassigned()) {
            k = stylistSpinner.getSelectedItem();
        } else {
            k = new KennelSchedule();
            k.setId(-11);
            k.setName(getString(R.string.kennel));
        }
        booking.setStylistId(k.getId());
        booking.setStylist(k);

        // memo
        booking.setServiceCompleteFlg(true);
        // The booking is marked complete on every save, whatever the argument.
        booking.setMemo(memoInput.getText().toString());

        // service menu
        List<BookingServiceMenu> newList = new ArrayList<BookingServiceMenu>();
        // Ids not found in AppDataCache are left out, so the saved menu list can be shorter than
        // selectedMenuIds.
        for (Integer id : selectedMenuIds) {
            BookingServiceMenu vsm = new BookingServiceMenu();
            ServiceMenu m = AppDataCache.getItem(id);
            if (m != null) {
                vsm.setServiceMenu(m);
                vsm.setServiceMenuName(vsm.getServiceMenu().getMenu());
                vsm.setBookingId(booking.getId());
                vsm.setServiceMenuMasterId(id);
                newList.add(vsm);
                AppLog.logDebug(TAG, "menu checked id : " +  vsm.getServiceMenuMasterId());
            }
        }
        booking.setServiceMenuList(newList);

        // The pets are saved only after the booking update.
        BookingDao.updateBooking(booking);
        Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
        // save pets only in pet flavor
        if (AppFlavor.isTapGroom()) {
            PetUtil.savePetsForBooking(selectedPets, booking, true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){

        // refresh data
        booking = ((ServiceRecordActivity)getActivity()).booking;
        if (booking == null && savedInstanceState != null) {
            booking = (Booking)savedInstanceState.getSerializable("booking");
        }

        // hair color
        hairColorList = (ListView)rootView.findViewById(R.id.hair_color_list);
        addColorButton = (ImageButton)rootView.findViewById(R.id.button_add_color);
        addColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.logDebug(TAG, "adding color");
                ColorMix vc = new ColorMix();
                // New colors are tied to this booking so they save with it, and the list scrolls
                // to the appended last row.
                vc.setBookingId(booking.getId());
                hairColorAdapter.addItem(vc);
                hairColorList.smoothScrollToPosition(hairColors.size()-1);
            }
        });

        // This dereferences the booking without a null check, so a booking must be available by
        // this point.
        service = booking.getCustomer();
        AppLog.logDebug(TAG, service.getId() + ":" + service.getName());

        nameView.setText(service.getName());
        stylistSpinner.selectStylist(booking.getStylist());

        // kennel check in/out vs appointment time
        rootView.findViewById(R.id.appointment_time_layout).setVisibility(booking.isStylistUnassigned() ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.kennel_time_layout).setVisibility(booking.isStylistUnassigned() ? View.VISIBLE : View.GONE);

        if (!booking.isStylistUnassigned()) {
            // appointment
            serviceDateView.setText(FormatUtil.formatDate(booking.getStartDateTime()));
            startTimeView.setText(FormatUtil.formatTime(booking.getStartDateTime()));
            endTimeView.setText(FormatUtil.formatTime(booking.getEndDateTime()));
        } else {
            //stay in kennel
            kennelCheckInTimeView.setText(FormatUtil.formatTime(booking.getStartDateTime()));
            kennelCheckOutTimeView.setText(FormatUtil.formatTime(booking.getEndDateTime()));

            kennelCheckInDateView.setText(FormatUtil.formatDate(booking.getStartDateTime()));
            kennelCheckOutDateView.setText(FormatUtil.formatDate(booking.getEndDateTime()));
        }

        memoInput.setText(booking.getMemo());
        showFee(booking.getFee());

        // list items
        hairColors = HairColorMgr.listByBookingId(booking.getId());

        // pet flavor only
        if (AppFlavor.isTapGroom()) {
            List<Pet> pets = PetUtil.findPetsByBooking(booking);
            selectedPets = pets;
            petInput.setText(PetUtil.joinNamesWithBreeds(pets));
        }

        // A completed booking opens read-only.
        setEditable(!booking.isServiceComplete());

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // Takes the booking as soon as the fragment is attached to its ServiceRecordActivity.
        booking = ((ServiceRecordActivity)activity).booking;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.service_record_info_fragment, container, false);

        booking = ((ServiceRecordActivity)getActivity()).booking;

        stylistSpinner = (StylistSpinner)rootView.findViewById(R.id.stylist_select_spinner);
        serviceDateView = (TextView)rootView.findViewById(R.id.service_date);
        startTimeView = (TextView)rootView.findViewById(R.id.start_time);
        endTimeView = (TextView)rootView.findViewById(R.id.end_time);
        memoInput = (EditText)rootView.findViewById(R.id.memo);
        nameView = (TextView)rootView.findViewById(R.id.name);
        feeView = (TextView)rootView.findViewById(R.id.fee);

        // setup kennel check in and out section
        kennelCheckInDateView = (TextView)rootView.findViewById(R.id.kennel_check_in_date);
        kennelCheckInTimeView = (TextView)rootView.findViewById(R.id.kennel_check_in_time);
        kennelCheckOutDateView = (TextView)rootView.findViewById(R.id.kennel_check_out_date);
        kennelCheckOutTimeView = (TextView)rootView.findViewById(R.id.kennel_check_out_time);

        // pet selection (pet flavor only)
        if (AppFlavor.isTapGroom()) {
            rootView.findViewById(R.id.pet_layout).setVisibility(View.VISIBLE);
            petInput = (EditText)rootView.findViewById(R.id.pet);
            // TYPE_NULL keeps the keyboard away, so a tap opens the pet dialog instead of typing.
            petInput.setInputType(InputType.TYPE_NULL);
            petInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // editable?
                    if (!isAddColorVisible()) return;

                    // The customer's pets are reloaded on every tap, so the dialog shows current
                    // data.
                    pets = PetMgr.listByCustomerFiltered(service.getId(), true);
                    if (pets.size() == 0) {
                        showErrorRes(R.string.msg_no_pet_registered);
                        return;
                    } else {
                        PetUtil.showPetSelectDialog(getActivity(), ServiceRecordInfoFragment.this, pets, selectedPets, booking);
                    }
                }
            });
        }

        // service menu (service)
        selectServiceButton = (Button)rootView.findViewById(R.id.select_service);
        serviceLayout = (LinearLayout)rootView.findViewById(R.id.service_layout);
        selectServiceButton.setOnClickListener(serviceClickListener);
        serviceLayout.setOnClickListener(serviceClickListener);

        // vaccination (pet flavor only)
        rootView.findViewById(R.id.vaccination_layout).setVisibility(AppFlavor.isTapGroom() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.vaccination_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first selected pet's vaccination history is opened.
                if (selectedPets == null || selectedPets.size() == 0) {
                    showError(String.format(getString(R.string.msg_common_select), getString(R.string.pet)));
                } else {
                    Intent i = new Intent(getActivity(), PetVaccinationActivity.class);
                    i.putExtra("pet", selectedPets.get(0));
                    startActivity(i);
                }
            }
        });

        return rootView;
    }

    private AlertDialog dialog;
    /**
     * The dialog gets the editable flag and the shared id list; it is shown only when one was
     * created and it is not already open.
     */
    private View.OnClickListener serviceClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            dialog = WidgetUtil.createServiceMenuDialog(getActivity(), booking, isAddColorVisible(), selectedMenuIds, ServiceRecordInfoFragment.this);
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onActivityCreated when the activity has no booking.
        outState.putSerializable("booking", booking);
    }

    /**
     * A null fee shows the not-available text; otherwise the formatted number becomes a link to
     * the related payment.
     */
    void showFee(Double fee) {
        AppLog.logDebug(TAG, "setting fee : " + (fee == null ? "null" : fee));
        if(fee != null) {
            // setup clickable span
            final SpannableStringBuilder sb = new SpannableStringBuilder(FormatUtil.formatNumber(fee));
            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    AppLog.logDebugFormatted(TAG, "click %d", booking.getPaymentId());
                    // show related payment if exists
                    Invoice p = PaymentMgr.findById(((ServiceRecordActivity) getActivity()).booking.getPaymentId());
                    if (p != null) {
                        Intent i;
                        if (p.isUnpaidInvoice()) {
                            i = new Intent(getActivity(), InvoiceReviewActivity.class);
                        } else {
                            i = new Intent(getActivity(), PaymentReviewActivity.class);
                        }
                        Calendar c = Calendar.getInstance();
                        c.setTime(p.isUnpaidInvoice() ? p.getInvoiceIssueDate() : p.getPaymentDateTime());
                        c.set(Calendar.DAY_OF_MONTH, 1);
                        i.putExtra("start", c.getTime());
                        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                        i.putExtra("selectedId", ((ServiceRecordActivity) getActivity()).booking.getPaymentId());
                        i.putExtra("end", c.getTime());
                        startActivity(i);
                    }
                    feeView.invalidate();
                }
            };
            sb.setSpan(cs, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            feeView.setMovementMethod(LinkMovementMethod.getInstance()); // without LinkMovementMethod, link can not click
            feeView.setText(sb);
        } else {
            feeView.setText(getString(R.string.not_available));
        }
    }

    /**
     * Also resets selectedMenuIds from the booking's saved menu list, so picks not yet saved are
     * dropped.
     */
    void setEditable(boolean editable) {
        addColorButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        ((BaseActivity)getActivity()).setViewsEnabled(editable, stylistSpinner, memoInput);

        selectedMenuIds = new ArrayList<>();
        for (BookingServiceMenu bsm : booking.getServiceMenuList()) {
            selectedMenuIds.add(bsm.getServiceMenuMasterId());
        }
        AppLog.logDebugFormatted(TAG, "serviceMenuSize %d", selectedMenuIds.size());
        refreshServiceMenu();
        // The select button appears only on an editable record with no menus; otherwise taps on
        // the icon row open the dialog.
        selectServiceButton.setVisibility((!editable || booking.getServiceMenuList().size() > 0) ? View.GONE : View.VISIBLE);

        // The adapter is rebuilt so its editable flag matches.
        hairColorAdapter = new HairColorAdapter(getActivity(), hairColors, editable);
        hairColorList.setAdapter(hairColorAdapter);
    }

    /**
     * Keys in pos are positions in pets, and only entries set to true count. For example, {0:true,
     * 2:false, 3:true} selects pets 0 and 3.
     */
    @Override
    public void onConfirm(SparseBooleanArray pos) {
        // Replaces the selection rather than adding to it.
        selectedPets = new ArrayList<Pet>();
        for (int idx = 0; idx < pos.size(); idx++) {
            if (pos.valueAt(idx)) {
                int key = pos.keyAt(idx);
                AppLog.logDebugFormatted(TAG, "selected pos : %d", key);
                selectedPets.add(pets.get(key));
            }
        }
        petInput.setText(PetUtil.joinNamesWithBreeds(selectedPets));
    }

    @Override
    public void onCancel() {
        // do nothing
    }

    @Override
    public void onSelectionConfirmed() {
        refreshServiceMenu();
    }
}
