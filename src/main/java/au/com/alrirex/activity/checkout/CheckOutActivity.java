/*
 * Runs the checkout screen, where a sale is built from bookings, goods and gift vouchers and is
 * then paid, edited, deleted, refunded or reverted. initContent reads the intent extras (booking,
 * payment and the refund, delete and invoice-list flags), sets up a summary pane and an item pane,
 * and wires every button. On tablets both panes show side by side; on phones they are the two
 * pages of a ViewPager. Items reach CheckOutListAdapter from the picker dialogs, barcode scans,
 * and the schedule and appointment screens. Pay or Save copies the form into an Invoice and hands
 * it to PaymentActivity, and onActivityResult dispatches on the request code to add returned
 * items, set the payer, open the receipt, and then reset the form or finish. The payment, booking,
 * payer and reward fields are shared by these handlers, and the discount toggles store their
 * choice in Preferences.
 */
package au.com.alrirex.activity.checkout;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.account.InvoiceReviewActivity;
import au.com.alrirex.activity.account.PaymentReviewActivity;
import au.com.alrirex.activity.admin.masterdata.GiftVoucherMasterActivity;
import au.com.alrirex.activity.admin.masterdata.GiftVoucherMasterListAdapter;
import au.com.alrirex.activity.admin.masterdata.GoodsMasterActivity;
import au.com.alrirex.activity.admin.masterdata.GoodsMasterExpandableListAdapter;
import au.com.alrirex.activity.admin.masterdata.PaymentMethodActivity;
import au.com.alrirex.activity.admin.masterdata.StylistActivity;
import au.com.alrirex.activity.customer.CustomerSearchActivity;
import au.com.alrirex.activity.schedule.AppointmentActivity;
import au.com.alrirex.activity.schedule.ScheduleActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.GiftVoucherMasterMgr;
import au.com.alrirex.dao.GiftVoucherRedeemDao;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.GoodsSaleMgr;
import au.com.alrirex.dao.LoyaltyRedeemMgr;
import au.com.alrirex.dao.PaymentMethodMgr;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.model.GiftVoucherMaster;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.LoyaltyReward;
import au.com.alrirex.model.SaleItem2;
import au.com.alrirex.model.SaleItem3;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.CommonUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemTimeUtil;
import au.com.alrirex.util.widget.DatePickerUtil;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import au.com.alrirex.util.widget.SingleChoiceDialog;
import au.com.alrirex.util.widget.StylistSpinner;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import net.tapgroom.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements SingleChoiceDialog.ChoiceListener so the loyalty reward dialog opened by
 * loadLoyaltyRewards reports the picked row back through onChoiceSelected.
 */
public class CheckOutActivity extends BaseActivity implements SingleChoiceDialog.ChoiceListener{
	
	
	private ListView checkoutList;
	private CheckOutListAdapter checkoutAdapter;

	/**
	 * The invoice being built or edited. It is null for a fresh sale until Pay or Save creates
	 * one, comes from the "payment" extra when an existing sale is opened, and is set back to null
	 * by resetForm.
	 */
	private Invoice payment;
	/**
	 * The booking handed in by the caller, or the last one returned from the schedule, walk-in or
	 * booking edit screens. The pay handler compares it by id to send the edited copy back.
	 */
	private Booking booking;
	
	/**
	 * Customer id behind the payer field. Null means no payer is chosen, and -10 is the id the
	 * walk-in flow gives its generated customer.
	 */
	Integer payerId;
	EditText paymentDate;
	EditText paymentTime;
	EditText memo;
	private TextView paymentNo;
	EditText payer;
	private StylistSpinner stylistSpinner;

	private boolean refund;
	private boolean deleteAction;

	/**
	 * Request codes for startActivityForResult. The pay, receipt, walk-in and refund flows use the
	 * literal codes 3, 4, 5 and 7, and onActivityResult also handles 6.
	 */
	private int scheduleRequest = 1;
	private int customerRequest = 2;

	private EditText totalDiscount;
	private MaterialButtonToggleGroup discountUnitGroup;

    MaterialButtonToggleGroup discountTypeGroup;

	/**
	 * controlView is the summary pane, with the form fields and totals; listLayout is the item
	 * pane, with the sale list and memo. Tablets find both in the checkout layout, while phones
	 * inflate them and show them as the two ViewPager pages.
	 */
	View controlView;
	View listLayout;
	/**
	 * Assigned only in the phone branch of initContent, so every page switch checks it for null.
	 * Page 0 is the summary and page 1 the item list.
	 */
	ViewPager viewPager;

    /**
     * Discount rewards of the current payer, in the same order the reward dialog lists them;
     * onChoiceSelected picks from this list by index.
     */
    List<LoyaltyReward> loyaltyRewards;
    /**
     * The reward picked in the dialog. It is handed to PaymentActivity with the invoice, and the
     * discount clear button sets it to null.
     */
    LoyaltyReward loyaltyReward;
	/**
	 * When false, the next check event on the discount type group skips storing the mode in
	 * Preferences and sets this flag back to true.
	 */
	private boolean discountListening = true;

	// barcode data received through the event bus
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onScan(capture.client.DevicePropertyEvent event) {
		// Runs on the main thread because addGoodsByCode changes views; the scanned text is used
		// as the barcode to look up.
		AppLog.logDebug(logTag, "onScan() called with: event = [" + event + "]");
		String data = event.getProperty().getText()	;
        String source = event.getProperty().getType().getName();
		AppLog.logDebugFormatted(logTag,"onScan data : %s dataSource : %s",data, source);
		addGoodsByCode(data);
	}
	/**
	 * Looks the code up as a goods barcode. On a match it appends a new sale item, scrolls the
	 * list to it, and switches phones to the item page. Both the event-bus scanner and the camera
	 * scan result in onActivityResult come through here.
	 */
	private void addGoodsByCode(String data) {
		Goods item = GoodsMasterMgr.findByBarcode(data);
		if (item == null) {
            showErrorRes(R.string.msg_scanned_goods_not_found);
		} else {
			SaleItem2 saleItem2 = new SaleItem2();
			saleItem2.setGoodsId(item.getId());
			saleItem2.setGoods(item);
			checkoutAdapter.addItem(saleItem2);
			checkoutList.setSelection(checkoutAdapter.getItems().size()-1);
			
			if (viewPager != null) {
				viewPager.setCurrentItem(1, true);
			}
		}
	}

    /**
     * Shared by Pay and Save. It validates the item list, copies the form into the invoice, splits
     * the items by type and starts PaymentActivity with request code 3; onActivityResult handles
     * the outcome.
     */
    private View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			// Builds other than the TapPos app stop here when isWithinTrialLimit(2) is false.
			if (!AppFlavor.isTapPosApp() && !isWithinTrialLimit(2)) {
				return;
			} 
			// An empty list sends phones back to the summary page, which holds the item selection
			// buttons, before the error is shown.
			if (checkoutAdapter.getItems().size() == 0) {
				if (viewPager != null) {
					viewPager.setCurrentItem(0, true);
				}
				showErrorRes(R.string.msg_mandate_item_to_check_out);
				return;
			}
			if (!checkoutAdapter.isComplete()) {
				showErrorRes(R.string.msg_mandate_quantity_price);
				return;
			}
			if (viewPager != null) {
				viewPager.setCurrentItem(0, true);
			}

			// A fresh sale gets a new Invoice here, while an edited one keeps its id. That id
			// later tells the result handler whether to open a receipt for a new sale or just
			// finish.
			if (payment == null) {
				payment = new Invoice();
			}
			// Date and time come from the two form fields through getPaymentDateTime, which falls
			// back to now for either part that fails to parse.
			payment.setPaymentDateTime(getPaymentDateTime());
			payment.setPaymentNo(CommonUtil.parseViewInteger(paymentNo));
			payment.setCustomerId(payerId);
			payment.setCustomerName(payer.getText().toString());
			payment.setStylistId(stylistSpinner.getSelectedItem().getId());
			if (memo != null) {
				payment.setMemo(memo.getText().toString());
			}

            List<Booking> serviceSales = new ArrayList<>();
            List<SaleItem2> goodsSales = new ArrayList<>();
            List<GiftVoucher> voucherSales = new ArrayList<>();
            // Each item goes to one of three lists by type: Booking first, then SaleItem2 for
            // goods, and anything else is cast to GiftVoucher. The adapter must therefore hold
            // only these three kinds.
            for (SaleItem3 saleItem : checkoutAdapter.getItems()) {
				if (saleItem instanceof Booking) {
                    Booking booking = (Booking) saleItem;
                    serviceSales.add(booking);
                    // When the item is the booking the caller passed in, its edited copy goes into
                    // this activity's own intent and into a RESULT_CANCELED result. A caller that
                    // started checkout for a result then gets the current booking back even if the
                    // screen closes without a completed payment. A completed payment replaces this
                    // with RESULT_OK in onActivityResult.
                    if (CheckOutActivity.this.booking != null &&
                            booking.getId() != null && booking.getId().equals(CheckOutActivity.this.booking.getId())) {
                        AppLog.logDebug(logTag, "booking set : " + CheckOutActivity.this.booking.getFee());
                        getIntent().putExtra("booking", booking);
						setResult(RESULT_CANCELED, new Intent().putExtra("booking", booking));
                    }
				} else if (saleItem instanceof SaleItem2) {
					SaleItem2 saleItem2 = (SaleItem2) saleItem;
					goodsSales.add(saleItem2);
					AppLog.logDebug(logTag, "DEBUG2 : " + saleItem2.getGoods());
				} else {
                    voucherSales.add((GiftVoucher)saleItem);
                }
			}
            payment.setServiceSaleList(serviceSales);
            payment.setGoodsSaleList(goodsSales);
            payment.setVoucherSaleList(voucherSales);
        	// The loyalty reward extra is null when no reward was chosen or the discount clear
        	// button removed it.
        	Intent payIntent = new Intent(CheckOutActivity.this, PaymentActivity.class);
			payIntent.putExtra("payment", payment);
            payIntent.putExtra("loyaltyReward", loyaltyReward);
			startActivityForResult(payIntent, 3);
		}
	};
	
	/**
	 * A refund needs a valid adapter and a positive total. After confirmation the form values are
	 * copied into the invoice and the invoice is written with its details. The receipt screen then
	 * opens with request code 7, and its return finishes this activity.
	 */
	View.OnClickListener refundClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!checkoutAdapter.isValid() || payment.getTaxTotal() <= 0.0) {
				showError(String.format(getString(R.string.msg_not_valid_common), getString(R.string.refund)));
			} else {
				if (viewPager != null) {
					viewPager.setCurrentItem(0, true);
				}
				String amount = CommonUtil.formatNumber(payment.getTaxTotal());
				showSimpleDialog(getString(R.string.confirmation),
						String.format("%s : %s ?", getString(R.string.refund), amount),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The refund time is stamped from the form fields only for a
								// non-zero total; a zero total clears it.
								if (payment.getTaxTotal() == 0) {
									payment.setRefundDateTime(null);
								} else {
									payment.setRefundDateTime(getPaymentDateTime());
								}
								payment.setPaymentNo(CommonUtil.parseViewInteger(paymentNo));
								payment.setCustomerId(payerId);
								payment.setCustomerName(payer.getText().toString());
								payment.setStylistId(stylistSpinner.getSelectedItem().getId());
								if (memo != null) {
									payment.setMemo(memo.getText().toString());
								}
								// Writes the invoice and its item details before the receipt
								// screen opens with that same invoice.
								PaymentMgr.updateWithDetails(payment);

								startReceiptSend(7);
							}
						});
			}
		}
	};
	
	/**
	 * Undoes a saved refund. Each service and goods item gets its refunded part added back, goods
	 * stock is taken down again, and the refund fields are cleared. The invoice row is then
	 * updated and the activity closes.
	 */
	View.OnClickListener revertClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String amount = CommonUtil.formatNumber(payment.getTaxTotal());
			showSimpleDialog(getString(R.string.confirmation), // title
					String.format("%s : ▼%s ?", getString(R.string.revert), amount), // body
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Adds the subtotal back to the fee and the refund tip back to the
							// tip, treating a null tip as 0. For example, fee 40 with subtotal 10,
							// and a null tip with refund tip 5, become fee 50 and tip 5.
							for (Booking serviceSale : payment.getServiceSaleList()) {
								serviceSale
										.setFee(serviceSale.getFee() + serviceSale.getSubtotal());
								serviceSale
										.setTip((serviceSale.getTip() == null ? 0 : serviceSale.getTip()) + serviceSale.getRefundTip());
								serviceSale.setRefundTip(null);
								serviceSale.setSubtotal(null);

								BookingDao.updateBooking(serviceSale);
							}
							// The count kept in staffId is added back to the quantity and, when
							// positive, taken off the master stock again. For example, quantity 1
							// with staffId 2 and stock 8 becomes quantity 3 and stock 6.
							for (SaleItem2 goodsSale : payment.getGoodsSaleList()) {
								goodsSale
										.setAmount(goodsSale.getAmount() + goodsSale.getSubtotal());
								if (goodsSale.getStaffId() > 0) {
									Goods goods = GoodsMasterMgr.findById(goodsSale.getGoodsId());
									goods.setStock(goods.getStock() - goodsSale.getStaffId());
									GoodsMasterMgr.update(goods);
								}
								goodsSale.setQuantity(goodsSale.getQuantity()+goodsSale.getStaffId());
								goodsSale.setSubtotal(null);
								goodsSale.setStaffId(null);
								GoodsSaleMgr.updateSale(goodsSale);
							}
							// A null refund time marks the invoice as not refunded, so the revert
							// button stays hidden when the refund screen next opens it.
							payment.setRefundDateTime(null);
							PaymentMgr.updateRow(payment);
							Toast.makeText(CheckOutActivity.this, "reverted", Toast.LENGTH_SHORT).show();
							finish();
						}
					});
		}
	};
	
	/**
	 * Set when the caller passed a booking. A completed payment then returns RESULT_OK with the
	 * booking and finishes, instead of resetting the form.
	 */
	private boolean fromServiceRecord;
	
	/**
	 * Lists only discount-type rewards redeemable for the customer, and opens the dialog only when
	 * at least one exists. Row i is labelled from loyaltyRewards.get(i), so the index given to
	 * onChoiceSelected maps straight back to the list.
	 */
	private void loadLoyaltyRewards(Customer customer) {
        loyaltyRewards = LoyaltyRedeemMgr.listByCustomerAndFilter(customer.getId(), true, LoyaltyRedeemMgr.RedeemFilter.Discount);
        if (loyaltyRewards.size() > 0) {
            List<String> rwds = new ArrayList<>();
            for (LoyaltyReward rwd: loyaltyRewards) {
            	rwds.add(String.format(Locale.getDefault(),"%s [ %d %s ]",rwd.getDisplayName(), rwd.getPoint(), getString(R.string.point)));
                AppLog.logDebugFormatted(logTag,"getting reward list : %s", rwd.getDisplayName());
            }
            new SingleChoiceDialog(rwds.toArray(new String[0]), 0, getString(R.string.royalty_point_redeem_available), null, getString(R.string.redeem)).show(getSupportFragmentManager(),
                    "reedeemableLoyaltyItemExists");
        }
    }

	/**
	 * Returns the screen to a blank sale after a payment. It clears the items and payer, takes the
	 * next payment number from Preferences, stamps now into date and time, and nulls the invoice
	 * so the next Pay creates a new one.
	 */
	private void resetForm() {
		checkoutAdapter.clearItems();
		paymentNo.setText(String.format(Locale.getDefault(),"%d",Preferences.getNextPaymentNo()));
		Date now = new Date();
		paymentDate.setText(CommonUtil.formatDate(now));
		paymentTime.setText(CommonUtil.formatTime(now));
		payer.setText("");
		payerId = null;
		stylistSpinner.setSelection(0, true);
		memo.setText("");
		payment = null;

		// The discount type goes back to the stored default. If this changes the checked button,
		// the group's listener zeroes the discount field and, with discountListening true, stores
		// the same mode again.
		MaterialButton buttonDiscountMode = controlView.findViewById(Preferences.getCheckoutDiscountMode() == AppConfig.mode0 ? R.id.discount_individual : R.id.discount_total);
        discountTypeGroup.check(buttonDiscountMode.getId());

		// Null text empties the field, and the TextWatcher then refreshes the totals;
		// getDiscountValue reads an empty field as 0.
		totalDiscount.setText(null);
	}
	
	/**
	 * Combines the day from the date field with the hour and minute from the time field, and
	 * either part that fails to parse falls back to the current moment. For example, a parsed day
	 * with time text for 14:30 gives that day at 14:30, with seconds and milliseconds as the
	 * parsed date had them.
	 */
	private Date getPaymentDateTime() {
		Date date = CommonUtil.parseLocalDate(paymentDate.getText().toString());
		Date time = CommonUtil.parseTime(paymentTime.getText().toString());
		if (date == null) {
			date = new Date();
		}
		if (time == null) {
			time = new Date();
		}
		Calendar dataCalendar = new GregorianCalendar();
		dataCalendar.setTime(date);
		Calendar timeCalendar = new GregorianCalendar();
		timeCalendar.setTime(time);
		dataCalendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
		dataCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
		return dataCalendar.getTime();
	}

	/**
	 * Adds a fresh copy of the booking, read by id, and fills the payer from the passed booking.
	 * The stylist is set only while the spinner is still on its blank first row, and phones then
	 * switch to the item page.
	 */
	private void loadBooking(Booking booking) {
  		checkoutAdapter.addItem(BookingDao.getBookingById(booking.getId()));
		checkoutList.setSelection(checkoutAdapter.getItems().size()-1);
  		payer.setText(booking.getCustomer().getName());
  		payerId = booking.getCustomerId();
  		if (stylistSpinner.getSelectedItemPosition() == 0) {
			stylistSpinner.selectStylistById(booking.getStylist().getId());
		}
		if (viewPager != null) {
			viewPager.setCurrentItem(1, true);
		}
	}
	
	private void openReceipt() {
		startReceiptSend(4);
	}
	
	/**
	 * Opens ReceiptSendActivity with the current invoice and the refund flag. Under code 7, used
	 * after a refund, onActivityResult shows a toast and finishes.
	 */
	private void startReceiptSend(int request) {
		Intent intent = new Intent();
		intent.setClass(this, ReceiptSendActivity.class);
		intent.putExtra("payment", payment);
		intent.putExtra("payment.action.refund", refund);
		startActivityForResult(intent,request);
	}

	@Override
	protected void preCreateSetup() {
		super.preCreateSetup();
		setTitle(R.string.check_out);
	}

	@Override
	protected void initLayout() {
	}

	/**
	 * Clears focus from the current view when a touch scroll starts, so an edit field inside a
	 * list row gives up focus before the rows move.
	 */
	protected class ClearFocusOnScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
				View currentFocus = getCurrentFocus();
				if (currentFocus != null) {
					currentFocus.clearFocus();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}
	
	/**
	 * Reads the intent extras, lays out and wires the screen, then fills it from saved state, a
	 * passed booking or a passed invoice. When there is no active payment method, it only shows an
	 * error that forwards to PaymentMethodActivity. In that case it returns before setContentView,
	 * leaving the adapter and views null.
	 */
	@Override
	protected void initContent(Bundle savedInstanceState) {
		// The three flags come from the caller; the refund flag is also given to the adapter and
		// to the receipt screen.
		boolean fromInvoiceList = getIntent().getBooleanExtra("fromInvoiceList", false);
		refund = getIntent().getBooleanExtra("payment.action.refund", false);
		deleteAction = getIntent().getBooleanExtra("payment.action.delete", false);

		if (PaymentMethodMgr.listActive().size() < 1) {
			HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(this);
			builder.setTitle(R.string.error).setMessage(getString(R.string.msg_mandate_register_common, getString(R.string.payment_method)))
					.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Reuses the current intent, with its extras, and changes only the
							// target class.
							Intent intent = getIntent();
							intent.setClass(CheckOutActivity.this, PaymentMethodActivity.class);
							startActivity(intent);
							finish();
							AppLog.logDebug(logTag, "finish activity");
						}
					});
			builder.create().show();
			return;
		}

		setContentView(R.layout.checkout);

		// Tablets show both panes in the checkout layout at once. Phones inflate them separately
		// and page between them, and only in that case is viewPager set.
		if (BaseApplication.isTablet) {
			listLayout = findViewById(R.id.checkout_list_view);
			controlView = findViewById(R.id.checkout_control_view);
		} else {
			controlView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.checkout_control, null, false);
			listLayout = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.checkout_list, null, false);

			overrideFonts(controlView);
            overrideFonts(listLayout);

			CheckoutPagerAdapter pagerAdapter = new CheckoutPagerAdapter();
			viewPager = findViewById(R.id.view_pager_main);
			PagerTabStrip pagerTabStrip = findViewById(R.id.pager_tab_strip);
			pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.orange_a400));
			pagerTabStrip.setDrawFullUnderline(true);
			viewPager.setAdapter(pagerAdapter);
		}

		// The TapPos flavour hides the booking, walk-in, booking-time and payer controls.
		if (AppFlavor.isTapPos()) {
			controlView.findViewById(R.id.button_select_booking).setVisibility(View.GONE);
			controlView.findViewById(R.id.walk_in).setVisibility(View.GONE);
			controlView.findViewById(R.id.button_set_booking_time).setVisibility(View.GONE);
			controlView.findViewById(R.id.payer_layout).setVisibility(View.GONE);
		}

		final Button buttonSelectBooking = controlView.findViewById(R.id.button_select_booking);
		final Button buttonScan = controlView.findViewById(R.id.button_scan);
		final Button buttonSelectGoods = controlView.findViewById(R.id.button_select_goods);
		// The action buttons are looked up on the activity content rather than on controlView, so
		// they sit in the checkout layout on both form factors.
		final Button buttonSave = findViewById(R.id.button_save);
		final Button buttonCancel = findViewById(R.id.button_cancel);
		final Button buttonDelete = findViewById(R.id.button_delete);
		final Button buttonPay = findViewById(R.id.button_pay);
		final Button buttonRefund = findViewById(R.id.button_refund);
		final Button buttonRefundRevert = findViewById(R.id.button_refund_revert);

		paymentDate = controlView.findViewById(R.id.payment_date);
		Date now = new Date();
		paymentDate.setText(CommonUtil.formatDate(now));
		DatePickerUtil.setDatePicker(paymentDate);
		paymentTime = controlView.findViewById(R.id.payment_time);
		paymentTime.setText(CommonUtil.formatTime(now));
		// The time field is not focusable, so touching it brings up no keyboard. On ACTION_UP a
		// TimePickerDialog opens, seeded from the field's time and in 24-hour form when the time
		// format code is "0". Returning false leaves the touch event unconsumed.
		paymentTime.setFocusable(false);
		paymentTime.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Calendar calendar = new GregorianCalendar();
					calendar.setTime(CommonUtil.parseTime(paymentTime.getText().toString()));
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int minute = calendar.get(Calendar.MINUTE);
					boolean is24 = "0".equals(Preferences.getTimeFormatCode());
					TimePickerDialog dialog = new TimePickerDialog(CheckOutActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker picker, int hourOfDay, int minuteOfHour) {
                            Calendar calendar = new GregorianCalendar();
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minuteOfHour);
                            ((EditText) view).setText(CommonUtil.formatTime(calendar.getTime()));
                        }
                    }, hour, minute, is24);
					dialog.show();
				}
				return false;
			}
		});
		paymentDate.setSingleLine(false);
		paymentTime.setSingleLine(false);
		totalDiscount = controlView.findViewById(R.id.total_discount);
		totalDiscount.setSelectAllOnFocus(true);

		controlView.findViewById(R.id.button_set_booking_time).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copies the start time of the first booking item into date and time and stops;
				// when there is no booking item, an error is shown.
				for (SaleItem3 item : checkoutAdapter.getItems()) {
					if (item instanceof Booking) {
						Booking bk = (Booking) item;
						Date time = bk.getStartDateTime();
						paymentDate.setText(CommonUtil.formatDate(time));
						paymentTime.setText(CommonUtil.formatTime(time));
						return;
					}
				}
				showErrorRes(R.string.msg_no_booking_in_payment_list);

			}
		});

		paymentNo = controlView.findViewById(R.id.payment_no);
		paymentNo.setText(Integer.toString(Preferences.getNextPaymentNo()));
		payer = controlView.findViewById(R.id.payer);
		// TYPE_NULL keeps the keyboard away, and a tap opens customer search. Its result sets the
		// payer and payerId and may open the reward dialog.
		payer.setInputType(InputType.TYPE_NULL);
		payer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CheckOutActivity.this, CustomerSearchActivity.class);
				intent.putExtra("fromBookingFlg", true);
				startActivityForResult(intent, customerRequest);
			}
		});
		payer.setSingleLine(false);
		controlView.findViewById(R.id.payer_clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				payer.setText("");
				payerId = null;
			}
		});

		// The stylist row is hidden for TapPos, or when getPaymentTypes() has at most one entry.
		if (AppFlavor.isTapPos() || AppDataCache.getPaymentTypes().size() <=1) {
			controlView.findViewById(R.id.stylist_layout).setVisibility(View.GONE);
		}
		stylistSpinner = controlView.findViewById(R.id.stylist_spinner);
		// Position 0 becomes a blank "not selected" row; loadBooking checks for position 0 to
		// decide whether to fill in the stylist.
		stylistSpinner.setTopBlank(getString(R.string.not_selected));
		controlView.findViewById(R.id.stylist_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stylistSpinner.setSelection(0, true);
			}
		});

		Button buttonReceipt = controlView.findViewById(R.id.button_receipt);
		buttonReceipt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openReceipt();
			}
		});
		// Save, Delete, Receipt, Refund and Revert start hidden; the invoice and refund branches
		// below turn on the ones they need.
		buttonSave.setVisibility(View.GONE);
		buttonDelete.setVisibility(View.GONE);
		buttonReceipt.setVisibility(View.GONE);
		buttonRefund.setVisibility(View.GONE);
		buttonRefundRevert.setVisibility(View.GONE);

		TextView total = controlView.findViewById(R.id.total);
		TextView gst= controlView.findViewById(R.id.gst);
		TextView subtotal= controlView.findViewById(R.id.subtotal);
        total.setText(CommonUtil.formatNumberWithCurrency(0D, true));
		gst.setText(CommonUtil.formatNumber(0D));
		subtotal.setText(CommonUtil.formatNumber(0D));

		// Refund mode shows the refund total and remaining sales, relabels the tax as included,
		// and hides the subtotal row.
		controlView.findViewById(R.id.refund_layout).setVisibility(refund ? View.VISIBLE : View.GONE);
		TextView refundTotal = controlView.findViewById(R.id.refund_total);
		TextView remainSales = controlView.findViewById(R.id.remain_sales);
		if (refund) {
            TextView taxLabel = controlView.findViewById(R.id.tax_label);
            taxLabel.setText(String.format("%s (%s)", getString(R.string.tax), getString(R.string.included)));
		}
		controlView.findViewById(R.id.subtotal_layout).setVisibility(refund ? View.GONE : View.VISIBLE);

		checkoutList = listLayout.findViewById(R.id.list_view);
		checkoutList.setOnScrollListener(new ClearFocusOnScrollListener());
		memo = listLayout.findViewById(R.id.memo);
		Intent intent = this.getIntent();
		booking = (Booking) intent.getSerializableExtra("booking");
		if (booking != null) {
			fromServiceRecord = true;
		}

		payment = (Invoice) intent.getSerializableExtra("payment");
		// The adapter gets the total, subtotal, tax, refund total and remaining sales views, plus
		// the refund flag.
		checkoutAdapter = new CheckOutListAdapter(this, total, subtotal, gst, refundTotal, remainSales, refund);
		// On recreation the items come from the saved bundle, so the booking and invoice items are
		// not added again below.
		if (savedInstanceState != null) {
			 @SuppressWarnings("unchecked")
			List<SaleItem3> checkoutListData = (List<SaleItem3>) savedInstanceState.getSerializable("checkoutListAdapter");
			 if (checkoutListData != null) {
				checkoutAdapter.addItems(checkoutListData);
			 }
			// An open reward dialog comes back too, and its choice indexes this list.
			loyaltyRewards = (List<LoyaltyReward>) savedInstanceState.getSerializable("loyaltyRewards");
		} else {
            if (booking != null) {
            	AppLog.logDebug(logTag, "bookin not null");
				// The item is a fresh copy read by id, while payer and stylist come from the
				// passed booking; the payer's reward dialog may open straight away.
				checkoutAdapter.addItem(BookingDao.getBookingById(booking.getId()));
				payer.setText(booking.getCustomer().getName());
				payerId = booking.getCustomerId();
				stylistSpinner.selectStylistById(booking.getStylistId());
                loadLoyaltyRewards(booking.getCustomer());
            }
		}
			if (payment != null ) {
				AppLog.logDebug(logTag, "payment not null");
				// Splits what was received. receive keeps the part not taken by the second payment
				// and receive2 gets that part, e.g. receive 100 with salesForPayment2 30 gives
				// receive 70 and receive2 30. The intent always holds the unsplit invoice, so the
				// subtraction happens once per load.
				payment.setReceive(payment.getReceive()-payment.getSalesForPayment2());
				payment.setReceive2(payment.getSalesForPayment2());
				// Outside refund mode, removeTaxFromSales runs on the invoice; refund mode skips
				// it, matching the tax label set to included above.
				if (!refund) {
					payment.removeTaxFromSales();
				}
				if (savedInstanceState == null) {
				checkoutAdapter.addItems(payment.getServiceSaleList());
				checkoutAdapter.addItems(payment.getGoodsSaleList());
                checkoutAdapter.addItems(payment.getVoucherSaleList());
				}
				paymentNo.setText(CommonUtil.integerToString(payment.getPaymentNo()));
				payer.setText(payment.getCustomerName());
				payerId = payment.getCustomerId();
				stylistSpinner.selectStylistById(payment.getStylistId());
				memo.setText(payment.getMemo());
				buttonReceipt.setVisibility(View.VISIBLE);
				// Editing a saved sale keeps its original date and time and swaps Pay for Save and
				// Delete. Coming from the invoice list, the date is set to now, Pay stays, and the
				// receipt button reads invoice.
				if (!fromInvoiceList) {
                    paymentDate.setText(CommonUtil.formatDate(payment.getPaymentDateTime()));
                    paymentTime.setText(CommonUtil.formatTime(payment.getPaymentDateTime()));
                	buttonSave.setVisibility(View.VISIBLE);
					buttonDelete.setVisibility(View.VISIBLE);
					buttonPay.setVisibility(View.GONE);

				} else {
					paymentDate.setText(CommonUtil.formatDate(new Date()));
					paymentTime.setText(CommonUtil.formatTime(new Date()));
					buttonDelete.setVisibility(View.VISIBLE);
					buttonReceipt.setText(getString(R.string.invoice));
				}
				// Refund mode overrides the buttons set above. Only Refund shows, plus Revert and
				// Receipt once a refund time exists, and item selection and discounts are hidden.
				if (refund) {
					Date date = this.payment.getRefundDateTime() == null ? new Date() : this.payment.getRefundDateTime();
					this.paymentDate.setText(CommonUtil.formatDate(date));
					this.paymentTime.setText(CommonUtil.formatTime(date));
					controlView.findViewById(R.id.checkout_item_select_layout).setVisibility(View.GONE);
					controlView.findViewById(R.id.checkout_item_border).setVisibility(View.GONE);
					controlView.findViewById(R.id.discount_layout).setVisibility(View.GONE);
					buttonRefund.setVisibility(View.VISIBLE);
					if (this.payment.getRefundDateTime() != null) {
						buttonRefundRevert.setVisibility(View.VISIBLE);
					}
					buttonPay.setVisibility(View.GONE);
					buttonSave.setVisibility(View.GONE);
					buttonDelete.setVisibility(View.GONE);
					buttonReceipt.setVisibility(payment.getRefundDateTime()==null?View.GONE:View.VISIBLE);
				}
			}

        // An opened invoice always starts in individual mode, while a new sale uses the stored
        // mode. The total discount row is shown only in total mode.
        discountTypeGroup = controlView.findViewById(R.id.discount_type_segment);
        discountTypeGroup.check((payment == null && Preferences.getCheckoutDiscountMode() != AppConfig.mode0) ? R.id.discount_total : R.id.discount_individual);
        controlView.findViewById(R.id.total_discount_layout).setVisibility(discountTypeGroup.getCheckedButtonId() == R.id.discount_individual ? View.GONE : View.VISIBLE);

        discountTypeGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if (isChecked) {
					AppLog.logDebug(logTag, "onbuttonchecked fired");
                    // Switching type zeroes the total discount and refreshes the totals before the
                    // mode is stored.
                    boolean typeIndividual = checkedId == R.id.discount_individual;
                    controlView.findViewById(R.id.total_discount_layout).setVisibility(typeIndividual ? View.GONE : View.VISIBLE);
                    totalDiscount.setText("0");
                    checkoutAdapter.refreshTotals();
					if (discountListening) {
						Preferences.setCheckoutDiscountMode(typeIndividual ? AppConfig.mode0 : AppConfig.mode1);
					} else {
					    discountListening = true;
					}
                }
            }
        });


        // A stored unit of 0 selects percent and anything else selects the amount button, which is
        // then relabelled with the currency symbol.
        MaterialButton buttonDiscountUnit = controlView.findViewById(Preferences.getCheckoutTotalDiscountUnit() == 0 ? R.id.discount_unit_percent : R.id.discount_unit_amount);
        discountUnitGroup = controlView.findViewById(R.id.discount_unit_segment);
        discountUnitGroup.check(buttonDiscountUnit.getId());
		buttonDiscountUnit = controlView.findViewById(R.id.discount_unit_amount);
        buttonDiscountUnit.setText(Preferences.getDefaultCurrencySymbol());
        discountUnitGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if (isChecked) {
                    // Changing the unit stores 0 for percent and 1 for amount, then zeroes the
                    // discount and refreshes the totals.
                    Preferences.setCheckoutTotalDiscountUnit(checkedId == R.id.discount_unit_percent ? 0 : 1);
                    totalDiscount.setText("0");
                    checkoutAdapter.refreshTotals();
                }
            }
        });

		checkoutList.setAdapter(checkoutAdapter);

		buttonSelectBooking.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.putExtra("fromCheckoutFlg", true);
				i.setClass(CheckOutActivity.this, ScheduleActivity.class);
				startActivityForResult(i, scheduleRequest);
			}
		});

		buttonScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scanning needs at least one goods record; the camera result comes back through
				// IntentIntegrator in onActivityResult.
				List<Goods> goodsList = GoodsMasterMgr.list();
				if (goodsList.size() == 0) {
					showError(getString(R.string.msg_mandate_register_common, getString(R.string.goods)));
		        } else {
		        	IntentIntegrator integrator = new IntentIntegrator(CheckOutActivity.this);
					integrator.setOrientationLocked(false);
		        	integrator.initiateScan();
		        }
			}
		});

		buttonSelectGoods.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				List<Goods> goodsList = GoodsMasterMgr.list();
				if (goodsList.size() == 0) {
					showErrorWithListener(getString(R.string.msg_mandate_register_common, getString(R.string.goods)),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
										Intent intent = new Intent(
												CheckOutActivity.this,
												GoodsMasterActivity.class);
										startActivity(intent);
								}
							});
		        } else {
					LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View goodsListView = li.inflate(R.layout.goods_master_list, null);

					// The picker dialog is at least 700 density-independent pixels wide on tablets
					// and 95% of the screen width on phones; a 1080-pixel-wide phone screen gives
					// 1026 pixels.
					if (BaseApplication.isTablet) {
						goodsListView.setMinimumWidth((int)(700*BaseApplication.density));
					} else {
						goodsListView.setMinimumWidth((int)(BaseApplication.screenWidth*0.95));
					}
					final SearchView searchView = goodsListView.findViewById(R.id.goods_search);
					
					HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(CheckOutActivity.this);
					builder.setView(goodsListView);
					builder.setTitle(R.string.goods_list);
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        				imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        				dialog.dismiss();
	                    }
					});
					final AlertDialog alert = builder.create();
					// The keyboard stays hidden when the dialog opens, and the search view gives
					// up focus to the list below.
					alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					alert.show();
					
					AppLog.logDebug(logTag,"gmList size() " + goodsList.size());
					final ExpandableListView gmListView = goodsListView.findViewById(R.id.GoodsListView);
					final GoodsMasterExpandableListAdapter gmListAdapter = new GoodsMasterExpandableListAdapter(
							CheckOutActivity.this, goodsList, gmListView);
					gmListView.setAdapter(gmListAdapter);
					gmListView.setTextFilterEnabled(true);
					// Every group is expanded so all goods are visible, and typing in the search
					// view filters them through the adapter's filter.
					for (int i = 0; i < gmListAdapter.getGroupCount(); i++) {
						gmListView.expandGroup(i);
					}

					searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
						@Override
						public boolean onQueryTextChange(String query) {
							AppLog.logDebugFormatted(logTag, "filter newText enter : %s", query);
							gmListAdapter.getFilter().filter(query);
							AppLog.logDebugFormatted(logTag, "filter expand list # %d ", query.length());
							return true;
						}
						
						@Override
						public boolean onQueryTextSubmit(String query) {
							return false;
						}

					});
					searchView.clearFocus();
					gmListView.requestFocus();
					// Picking a goods row appends a new sale item for it, hides the keyboard,
					// closes the dialog, and shows the item page on phones.
					gmListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						@Override
						public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, 
								int childPosition, long id) {
							checkoutList.clearFocus();
							Goods item = (Goods)gmListAdapter.getChild(groupPosition, childPosition);
							SaleItem2 saleItem2 = new SaleItem2();
							saleItem2.setGoodsId(item.getId());
							saleItem2.setGoods(item);
							checkoutAdapter.addItem(saleItem2);
							checkoutList.setSelection(checkoutAdapter.getItems().size()-1);
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		       					imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		       					alert.dismiss();
							
							if (viewPager != null) {
								viewPager.setCurrentItem(1, true);
							}

				       		return false;
				       	}

					});
				}
			}
		});

		controlView.findViewById(R.id.button_gift_voucher).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only voucher masters returned by listVouchers(true) are offered; an empty list
				// leads to the voucher master screen instead.
				List<GiftVoucherMaster> voucherMasterList = GiftVoucherMasterMgr.listVouchers(true);
				if (voucherMasterList.size() == 0) {
					showErrorWithListener(getString(R.string.msg_mandate_register_common, getString(R.string.gift_voucher)),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent intent = new Intent(
											CheckOutActivity.this,
											GiftVoucherMasterActivity.class);
									startActivity(intent);
								}
							});
		        } else {
					LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View dialogView = li.inflate(R.layout.gift_voucher_master_list, null);
					overrideFonts(dialogView);

					if (BaseApplication.isTablet) {
						dialogView.setMinimumWidth((int)(700*BaseApplication.density));
					} else {
						dialogView.setMinimumWidth((int)(BaseApplication.screenWidth *0.95));
					}
					View dragHandler = dialogView.findViewById(R.id.header_drag_handle);
					dragHandler.setVisibility(View.GONE);

					HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(CheckOutActivity.this);
					builder.setView(dialogView);
					builder.setTitle(R.string.gift_voucher_list);
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					final AlertDialog alert = builder.create();
					alert.show();

					AppLog.logDebug(logTag,"gmList size() " + voucherMasterList.size());
					final GiftVoucherMasterListAdapter voucherMasterListAdapter = new GiftVoucherMasterListAdapter(CheckOutActivity.this);
					voucherMasterListAdapter.setItems(new ArrayList<BaseEntity>(voucherMasterList));
					voucherMasterListAdapter.hideDragHandles();
					final ListView gmListView = dialogView.findViewById(R.id.giftVoucherMasterListView);
					gmListView.setAdapter(voucherMasterListAdapter);

					gmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
							checkoutList.clearFocus();
							GiftVoucherMaster voucherMaster = voucherMasterListAdapter.getItem(position);
							GiftVoucher voucher = new GiftVoucher();
							voucher.setGiftVoucherMaster(voucherMaster);
							checkoutAdapter.addItem(voucher);
							checkoutList.setSelection(checkoutAdapter.getItems().size()-1);
							alert.dismiss();

							if (viewPager != null) {
								viewPager.setCurrentItem(1, true);
							}
						}
					});
				}
			}
		});

		buttonPay.setOnClickListener(payClickListener);
		buttonSave.setOnClickListener(payClickListener);
		buttonRefund.setOnClickListener(refundClickListener);
		buttonRefundRevert.setOnClickListener(revertClickListener);
		
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Deletion is refused when any saved voucher item already has redemptions.
				for (SaleItem3 item : checkoutAdapter.getItems()) {
					if (item instanceof GiftVoucher) {
						GiftVoucher voucher = (GiftVoucher) item;
						if (voucher.getId() != null && GiftVoucherRedeemDao.findByGiftVoucherId(voucher.getId()).size() > 0) {
							showErrorRes(R.string.msg_voucher_already_redeemed);
							return;
						}
					}
				}

				HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(CheckOutActivity.this);
				builder.setTitle(R.string.confirmation);
				// An invoice with a payment type gets a three-way choice: Yes deletes it, No only
				// resets its payment fields, and Cancel does nothing. Other invoices get only Yes
				// and Cancel.
				builder.setMessage(payment.isInvoiceFlg() && payment.hasPaymentType() ? R.string.msg_delete_payment_with_invoice : R.string.msg_confirm_delete);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						PaymentMgr.delete(payment);
						Toast.makeText(CheckOutActivity.this, R.string.msg_deleted, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
				builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				if (payment.isInvoiceFlg() && payment.hasPaymentType()) {
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							PaymentMgr.resetPaymentFields(payment);
							Toast.makeText(CheckOutActivity.this, R.string.msg_saved, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
				builder.create().show();
			}
		});
		
		controlView.findViewById(R.id.walk_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// create booking entity to go to appointment activity
				if (AppDataCache.getPaymentTypes().size() == 0) {
					new HeaderAlertDialogBuilder(CheckOutActivity.this)
							.setTitle(R.string.error)
							.setMessage(getString(R.string.msg_mandate_register_common, getString(R.string.stylist)))
							.setCancelable(false)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											Intent intent = getIntent();
											intent.setClass(CheckOutActivity.this, StylistActivity.class);
											startActivity(intent);
											finish();
											AppLog.logDebug(logTag, "finish activity");
										}
									}).create().show();
					return;
				}

				Booking booking = new Booking();
				// The generated customer has id -10, the same id onActivityResult gives payerId
				// when a walk-in booking returns without a payer.
				Customer c = new Customer(-10);
				booking.setCustomerId(c.getId());
				booking.setCustomer(c);
				KennelSchedule stylist = AppDataCache.getPaymentTypes().get(0);
				booking.setStylist(stylist);
				booking.setStylistId(stylist.getId());

				// The end is now, rounded down to a quarter hour and clamped to the stylist's end
				// time for the weekday. For example, 10:37 gives interval 7 and so 10:30; with a
				// 10:00 end time it becomes 10:00, and the booking starts at 9:00.
				Calendar endTime = Calendar.getInstance();
				int minute = endTime.get(Calendar.MINUTE);
				int interval = minute % 15;
				endTime.set(Calendar.MINUTE, minute - interval);
				endTime.set(Calendar.SECOND, 0);
				endTime.set(Calendar.MILLISECOND, 0);
				if (SystemTimeUtil.isTimeAfter(endTime.getTime(), stylist.getEndTime(endTime.get(Calendar.DAY_OF_WEEK)))) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(stylist.getEndTime(endTime.get(Calendar.DAY_OF_WEEK)));
					endTime.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
					endTime.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
				}
				booking.setEndDateTime(endTime.getTime());

				// start one hour before the end
				endTime.add(Calendar.HOUR_OF_DAY, -1);
				booking.setStartDateTime(endTime.getTime());

				Intent i = new Intent();
				i.putExtra("booking", booking);
				i.putExtra("fromCheckoutFlg", true);
				i.setClass(CheckOutActivity.this, AppointmentActivity.class);

				// The appointment screen returns the booking under request code 5, and it is
				// appended as a sale item there.
				startActivityForResult(i, 5);
			}
		});
		
		totalDiscount.clearFocus();
		// Every edit of the total discount refreshes the totals.
		totalDiscount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				checkoutAdapter.refreshTotals();
			}
		});
		controlView.findViewById(R.id.discount_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clears both the discount text and the chosen reward, so PaymentActivity receives
				// no reward afterwards.
				totalDiscount.setText("0");
                loyaltyReward = null;
			}
		});

	}

	@Override
	protected void refresh() {
		super.refresh();
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Dispatches on the request code. Scan results are checked first, because
		// parseActivityResult returns null for any other request. The other branches handle the
		// schedule (1), customer search (2), payment (3), walk-in (5), booking edit (6) and refund
		// receipt (7).
		AppLog.logDebugFormatted(logTag, "onActivityResult req %d result %d fromServiceRecord %b payment null? %b",requestCode, resultCode, fromServiceRecord,payment==null);
		
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			String contents = scanResult.getContents();
			// Null contents mean the scan was cancelled.
			if (contents == null) {
				Toast.makeText(this, R.string.cancel, Toast.LENGTH_LONG).show();
			} else {
				addGoodsByCode(contents);				
			}
		} else if(requestCode == scheduleRequest && resultCode == RESULT_OK) {
			AppLog.logDebug(logTag, "return from schedule : ");
			booking = (Booking) intent.getSerializableExtra("booking");
			boolean dup = false;
			// A booking already in the list under the same id is rejected rather than added twice.
			for (SaleItem3 item : checkoutAdapter.getItems()) {
				if (item instanceof Booking) {
					Booking bk = (Booking) item;
					if (bk.getId() != null && bk.getId().equals(booking.getId())) {
						dup = true;
						break;
					}
				}
			}
			if (dup) {
				showErrorRes(R.string.msg_booking_already_in_checkout_list);
			}else {
				loadBooking(booking);
			}
		} else if(requestCode == 5 && resultCode == RESULT_OK) {
			AppLog.logDebug(logTag, "return from walkin appointment : ");
			booking = (Booking) intent.getSerializableExtra("booking");
			checkoutAdapter.addItem(booking);
			checkoutList.setSelection(checkoutAdapter.getItems().size()-1);
			// Only an empty payer is replaced by the walk-in label and id -10.
			if (payerId == null) {
				payerId = -10;
				payer.setText(getString(R.string.walk_in));
			}
			if (viewPager != null) {
				viewPager.setCurrentItem(1, true);
			}
		} else if (requestCode == customerRequest && intent != null) {
			// Customer search replies with the chosen customer, which also brings up the reward
			// dialog for that customer.
			Customer customer = (Customer)intent.getSerializableExtra("customerEntity");
			payer.setText(customer.getName());
			payerId = customer.getId();
            loadLoyaltyRewards(customer);
		} else if (requestCode == 3 && resultCode == RESULT_OK) {
                // checking if goods for refill exists.
                List<String> refillGoods = new ArrayList<>();
                // Collects each goods item whose master stock is below its replenish point; stock
                // 3 with replenish point 5 adds the goods name followed by "( < 5 )" to the toast.
                for (SaleItem3 item : checkoutAdapter.getItems()) {
                    if (item instanceof SaleItem2) {
                        SaleItem2 s = (SaleItem2) item;
                        Goods goods = GoodsMasterMgr.findById(s.getGoodsId());
                        if (goods != null && goods.getReplenishPoint() != null &&  goods.getReplenishPoint() > goods.getStock()) {
                            refillGoods.add(goods.getName() + " ( < " + goods.getReplenishPoint() + " )");
                        }
                    }
                }
                if (refillGoods.size() > 0) {
                    Toast.makeText(this, getString(R.string.msg_refill_stock, CommonUtil.joinList(refillGoods, ", ")), Toast.LENGTH_LONG).show();
                }

				// A new invoice with no id yet is replaced by the saved copy from PaymentActivity
				// and its receipt opens; an edited invoice just closes the screen.
				if (payment != null && payment.getId() == null && intent != null) {
					payment = (Invoice) intent.getSerializableExtra("payment");
					payment.removeTaxFromSales();
					// The receipt intent is built from payment here, before resetForm sets payment
					// to null.
					openReceipt();
					// A checkout started from a service record returns RESULT_OK with the booking
					// and closes; otherwise the form resets for the next sale.
					if (fromServiceRecord) {
						AppLog.logDebug(logTag, "back to SR");
						intent.putExtra("booking", booking);
						setResult(RESULT_OK, intent);
						finish();
						AppLog.logDebug(logTag, "checkout finished");
					} else {
						resetForm();
					}
				} else {
					finish();
				}
		} else if (requestCode == 6 && resultCode == RESULT_OK) {
			AppLog.logDebug(logTag, "return from booking edit");
			booking = (Booking) intent.getSerializableExtra("booking");
			// The edited booking replaces its old item: removeBooking drops it, and loadBooking
			// adds a fresh copy read by id.
			checkoutAdapter.removeBooking(booking);
			loadBooking(booking);
		} else if (requestCode == 7) {
			// Any result from the refund receipt screen shows a saved toast and closes the
			// activity.
			Toast.makeText(this, getString(R.string.msg_saved), Toast.LENGTH_SHORT).show();
			AppLog.logDebug(logTag, "refund saved. closing,,  ");
			finish();
		}
	}

    /**
     * Returns the total discount field as a number; an empty or unparsable field gives 0.
     */
    double getDiscountValue() {
        Double discount = CommonUtil.parseDouble(totalDiscount.getText().toString());
        return discount==null? 0 : discount;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// Shows the payment list and invoice list entries, which open the two review screens
		// handled below.
		menu.findItem(R.id.menu_payment_list).setVisible(true);
		menu.findItem(R.id.menu_invoice_list).setVisible(true);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_payment_list) {
			Intent intent = new Intent(this, PaymentReviewActivity.class);
			startActivity(intent);
			return true;
		}
		if (item.getItemId() == R.id.menu_invoice_list) {
			Intent intent = new Intent(this, InvoiceReviewActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AppLog.logDebug(logTag, "onSaveInstanceState");
		// checkoutAdapter is null when initContent returned early for a missing payment method.
		// The items and the reward list are read back in initContent.
		if (checkoutAdapter != null) {
            outState.putSerializable("checkoutListAdapter", (Serializable)checkoutAdapter.getItems());
		}
		outState.putSerializable("loyaltyRewards", (Serializable) loyaltyRewards);
	}

    @Override
    public void onDismissed() {

    }

    @Override
    public void onChoiceSelected(int which) {
        // which is a row index from the dialog built in loadLoyaltyRewards.
        loyaltyReward = loyaltyRewards.get(which);
		// Cleared, unless total mode is already checked, so the type group's check listener does
		// not store the discount mode for this switch; that listener then sets the flag back to
		// true. A reward must not change the stored default.
		discountListening = discountTypeGroup.getCheckedButtonId() == R.id.discount_total;
        discountTypeGroup.check(R.id.discount_total);
        // A reward with a discount rate becomes a percent discount, and any other reward a fixed
        // amount. The text is set after the group checks, because their listeners write "0" into
        // the field.
        if (loyaltyReward.getDiscountRate() != null) {
            Preferences.setCheckoutTotalDiscountUnit(AppConfig.kind0);
            discountUnitGroup.check(R.id.discount_unit_percent);
            totalDiscount.setText(CommonUtil.formatMoney(loyaltyReward.getDiscountRate()));
        } else {
            Preferences.setCheckoutTotalDiscountUnit(AppConfig.kind1);
            discountUnitGroup.check(R.id.discount_unit_amount);
            totalDiscount.setText(CommonUtil.formatNumber(loyaltyReward.getDiscountValue()));
        }
    }

    /**
     * Backs the phone ViewPager with the two panes made in initContent: page 0 is controlView
     * (summary) and page 1 is listLayout (items). instantiateItem adds the existing view rather
     * than inflating one, and destroyItem removes it.
     */
    class CheckoutPagerAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return object == view;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return getString(position == 0 ? R.string.summary : R.string.item);
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = position == 0 ? controlView : listLayout;
			container.addView(v);
			return v;
		}
	}

}
