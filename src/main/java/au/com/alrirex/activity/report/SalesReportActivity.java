/*
 * Computes a sales report for a date range and keeps the results as totals and row lists that the
 * sales and data fragments read from this activity. loadData first builds ordered maps of empty
 * rows for payment methods, stylists, service menus, goods, genders and customer types. It then
 * walks the invoices in the range to fill them, and walks the bookings to fill the gender and
 * customer type rows. Each map becomes a list with zero-count rows dropped, and a second pass over
 * invoices by issue date fills the remaining subtotals. The last loaded range is cached so that
 * repeating it skips the work, and the print option joins both fragments' captured bitmaps on one
 * landscape page.
 */
package au.com.alrirex.activity.report;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Menu;
import android.view.MenuItem;

import androidx.print.PrintHelper;

import au.com.alrirex.activity.DateRangeActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.PaymentMethodMgr;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.dao.ServiceMenuMasterMgr;
import au.com.alrirex.dao.StylistMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.BookingServiceMenu;
import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.PaymentMethod;
import au.com.alrirex.model.SaleItem2;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.LabelLookup;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.tapgroom.R;

public class SalesReportActivity extends DateRangeActivity {

	/**
	 * These totals are summed in the first invoice pass. grossTotal takes gross sums, tipTotal tax
	 * sums and netTotal booking tip sums. totalPaid takes voucher redemptions, discountTotal goods
	 * sales, itemTotal non-zero booking fees and tipAdjustmentTotal voucher sales.
	 */
	double grossTotal;
	double tipTotal;
	double netTotal;
	double totalPaid;
	double discountTotal;
	double itemTotal;
	double tipAdjustmentTotal;
	/**
	 * These four come only from the second pass over invoices by issue date: sessionTotal from
	 * total amounts, itemSubtotal from booking fees, discountAfterTotal from goods sales and
	 * adjustmentSubtotal from voucher sales.
	 */
	double sessionTotal;
	double discountAfterTotal;
	double itemSubtotal;
	double adjustmentSubtotal;

	/**
	 * loadData rebuilds each list from map values in insertion order. paymentMethodRows holds the
	 * goods rows, and specialRows holds the unassigned and tip rows, which are kept even when
	 * empty.
	 */
	List<SalesItem> categoryRows;
	List<SalesItem[]> stylistRows;
	List<SalesItem> stylistTotals;
	List<SalesItem> productRows;
	List<SalesItem> paymentMethodRows;
	List<SalesItem> genderRows;
	List<SalesItem> customerTypeRows;
	List<SalesItem> specialRows;

	/**
	 * Removes in place through the iterator; calling list.remove inside a for-each loop would
	 * throw ConcurrentModificationException.
	 */
	static void removeEmptyRows(List<SalesItem> rows) {
		Iterator<SalesItem> iter = rows.iterator();
		while (iter.hasNext()) {
			SalesItem row = iter.next();
			if (row.getCount() == 0)
				iter.remove();
		}
	}

	static void removeEmptyArrayRows(List<SalesItem[]> rows) {
		Iterator<SalesItem[]> iter = rows.iterator();
		while (iter.hasNext()) {
			SalesItem[] row = iter.next();
			// Index 2 is the stylist's combined row, so a stylist is dropped only when neither
			// named nor non-named sales were counted.
			if (row[2].getCount() == 0)
				iter.remove();
		}
	}

	@Override
	protected void preCreateSetup() {
		actionBarNavEnabled = true;
	}

	@Override
	protected void initLayout() {
		setTitle(R.string.sales_report);
		setCommonLayout(R.layout.sales_report);
		initViews(DefaultTerm.TODAY);
		setupFragments(
				new SalesReportSalesFragment(),
				new SalesReportInfoFragment(),
				R.id.sales_report_sales_layout,
				R.id.sales_report_info_layout,
				getString(R.string.sale),
				getString(R.string.data)
				);
	}

	@Override
	protected void loadData(Date startDate, Date endDate) {

		// Skips the reload when the range equals the last one loaded; both flags are null until a
		// load finishes, so the first call always computes.
		if (lastStartDate != null && lastEndDate != null) {
			// return if data is already loaded
			if (lastStartDate.equals(startDate) && lastEndDate.equals(endDate)) {
				AppLog.logDebug(logTag, "no need to refreshData");
				return;
			}
		}
		AppLog.logDebugFormatted(logTag, "refreshData %s - %s", FormatUtil.formatDate(startDate), FormatUtil.formatDate(endDate));

		// init all properties
		grossTotal = 0d;
		tipTotal = 0d;
		netTotal = 0d;
		totalPaid = 0d;
		discountTotal = 0d;
		itemTotal = 0d;
		tipAdjustmentTotal = 0d;
		sessionTotal = 0d;
		discountAfterTotal = 0d;
		itemSubtotal = 0d;
		adjustmentSubtotal = 0d;

		// prep payment method list - LinkedHashMap - convert paymentMethod to String
		Map<String, SalesItem> paymentMethodMap = new LinkedHashMap<String, SalesItem>();
		List<PaymentMethod> paymentMethodList = PaymentMethodMgr.listAll();
		for (PaymentMethod method : paymentMethodList) {
			SalesItem sales = new SalesItem();
			sales.setName(method.getName());
			// Keyed by the id as a String so that the String payment type codes on invoices can
			// look rows up directly.
			paymentMethodMap.put(method.getId().toString(), sales);
		}

		// prep stylist totals list - LinkedHashMap
		Map<Integer, SalesItem[]> stylistMap = new LinkedHashMap<Integer, SalesItem[]>();
		Map<Integer, SalesItem> stylistTipMap = new LinkedHashMap<Integer, SalesItem>();
		List<KennelSchedule> stylistList = StylistMgr.findAll();
		for (KennelSchedule staff : stylistList) {
			// Slot 0 collects named bookings, slot 1 non-named ones and slot 2 both; only slot 2
			// carries the stylist name.
			SalesItem[] sales = new SalesItem[3];
			sales[0] = new SalesItem();  // Named
			sales[1] = new SalesItem();  // Nonnamed
			sales[2] = new SalesItem();
			sales[2].setName(staff.getName());
			stylistMap.put(staff.getId(), sales);
			SalesItem salesTip = new SalesItem();
			salesTip.setName(staff.getName());
			stylistTipMap.put(staff.getId(), salesTip);
		}

		// prep service menu list - LinkedHashMap
		Map<Integer, SalesItem> productMap = new LinkedHashMap<Integer, SalesItem>();
		List<ServiceMenu> serviceMenuList = ServiceMenuMasterMgr.listAllWithCategory();
		for (ServiceMenu menu : serviceMenuList) {
			SalesItem sales = new SalesItem();
			String name = menu.getName();
			// Gender-specific menus get a suffix, so ladies' and mens' menus with the same name
			// show as separate rows.
			if ("11".equals(menu.getGenderCode())) {
				name = String.format("%s - %s", name, getString(R.string.ladies));
			} else if ("12".equals(menu.getGenderCode())) {
				name = String.format("%s - %s", name, getString(R.string.mens));
			}
			sales.setName(name);
			productMap.put(menu.getId(), sales);
		}

		// prep goods list - LinkedHashMap
		Map<Integer, SalesItem> goodsMap = new LinkedHashMap<Integer, SalesItem>();
		List<Goods> goodsList = GoodsMasterMgr.listAll();
		for (Goods goods : goodsList) {
			SalesItem sales = new SalesItem();
			sales.setName(goods.getName());
			goodsMap.put(goods.getId(), sales);
		}

		// prep gender list - LinkedHashMap (11: ladies, 12: mens, 10: unknown)
		Map<String, SalesItem> genderMap = new LinkedHashMap<String, SalesItem>();
		String[] genderList = {"11", "12", "10"};
		for (String gender : genderList) {
			SalesItem sales = new SalesItem();
			String name;
			if ("10".equals(gender)) {
				name = getString(R.string.unknown);
			} else {
				name = LabelLookup.getLabelByCode(gender);
			}
			sales.setName(name);
			genderMap.put(gender, sales);
		}

		// prep customer type list - LinkedHashMap
		Map<Integer, SalesItem> customerTypeMap = new LinkedHashMap<Integer, SalesItem>();
		// Keys 0, 1 and 2 match the branches of the customer type assignment in the booking loop
		// below.
		for (int i=0; i<3; i++) {
			SalesItem sales = new SalesItem();
			String name;
			switch (i) {
			case 0:
				name = getString(R.string.walk_in);
				break;
			case 1:
				name = getString(R.string.new_customer);
				break;
			default:
				name = getString(R.string.repeat_customer);
			}
			sales.setName(name);
			customerTypeMap.put(i, sales);
		}

		List<Invoice> invoiceList = PaymentMgr.findByDateRange(startDate, endDate, null, true);

		specialRows = new ArrayList<SalesItem>();
		
		SalesItem stylistUnassigned = new SalesItem();
		stylistUnassigned.setName(getString(R.string.kennel_pet_hotel));
		specialRows.add(stylistUnassigned);
		
		SalesItem bookingTipRow = new SalesItem();
		bookingTipRow.setName(getString(R.string.tip));
		specialRows.add(bookingTipRow);

		for (Invoice invoice : invoiceList) {

			double tax = 0;
			if (invoice.getSumTax() != null)
				tax = invoice.getSumTax();
			double gross = 0;
			if (invoice.getSumGross() != null)
				gross = invoice.getSumGross();
			double net = 0;
			if (invoice.getSumBookingTip() != null)
				net = invoice.getSumBookingTip();

			grossTotal += gross;
			tipTotal += tax;
			netTotal += net;

			totalPaid += invoice.getSumVoucherRedeem();

			// payment method
			if (invoice.getPaymentTypeCode2() != null && invoice.getSalesForPayment2() != 0) {
				paymentMethodMap.get(invoice.getPaymentTypeCode2()).addSale(invoice.getSalesForPayment2());
			}
			if (invoice.getPaymentTypeCode() != null) {
				// The primary method gets what remains of gross after the second payment and
				// voucher redemption: gross 100 with 30 on the second method and 20 redeemed puts
				// 50 on the primary.
				paymentMethodMap.get(invoice.getPaymentTypeCode()).addSale(gross - invoice.getSalesForPayment2() - invoice.getVoucherRedeemTotal());
			}

			// stylist
			for (Booking booking : invoice.getServiceSaleList()) {
				double booking_sales = (booking.getFee() == null ? 0 : booking.getFee());
				// Zero-fee bookings add nothing to itemTotal, the stylist rows, tips or the menu
				// rows, but they are still checked for the unassigned row below.
				if (booking_sales != 0) {
					itemTotal += booking_sales;

					SalesItem[] salesItemList = stylistMap.get(booking.getStylistId());
					if (salesItemList != null) {
						if (!booking.isNonNamed())
							salesItemList[0].addSale(booking_sales);
						else
							salesItemList[1].addSale(booking_sales);
						salesItemList[2].addSale(booking_sales);
					} else {
						// A stylist id that is missing from the map is only logged; its fee still
						// counts toward itemTotal and the menu rows.
						AppLog.logCrashlyticsMessage(logTag, "salesItemList null with stylistId " + booking.getStylist());
					}

					SalesItem salesTipSum = stylistTipMap.get(booking.getStylistId());
					if (salesTipSum != null)
						salesTipSum.addSale(booking.getTip());

					// service menu: split the booking sales by each menu's share of the price sum
					double priceSum = 0;
					if (booking.getServiceMenuList() != null && booking.getServiceMenuList().size() > 0) {
						for (BookingServiceMenu bookingServiceMenu : booking.getServiceMenuList()) {
							priceSum += bookingServiceMenu.getServiceMenu().getPrice();
						}
						for (BookingServiceMenu bookingServiceMenu : booking.getServiceMenuList()) {
							// Fee 90 with menus priced 40 and 20 gives priceSum 60, so the shares
							// are 60 and 30. If the prices sum to 0, the fee is split evenly.
							double salesItem = (priceSum == 0)
									? booking_sales / booking.getServiceMenuList().size()
									: booking_sales * bookingServiceMenu.getServiceMenu().getPrice() / priceSum;

							SalesItem salesCount = productMap.get(bookingServiceMenu.getServiceMenuMasterId());
							salesCount.addSale(salesItem);
						}
					}
				}
				
				// stylist unassigned
				if (booking.isStylistUnassigned()) {
					// Not guarded by the fee check above, so these rows take the fee and tip of
					// every unassigned booking.
					stylistUnassigned.addSale(booking.getFee());
					bookingTipRow.addSale(booking.getTip());
				}
			}

			// goods
			for (SaleItem2 si : invoice.getGoodsSaleList()) {
				if (si.getSales() != null) {
					SalesItem sales = goodsMap.get(si.getGoodsId());
					// Goods rows record the quantity as well as the sales, unlike the other rows,
					// which use addSale.
					sales.add(si.getSales(), si.getQuantity());
					discountTotal += si.getSales();
				}
			}

			// gift vouchers
			for (GiftVoucher v : invoice.getVoucherSaleList()) {
				if (v.getSales() != null) {
					tipAdjustmentTotal += v.getSales();
				}
			}
		}

		// gender, customer type
		List<Booking> bookingList = BookingDao.getBookingsBetween(startDate, endDate);
		for (Booking booking : bookingList) {

			if (booking.getCustomer() != null) {
				SalesItem sales = null;
				if (booking.getCustomer().getGenderCode() != null) {
					sales = genderMap.get(booking.getCustomer().getGenderCode());
				}
				// A customer with no gender code, or a code that is not one of the three keys,
				// falls into the unknown row.
				if (sales == null) {
					sales = genderMap.get("10");
				}
				sales.addSale(booking.getFee());
			}
			// New-customer status is checked first, so a new customer whose id is also -10 counts
			// as new rather than as walk-in.
			if (booking.isNewCustomer()) {
				SalesItem sales = customerTypeMap.get(1);
				sales.addSale(booking.getFee());
			} else if (booking.getCustomerId().intValue() == -10) {
				// customer id -10 counts as walk-in
				SalesItem sales = customerTypeMap.get(0);
				sales.addSale(booking.getFee());
			} else {
				SalesItem sales = customerTypeMap.get(2);
				sales.addSale(booking.getFee());
			}
		}

		// convert map to list
		categoryRows = new ArrayList<SalesItem>(paymentMethodMap.values());
		removeEmptyRows(categoryRows);
		stylistRows = new ArrayList<SalesItem[]>(stylistMap.values());
		removeEmptyArrayRows(stylistRows);
		stylistTotals = new ArrayList<SalesItem>(stylistTipMap.values());
		removeEmptyRows(stylistTotals);
		productRows = new ArrayList<SalesItem>(productMap.values());
		removeEmptyRows(productRows);
		paymentMethodRows = new ArrayList<SalesItem>(goodsMap.values());
		removeEmptyRows(paymentMethodRows);
		genderRows = new ArrayList<SalesItem>(genderMap.values());
		removeEmptyRows(genderRows);
		customerTypeRows = new ArrayList<SalesItem>(customerTypeMap.values());
		removeEmptyRows(customerTypeRows);

		// calc sum row
		List<Invoice> invoices = PaymentMgr.findInvoicesByIssueDate(startDate, endDate, true);
		for (Invoice invoice : invoices) {
			double r = (invoice.getTotalAmount() == null) ? 0 : invoice.getTotalAmount();
			sessionTotal += r;

			for (Booking booking : invoice.getServiceSaleList()) {
				double booking_sales = (booking.getFee() == null ? 0 : booking.getFee());
				if (booking_sales != 0)
					itemSubtotal += booking_sales;
			}

			// goods
			for (SaleItem2 si : invoice.getGoodsSaleList()) {
				if (si.getSales() != null) {
					discountAfterTotal += si.getSales();
				}
			}

			// gift vouchers
			for (GiftVoucher v : invoice.getVoucherSaleList()) {
				if (v.getSales() != null) {
					adjustmentSubtotal += v.getSales();
				}
			}
		}

		// keep the startDate and endDate as a flag
		lastStartDate = startDate;
		lastEndDate = endDate;

		AppLog.logDebug(logTag, "refreshData end");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		// The print item is made visible only where the platform supports printing.
		if (PrintHelper.systemSupportsPrint())
			menu.findItem(R.id.menu_print).setVisible(true);
		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		if (item.getItemId() == R.id.menu_print) {

			// printer setup
			PrintHelper photoPrinter = new PrintHelper(baseContext);
			photoPrinter.setOrientation(PrintHelper.ORIENTATION_LANDSCAPE);
			photoPrinter.setColorMode(PrintHelper.COLOR_MODE_COLOR);
			photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);

			// build photo
			Bitmap bmp1 = ((SalesReportSalesFragment)summaryFragment).captureContent();
			Bitmap bmp2 = ((SalesReportInfoFragment)detailFragment).captureContent();
			// Wide enough for both bitmaps side by side plus 80 pixels, and 300 pixels taller than
			// the taller one, leaving room for the title at y 150 above the bitmaps at y 200.
			Bitmap bmp = Bitmap.createBitmap(
					bmp1.getWidth() + bmp2.getWidth() + 80, Math.max(bmp1.getHeight(), bmp2.getHeight()) + 300, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			Paint p = new Paint();
			p.setColor(Color.BLACK);
			p.setTextSize(40);
			String start = FormatUtil.formatDate(lastStartDate);
			String end = FormatUtil.formatDate(lastEndDate);
			// A single-day range prints one date; a longer range prints the start and end joined
			// by " - ".
			if (!start.equals(end)) {
				start = String.format("%s - %s", start, end);
			}
			canvas.drawText(String.format("%s : %s", getString(R.string.sales_report), start), 20, 150, p);
			canvas.drawBitmap(bmp1, 0, 200, p);
			canvas.drawBitmap(bmp2, bmp1.getWidth() + 30, 200, p);

			// print	
			String jobName = "Sales_Report_" + start.replace(" ", "").replace("-", "_");
			photoPrinter.printBitmap(jobName, bmp);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
