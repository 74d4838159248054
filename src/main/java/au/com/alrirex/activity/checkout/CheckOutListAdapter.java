/*
 * Shows and edits the sale lines of a checkout (goods, bookings and gift vouchers) as swipeable
 * list rows, and keeps the grand total, subtotal, tax, discount and balance views passed to the
 * constructor up to date. Each row's edit fields get TextWatchers that write the typed values back
 * into the SaleItem3 and call updateTotals. updateTotals first runs applyDiscountToAll, which in
 * "total" discount mode spreads the activity's discount over every item. Watchers are stored in
 * each field's tag so that a recycled row can drop them before it is bound to another item. In
 * refund mode, editing is disabled and refund price, refund quantity and refund tip fields drive
 * the item values instead.
 */
package au.com.alrirex.activity.checkout;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.alrirex.model.Booking;
import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.model.SaleItem2;
import au.com.alrirex.model.SaleItem3;
import au.com.alrirex.model.TaxRate;
import au.com.alrirex.activity.schedule.AppointmentActivity;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.PriceCalculator;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.widget.TaxRateSpinner;
import au.com.alrirex.util.widget.WidgetUtil;
import au.com.alrirex.dao.GiftVoucherRedeemDao;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

/**
 * Rows are built by generateView and bound by fillValues, and BaseSwipeAdapter handles the swipe
 * that reveals the remove button.
 */
public class CheckOutListAdapter extends BaseSwipeAdapter {

	/**
	 * Rows are shown in list order. addItem, removeBooking, clearItems and the row remove button
	 * change this list, and getItems hands out this same list object.
	 */
	private final List<SaleItem3> items = new ArrayList<>();
	private final LayoutInflater inflater;
	private final TextView grandTotalView;
	private final TextView discountTotalView;
	private final TextView taxTotalView;
	private final TextView subtotalView;
	private final TextView balanceView;
	private final CheckOutActivity activity;
	/**
	 * Set by removeBooking and never cleared here. Once it is set, every later addItem replaces
	 * the item's amount with its original price, even when an amount was already set.
	 */
	private boolean itemRemoved = false;
	/**
	 * When true, rows become read-only apart from the refund fields, and tax is extracted from
	 * amounts instead of added on top.
	 */
	private boolean refund = false;

	/**
	 * constructor.
	 * 
	 * @param context Context
	 * @param gt      grand total view
	 * @param st      subtotal view
	 * @param tt      tax total view
	 * @param dt      discount total view
	 * @param b       balance view
	 * @param r       refund flg
	 */
	CheckOutListAdapter(Context context, TextView gt, TextView st, TextView tt, TextView dt, TextView b,
			boolean r) {
		// The context must be a CheckOutActivity, because the cast below throws otherwise. The
		// activity supplies the discount settings, fonts, payer fields and activity launching.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		grandTotalView = gt;
		taxTotalView = tt;
		activity = (CheckOutActivity) context;
		discountTotalView = dt;
		balanceView = b;
		refund = r;
		subtotalView = st;
	}

	/**
	 * apply discount to all items.
	 */
	private void applyDiscountToAll() {
		// discount individual -> return
		if (isDiscountIndividual()) {
			// In individual mode each item keeps the discount typed on its own row, so nothing is
			// redistributed.
			return;
		}
		// read given value
		double givenValue = activity.getDiscountValue();
		AppLog.logDebug("CheckOutListAdapter", "applyDiscountAll");
		for (SaleItem3 item : items) {
			double discount = 0d;
			double price;
			// Adding the stored discount back gives the undiscounted price, so repeated calls do
			// not stack discounts. For example, amount 90 with discount 10 gives an original of
			// 100. In percent mode (kind0), a value of 10 then gives a discount of 10.00 and a
			// price of 90.
			double original = item.getAmount() + (item.getDiscount() == null ? 0 : item.getDiscount());
			// divide
			if (Preferences.getCheckoutTotalDiscountUnit() == AppConfig.kind0)
				discount = PriceCalculator.roundToScale(original * givenValue / 100);
			else {
				// A fixed total discount is used up across items in list order and capped per
				// item. For example, 30 off items of 20 and 25 gives a discount of 20 on the
				// first, 10 on the second (price 15), and 0 on any later items.
				discount = (givenValue >= original) ? original : givenValue;
				givenValue -= discount;
			}
			price = original - discount;
			item.setAmount(price);
			item.setDiscount(discount);
		}
	}

	/**
	 * Selects the spinner entry whose rate equals subTax, or appends a new id-less TaxRate with
	 * that rate when none matches. subTax must not be null, because doubleValue() is called on it.
	 */
	private void selectTaxRate(TaxRateSpinner spinner, Double subTax) {
		boolean flg = false;
		for (TaxRate taxRate : AppDataCache.getAccountList()) {
			AppLog.logDebugFormatted("CheckOutListAdapter", "looking for taxRate %f %f", subTax, taxRate.getRate());
			// This is exact double equality, so 10.0 matches only a stored rate of exactly 10.0.
			if (subTax.doubleValue() == taxRate.getRate().doubleValue()) {
				spinner.selectTaxRateById(taxRate.getId());
				flg = true;
				break;
			}
		}
		if (!flg) {
			TaxRate t = new TaxRate();
			t.setRate(subTax);
			spinner.addTaxRate(t);
		}
	}

	/**
	 * resetTextWatchers.
	 * 
	 * @param views EditText list
	 */
	private void resetTextWatchers(EditText... views) {
		for (EditText editText : views) {
			// Applied on every bind, so focusing a field selects its whole text for overwriting.
			editText.setSelectAllOnFocus(true);
			// The tag holds the watcher that fillValues attached when this recycled view showed
			// another item. Removing it stops the setText calls during the new bind from writing
			// into the old item.
			if (editText.getTag() != null) {
				if (editText.getTag() instanceof TextWatcher) {
					TextWatcher watcher = (TextWatcher) editText.getTag();
					if (watcher != null) {
						editText.removeTextChangedListener(watcher);
					}
				}
			}
		}
	}

	/**
	 * check if discount is individual.
	 * 
	 * @return boolean
	 */
	private boolean isDiscountIndividual() {
		AppLog.logDebugFormatted("CheckOutListAdapter", "isDiscountTypeIndividual %b", activity.discountTypeGroup == null);
		// A missing discount type group counts as individual mode, so the total discount is then
		// never redistributed.
		return (activity.discountTypeGroup == null
				|| activity.discountTypeGroup.getCheckedButtonId() == R.id.discount_individual);
	}

	/**
	 * refreshItem.
	 * 
	 * @param changedView   EditText
	 * @param priceView     Price EditText
	 * @param quantityView  Quantity EditText
	 * @param discountValue EditText
	 * @param discountRate  EditText
	 * @param item          sale item
	 */
	private void refreshItem(EditText changedView, EditText priceView, EditText quantityView,
							 EditText discountValue, EditText discountRate,
							 SaleItem3 item) {
		AppLog.logDebug("CheckOutListAdapter", "refresh item");
		// read edit views
		Integer quantity = FormatUtil.parseEditInteger(quantityView);
		// A blank or unparsable field is treated as 0 by the null handling below.
		Double price = FormatUtil.parseEditDouble(priceView);
		Double discount = FormatUtil.parseEditDouble(discountValue);
		Double discountPercent = FormatUtil.parseEditDouble(discountRate);
		// null handling
		quantity = quantity == null ? 0 : quantity;
		price = price == null ? 0 : price;
		discount = discount == null ? 0 : discount;
		discountPercent = discountPercent == null ? 0 : discountPercent;
		// update
		if (changedView.getId() == R.id.quantity) {
			// For goods, a quantity change recomputes the line price from the unit price, e.g. 3 ×
			// 12.50 = 37.50. Bookings and vouchers keep the typed price.
			if (item instanceof SaleItem2) {
				price = quantity * ((SaleItem2) item).getGoods().getPrice();
				// The new price starts undiscounted in individual mode.
				if (isDiscountIndividual())
					discount = null;
			}
		} else if (changedView.getId() == R.id.price) {
			// In individual mode the typed price is taken as the final, already discounted amount.
			// In total percent mode the discount is recomputed from the new price, e.g. price 80
			// at 10 gives 8. Total fixed mode keeps the field value, and applyDiscountToAll
			// recomputes it anyway in updateTotals.
			if (isDiscountIndividual()) {
				// individual <- already discounted price
				discount = null;
			} else {
				// total
				if (Preferences.getCheckoutTotalDiscountUnit() == AppConfig.kind0)
					// percent
					discount = PriceCalculator.roundToScale(price * activity.getDiscountValue() / 100);
			}
		} else if (changedView.getId() == R.id.discount_rate) {
			// Editing the rate derives the amount, e.g. price 40 at 25 gives 10. Editing
			// discount_value falls through and uses the typed amount directly.
			discount = price * discountPercent / 100;
		}
		// round values
		price = PriceCalculator.roundToScale(price);
		discount = PriceCalculator.roundToScale(discount);
		// update values
		item.setAmount(price - (discount == null ? 0 : discount));
		// The amount set on the line above is the net price, e.g. 40 − 10 = 30. A null discount
		// stays null and means no discount.
		item.setDiscount(discount);
		item.setQuantity(quantity);
		// update views
		if (changedView.getId() != R.id.price && !priceView.hasFocus())
			priceView.setText(FormatUtil.formatNumber(price));
		// Calling setText on another field fires that field's ItemEditWatcher, which calls
		// refreshItem again only if the text differs. Skipping the edited field and any focused
		// field keeps the user's typing in place.
		if (discount != null) {
			if (changedView.getId() != R.id.discount_value && !discountValue.hasFocus())
				discountValue.setText(FormatUtil.formatNumber(discount));
			// The rate is derived as discount / price × 100, e.g. 10 / 40 → 25.
			if (changedView.getId() != R.id.discount_rate && !discountRate.hasFocus())
				discountRate.setText(FormatUtil.formatMoney(discount / price * 100));
		} else {
			// With no discount, both discount fields are cleared unless they are the field being
			// edited.
			if (changedView.getId() != R.id.discount_value)
				discountValue.setText("");
			if (changedView.getId() != R.id.discount_rate)
				discountRate.setText("");
		}
		// update totals
		updateTotals(false);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public SaleItem3 getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when an earlier item is removed.
		return position;
	}

	/**
	 * add item & refresh.
	 * 
	 * @param item sale item
	 */
	void addItem(SaleItem3 item) {
		// This is the caller's tax rate. The default rates below are applied only when it is null.
		Double t = item.getTaxRate();
		Double origPrice = 0d;
		// goods
		if (item instanceof SaleItem2) {
			AppLog.logDebugFormatted("CheckOutListAdapter", "tax rate %f", item.getTaxRate());
			// see if item exist
			for (SaleItem3 saveItem : items) {
				if (saveItem instanceof SaleItem2) {
					// Goods with the same goodsId are merged. The existing line's quantity goes up
					// by one, its amount becomes quantity × unit price (e.g. 2 → 3 at 5.00 gives
					// 15.00) and its discount is cleared. The passed item is then dropped.
					if (((SaleItem2) saveItem).getGoodsId().equals(((SaleItem2) item).getGoodsId())) {
						saveItem.setQuantity(saveItem.getQuantity() + 1);
						AppLog.logDebugFormatted("CheckOutListAdapter", "adding quantity %d", saveItem.getQuantity());
						saveItem.setAmount(saveItem.getQuantity() * ((SaleItem2) saveItem).getGoods().getPrice());
						saveItem.setDiscount(null);
						refreshTotals();
						return;
					}
				}
			}
			// Goods without a rate take the rate of their goods' TaxRate.
			if (t == null)
				item.setTaxRate(((SaleItem2) item).getGoods().getTaxRate().getRate());
			origPrice = ((SaleItem2) item).getGoods().getPrice();
		} else if (item instanceof Booking) {
			// Bookings without a rate take the primary account's rate, and their original price is
			// totalDuration().
			if (t == null)
				item.setTaxRate(AppDataCache.getPrimaryAccount().getRate());
			origPrice = ((Booking) item).totalDuration();
		} else if (item instanceof GiftVoucher) {
			// Vouchers take their master's price and get no default tax rate.
			origPrice = ((GiftVoucher) item).getGiftVoucherMaster().getPrice();
		}
		// An amount set by the caller is kept unless itemRemoved is set.
		if (item.getAmount() == null || itemRemoved)
			item.setAmount(origPrice);

		if (item.getQuantity() == null)
			item.setQuantity(1);
		items.add(item);
		// Recomputes totals, reapplies any total discount and rebinds the rows.
		refreshTotals();
	}

	/**
	 * AddItem
	 *
	 * @param list  List<? extends SaleItem3>
	 */
	void addItems(List<? extends SaleItem3> list) {
		// Each item goes through addItem, so duplicate goods merge and totals are refreshed once
		// per item.
		for (SaleItem3 item : list)
			addItem(item);
	}

	public void clearItems() {
		items.clear();
		refreshTotals();
	}

	/**
	 * returns the item list.
	 *
	 */
	public List<SaleItem3> getItems() {
		// Callers receive the live list, so changes they make bypass refreshTotals.
		return items;
	}

	/**
	 * check if price and quantity are set for all items.
	 *
	 * @return true if all items are complete
	 */
	boolean isComplete() {
		for (SaleItem3 item : items) {
			// A null amount or quantity makes the item incomplete. isValid unboxes these values,
			// so it relies on them being set.
			if (item.getAmount() == null || item.getQuantity() == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * check if no price, tip or quantity is negative.
	 *
	 * @return boolean
	 */
	boolean isValid() {
		for (SaleItem3 item : items) {
			// getSubtotal holds the refund price on a line and must be non-null here because it is
			// unboxed.
			if (item.getAmount() < 0 || item.getSubtotal() < 0) {
				AppLog.logDebugFormatted("CheckOutListAdapter", "price not valid : %f %f", item.getAmount(), item.getSubtotal());
				return false;
			}
			if (item instanceof Booking) {
				Booking b = (Booking) item;
				// A null tip counts as 0, but getRefundTip is unboxed directly, so it must be set.
				if ((b.getTip() == null ? 0 : b.getTip()) < 0
						|| (double) b.getRefundTip() < 0) {
					return false;
				}
			}
			// getStaffId holds the refunded quantity that the refund quantity watcher in
			// fillValues writes, so both counts must be non-negative.
			if (item.getStaffId() < 0 || item.getQuantity() < 0) {
				AppLog.logDebugFormatted("CheckOutListAdapter", "quantity not valid : %d %d",
						item.getStaffId(), item.getQuantity());
				return false;
			}
		}
		return true;
	}

	/**
	 * Remove Item from the list.
	 *
	 * @param booking Booking item to be removed
	 */
	void removeBooking(Booking booking) {
		// Matches by booking id, so bookings without an id are never removed. Only the first match
		// is removed, and the loop stops right after the removal.
		for (SaleItem3 item : items) {
			if (!(item instanceof Booking)) continue;
			Booking b = (Booking)item;
			if (b.getId() != null)
				if (b.getId().equals(booking.getId())) {
					items.remove(item);
					// This method neither notifies nor recomputes totals, so the caller must call
					// refreshTotals afterwards.
					itemRemoved = true;
					break;
				}
		}
	}

	/**
	 * refresh totals and notify.
	 *
	 */
	void refreshTotals() {
		updateTotals(true);
	}

	/**
	 * update totals.
	 *
	 * @param withNotify boolean
	 */
	void updateTotals(boolean withNotify) {
		// The total discount is reapplied first so that the sums below use the current discounted
		// amounts.
		applyDiscountToAll();
		// Watchers pass false, because rebinding rows while typing would rerun fillValues and
		// reset the fields being edited.
		if (withNotify)
			notifyDataSetChanged();
		double grandTotal = 0;
		double taxTotal = 0;
		double discountTotal = 0;
		Double taxRate;
		AppLog.logDebug("CheckOutListAdapter", "called setTotal");
		for (SaleItem3 item : items) {
			taxRate = item.getTaxRate();
			// The refund price is counted in the grand total and again as a deduction in the
			// discount total.
			double refundPrice = item.getSubtotal() == null ? 0 : item.getSubtotal();
			// A null amount adds nothing; otherwise amount and refund are summed. For example,
			// amount 30 and refund 10 add 40 to the grand total and 10 to the discount total,
			// giving a balance of 30.
			double amount = item.getAmount() == null ? 0 : item.getAmount() + refundPrice;
			// Tax is extracted from the amount when prices include tax and on every refund.
			// Otherwise the tax is calculated on top of the amount and added to the grand total below.
			AppLog.logDebugFormatted("CheckOutListAdapter", "taxRate == null : %b", taxRate == null);
			// plus all
			taxTotal += (Preferences.isTaxInclusiveFlg() || refund) ? PriceCalculator.extractTax(item.getAmount(), taxRate)
					: PriceCalculator.calculateTax(item.getAmount(), taxRate);
			// Tax is computed on getAmount() alone, without the refund part added into amount.
			grandTotal += amount;
			discountTotal += refundPrice;
			// add tip in case of booking
			if (item instanceof Booking) {
				Booking booking = (Booking)item;
				if (booking.getTip() != null) { grandTotal += booking.getTip(); };
				// The refund tip is added to both sums, so it cancels out of the balance.
				if (booking.getRefundTip() != null) {
					grandTotal += (double)booking.getRefundTip();
					discountTotal += booking.getRefundTip();
				};
			}
		}
		// update views
		grandTotalView.setText(FormatUtil.formatCurrency((Preferences.isTaxInclusiveFlg() ||refund) ? grandTotal : grandTotal + taxTotal, true));
		// Only the inclusive setting subtracts tax here. Refund mode alone shows the grand total
		// unchanged.
		subtotalView.setText(FormatUtil.formatNumber(Preferences.isTaxInclusiveFlg() ? grandTotal - taxTotal : grandTotal));
		discountTotalView.setText(String.format("\u25bc %s", FormatUtil.formatNumber(discountTotal)));
		// The balance is grand total minus the discount total, which holds the refund prices and
		// refund tips. It is computed before any tax is added.
		balanceView.setText(String.format(FormatUtil.formatNumber(grandTotal - discountTotal)));
		taxTotalView.setText(FormatUtil.formatNumber(taxTotal));
	}

	@Override
	public View generateView(int position, ViewGroup parent) {
		return inflater.inflate(R.layout.check_out_list_record, parent, false);
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe_layout;
	}

	@Override
	public void fillValues(final int position, final View view) {
		activity.overrideFonts(view);
		// padding
		view.setPadding(0, 15, 0, 15);

		TextView goodsNameView = view.findViewById(R.id.goods_name);
		TextView nameView = view.findViewById(R.id.customer_name);
		final EditText quantityView = view.findViewById(R.id.quantity);
		final EditText priceView = view.findViewById(R.id.price);
		final EditText discountValueView = view.findViewById(R.id.discount_value);
		final EditText discountRateView = view.findViewById(R.id.discount_rate);
		EditText refundPriceView = view.findViewById(R.id.refund_price);
		EditText refundQuantityView = view.findViewById(R.id.refund_quantity);
		EditText tipRefundView = view.findViewById(R.id.tip_refund);
		EditText tipView = view.findViewById(R.id.tip);

		// Old watchers must be removed before the setText calls below, or those calls would feed
		// the previously bound item.
		resetTextWatchers(priceView, quantityView, discountValueView, discountRateView, tipView, refundQuantityView, refundPriceView, tipRefundView);
		LinearLayout discountRateLayout = view.findViewById(R.id.discount_rate_layout);
		// In total mode the rate field is hidden and the amount field is read-only, because
		// applyDiscountToAll sets the discount.
		discountRateLayout.setVisibility(isDiscountIndividual() ? View.VISIBLE : View.GONE);
		discountValueView.setEnabled(isDiscountIndividual());
		final TaxRateSpinner spinner = view.findViewById(R.id.tax_rate_spinner);
		// The spinner's parent is made visible again because a recycled voucher row may have
		// hidden it.
		LinearLayout taxDummy = (LinearLayout)spinner.getParent();
		taxDummy.setVisibility(View.VISIBLE);

		// Recycled views can still show another item's discount and tip.
		discountValueView.setText("");
		discountRateView.setText("");
		tipView.setText("");

		// The quantity field is not given numeric input here.
		WidgetUtil.applyNumericInput(priceView);
		WidgetUtil.applyNumericInput(discountRateView);
		WidgetUtil.applyNumericInput(discountValueView);
		WidgetUtil.applyNumericInput(tipView);
		final SaleItem3 item = items.get(position);
		// Disabling the swipe in refund mode keeps the remove button out of reach.
		if (refund) {
			SwipeLayout swipeLayout = view.findViewById(R.id.swipe_layout);
			swipeLayout.setSwipeEnabled(false);
			priceView.setEnabled(false);
			quantityView.setEnabled(false);
			discountValueView.setEnabled(false);
			discountRateView.setEnabled(false);
			spinner.setEnabled(false);
			tipView.setEnabled(false);
		}
		// Vouchers never get the refund price and quantity fields.
		view.findViewById(R.id.refund_layout).setVisibility((refund && !(item instanceof GiftVoucher))
				? View.VISIBLE : View.GONE);
		view.findViewById(R.id.tip_refund_layout).setVisibility(refund ? View.VISIBLE : View.GONE);
		// INVISIBLE hides the tax block but keeps its space, so the row layout stays aligned.
		view.findViewById(R.id.tax_layout).setVisibility(refund ? View.INVISIBLE : View.VISIBLE);
		view.findViewById(R.id.discount_layout).setVisibility(refund ? View.GONE : View.VISIBLE);
		if (item instanceof Booking) {
			// view - set name
			view.findViewById(R.id.ServiceLayout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.GoodsLayout).setVisibility(View.GONE);
			Booking booking = (Booking)item;
			nameView.setText(booking.getCustomer().getName());
			TextView staffTextView = view.findViewById(R.id.stylist);
			TextView staffLabelView = view.findViewById(R.id.stylist_label);
			// An assigned stylist shows appointment date and times. An unassigned one shows the
			// kennel label with check-in and check-out date-times.
			if (!booking.isStylistUnassigned()) {
				staffTextView.setText(booking.getStylist().getName());
				staffLabelView.setText(activity.getString(R.string.stylist));
				staffTextView.setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.date)).setText(FormatUtil.formatDate(booking.getStartDateTime()));
				((TextView) view.findViewById(R.id.start)).setText(FormatUtil.formatTime(booking.getStartDateTime()));
				((TextView) view.findViewById(R.id.end)).setText(FormatUtil.formatTime(booking.getEndDateTime()));
				view.findViewById(R.id.appointment_time_layout).setVisibility(View.VISIBLE);
				view.findViewById(R.id.kennel_time_layout).setVisibility(View.GONE);
			} else {
				staffLabelView.setText(activity.getString(R.string.kennel_pet_hotel));
				staffTextView.setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.kennel_check_in)).setText(FormatUtil.formatDateTime(booking.getStartDateTime()));
				((TextView) view.findViewById(R.id.kennel_check_out)).setText(FormatUtil.formatDateTime(booking.getEndDateTime()));
				view.findViewById(R.id.appointment_time_layout).setVisibility(View.GONE);
				view.findViewById(R.id.kennel_time_layout).setVisibility(View.VISIBLE);
			}
			((TextView)view.findViewById(R.id.service_menu)).setText(booking.serviceMenuSummary(false));
			// Bookings have no quantity, but the space is kept and the refund quantity is hidden.
			view.findViewById(R.id.layout_quantity).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.layout_refund_quantity).setVisibility(View.GONE);
			view.findViewById(R.id.refund_dummy).setVisibility(View.GONE);
			// The tip row is shown when tipping is enabled or when this booking already carries a
			// tip.
			if (Preferences.isTipEnabledFlg() || booking.getTip() != null) {
				// show tip layout
				view.findViewById(R.id.tip_layout).setVisibility(View.VISIBLE);
				// tip
				double tip = 0;
				if (booking.getTip() != null) {
					tip = booking.getTip();
				}
				// refund tip
				double tipRefund = 0;
				if (booking.getRefundTip() != null) {
					tipRefund = booking.getRefundTip();
				}
				if (refund) {
					tipRefundView.setText(FormatUtil.formatNumber((double)tipRefund));
					TextWatcher tipWatcher = new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}

						@Override
						public void afterTextChanged(Editable s) {
							// This is the total tip paid (tip + refund tip), which is split again
							// around the new refund. For example, a tip of 8 with a refund of 2
							// gives 10, and typing 3 leaves a refund of 3 and a tip of 7.
							Double oldTip = ((Booking)item).getTip() == null ? 0 : ((Booking)item).getTip();
							oldTip += ((Booking)item).getRefundTip() == null ? 0 : ((Booking)item).getRefundTip();
							((Booking)item).setRefundTip(PriceCalculator.roundToScale(FormatUtil.parseEditDouble(tipRefundView)));
							((Booking)item).setTip(PriceCalculator.roundToScale(oldTip - ((Booking)item).getRefundTip()));
							updateTotals(false);
						}
					};
					tipRefundView.addTextChangedListener(tipWatcher);
					// Storing the watcher lets resetTextWatchers detach it on the next bind.
					tipRefundView.setTag(tipWatcher);
				}
				// This shows the original tip before any refund. It is set before the tip watcher
				// is attached, so binding does not write the value back.
				tipView.setText(FormatUtil.formatNumber((double)(tip + tipRefund)));

				// tip changed?
				TextWatcher watcher = new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					}

					@Override
					public void afterTextChanged(Editable editable) {
						((Booking)item).setTip(FormatUtil.parseEditDouble(tipView));
						// Totals refresh without notify so the row being edited is not rebound.
						updateTotals(false);
					}
				};
				tipView.addTextChangedListener(watcher);
				tipView.setTag(watcher);
			} else {
				view.findViewById(R.id.tip_layout).setVisibility(View.GONE);
			}
			selectTaxRate(spinner, item.getTaxRate());
			final Button button = view.findViewById(R.id.edit_booking_button);
			// Only saved bookings (non-null id) can be opened for editing.
			button.setVisibility(booking.getId() == null ? View.GONE : View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("booking", booking);
					intent.putExtra("fromCheckoutFlg", true);
					intent.setClass(activity, AppointmentActivity.class);
					// The activity handles the result of this launch.
					activity.startActivityForResult(intent, 6);
				}
			});
			if (refund) button.setVisibility(View.GONE);
		} else if (item instanceof SaleItem2) {
			view.findViewById(R.id.ServiceLayout).setVisibility(View.GONE);
			view.findViewById(R.id.GoodsLayout).setVisibility(View.VISIBLE);
			goodsNameView.setText(((SaleItem2)item).getGoods().getName());
			view.findViewById(R.id.tip_layout).setVisibility(View.GONE);
			view.findViewById(R.id.layout_quantity).setVisibility(View.VISIBLE);
			selectTaxRate(spinner, item.getTaxRate());
			if (refund) {
				// For goods the refunded quantity is kept in staffId, which must be non-null here.
				refundQuantityView.setText(item.getStaffId().toString());
				TextWatcher watcher = new TextWatcher() {

					String previousText;

					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
						// Kept so afterTextChanged can ignore changes that leave the text the
						// same.
						previousText = charSequence.toString();
					}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					}

					@Override
					public void afterTextChanged(Editable editable) {
						// text has actually changed
						if (!previousText.equals(editable.toString())) {
							AppLog.logDebugFormatted("CheckOutListAdapter", "refund qty focus release : %s",
									refundQuantityView.getText());
							// Remaining plus refunded gives the original quantity. For example,
							// quantity 5 with staffId 0, after typing 2, becomes staffId 2 and
							// quantity 3.
							Integer quantity = item.getQuantity() + item.getStaffId();
							item.setStaffId(FormatUtil.parseEditInteger(refundQuantityView));
							item.setQuantity(quantity - item.getStaffId());
							AppLog.logDebugFormatted("CheckOutListAdapter", "refund qty focus release : %s %d",
									refundQuantityView.getText(), item.getStaffId());
							updateTotals(false);
						}
					}
				};
				refundQuantityView.addTextChangedListener(watcher);
				refundQuantityView.setTag(watcher);
			}
		} else {
			view.findViewById(R.id.ServiceLayout).setVisibility(View.GONE);
			view.findViewById(R.id.GoodsLayout).setVisibility(View.VISIBLE);
			goodsNameView.setText(((GiftVoucher)item).getGiftVoucherMaster().getName());
			view.findViewById(R.id.tip_layout).setVisibility(View.GONE);
			view.findViewById(R.id.layout_quantity).setVisibility(View.INVISIBLE);
			// hide tax spinner
			taxDummy.setVisibility(View.GONE);
		}
		// price
		double subtotal = item.getAmount() + ((item.getDiscount() != null && !refund) ? item.getDiscount() : 0);
		// The price field shows the gross line value: amount + discount (outside refund mode) +
		// refund price. For example, amount 30 with discount 10 shows 40, and in refund mode
		// amount 30 with a refund of 10 also shows 40.
		subtotal += item.getSubtotal() != null ? item.getSubtotal() : 0;
		priceView.setText(FormatUtil.formatNumber(subtotal));
		// quantity
		int q = item.getQuantity() + item.getStaffId();
		// The quantity plus the refunded quantity (staffId) gives the original quantity.
		quantityView.setText(FormatUtil.integerToString(q));
		if (refund) {
			EditText v = refundPriceView;
			v.setText(FormatUtil.formatNumber(item.getSubtotal()));
			// refund price changed?
			TextWatcher watcher = new TextWatcher() {

				String previousText;

				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					previousText = charSequence.toString();
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
					// text has actually changed
					if (!previousText.equals(editable.toString())) {
						AppLog.logDebugFormatted("CheckOutListAdapter", "refund price focus release : %s",
								refundPriceView.getText());
						// Changing the refund price moves value between refund and amount while
						// keeping their sum. For example, a total of 40 with 15 typed gives
						// subtotal 15 and amount 25.
						Double total = item.getAmount() + item.getSubtotal();
						item.setSubtotal(PriceCalculator.roundToScale(FormatUtil.parseEditDouble(refundPriceView)));
						item.setAmount(PriceCalculator.roundToScale(total - item.getSubtotal()));
						AppLog.logDebugFormatted("CheckOutListAdapter",
								"refund price focus release : %s %f", refundPriceView.getText(),
								item.getSubtotal());
						updateTotals(false);
					}
				}
			};
			refundPriceView.addTextChangedListener(watcher);
			refundPriceView.setTag(watcher);
		}
		// discount
		discountValueView.setText(FormatUtil.formatMoney(item.getDiscount()));
		// The rate is the discount as a share of the gross price computed above.
		if (item.getDiscount() != null) {
			double discountRate = item.getDiscount() / subtotal * 100;
			discountRateView.setText(FormatUtil.formatMoney(discountRate));
		}
		// value changed?
		ItemEditWatcher watcher = new ItemEditWatcher(priceView, priceView, quantityView, discountValueView, discountRateView, item);
		// The watchers are attached only after all fields are filled, so binding does not trigger
		// refreshItem. Each watcher gets its own field as the changed view, plus all four fields.
		priceView.addTextChangedListener(watcher);
		priceView.setTag(watcher);
		watcher = new ItemEditWatcher(quantityView, priceView, quantityView, discountValueView, discountRateView, item);
		quantityView.addTextChangedListener(watcher);
		quantityView.setTag(watcher);
		watcher = new ItemEditWatcher(discountValueView, priceView, quantityView, discountValueView, discountRateView, item);
		discountValueView.addTextChangedListener(watcher);
		discountValueView.setTag(watcher);
		watcher = new ItemEditWatcher(discountRateView, priceView, quantityView, discountValueView, discountRateView, item);
		discountRateView.addTextChangedListener(watcher);
		discountRateView.setTag(watcher);
		// remove button
		view.findViewById(R.id.bottom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// A voucher with redemption records cannot be removed. The DAO lookup runs on this
				// click.
				if (item instanceof GiftVoucher) {
					// check if voucher has been redeemed
					GiftVoucher voucher = (GiftVoucher)item;
					if (voucher.getId() != null && GiftVoucherRedeemDao.findByGiftVoucherId(voucher.getId()).size() > 0) {
						activity.showError(activity.getString(R.string.msg_voucher_already_redeemed));
						return;
					}
				}
				// Removes by the position captured at bind time.
				items.remove(position);
				// item animation
				Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left);
				// The 500 ms slide-out plays on this row view while the totals refresh.
				animation.setDuration(500);
				view.startAnimation(animation);
				(CheckOutListAdapter.this).closeAllItems();
				refreshTotals();
				if (item instanceof Booking) {
					Booking booking = (Booking)item;
					// If the removed booking's customer was the payer, the payer becomes the
					// customer of the first remaining booking with a different customer. If there
					// is none, the name is blank and the id is null.
					if (booking.getCustomerId().equals(activity.payerId)) {
						Integer id = null;
						String name = "";
						for (SaleItem3 it : items) {
							if (!(it instanceof Booking)) continue;
							booking = (Booking)it;
							if (!booking.getCustomerId().equals(activity.payerId)) {
								id = booking.getCustomerId();
								name = booking.getCustomer().getName();
								break;
							}
						}
						activity.payer.setText(name);
						activity.payerId = id;
					}
				}
			}
		});
		// tax rate selected
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The chosen entry's rate replaces the item's rate, and totals are recomputed with
				// notify.
				item.setTaxRate(((TaxRate) spinner.getItemAtPosition(position)).getRate());
				AppLog.logDebugFormatted("CheckOutListAdapter", "taxRate set to %f%%",
						item.getTaxRate());
				refreshTotals();
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	/**
	 * watches the item edit fields and refreshes the item when their text changes
	 *
	 */
	private class ItemEditWatcher implements TextWatcher {

		SaleItem3 item;
		String previousText;
		private final EditText priceView;
		/**
		 * priceView is the field this watcher is attached to, passed to refreshItem as
		 * changedView. totalPriceView is the row's price field.
		 */
		private final EditText totalPriceView;
		private final EditText quantityView;
		private final EditText discountValueView;
		private final EditText discountRateView;

		private ItemEditWatcher(EditText priceView, EditText totalPriceView,
								EditText quantityView,
								EditText discountValueView, EditText discountRateView,
								SaleItem3 item) {
			this.priceView = priceView;
			this.totalPriceView = totalPriceView;
			this.quantityView = quantityView;
			this.discountValueView = discountValueView;
			this.discountRateView = discountRateView;
			this.item = item;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			// Captured before every edit, including setText calls from refreshItem.
			previousText = charSequence.toString();
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Unchanged text, e.g. setText with the same formatted value, is ignored, which stops
			// refreshItem calls from feeding each other endlessly.
			if (!previousText.equals(editable.toString())) {
				AppLog.logDebugFormatted("CheckOutListAdapter", "item edittext changed %s to %s",
						previousText, editable.toString());
				refreshItem(priceView, totalPriceView, quantityView, discountValueView, discountRateView, item);
			}
		}
	}
}
