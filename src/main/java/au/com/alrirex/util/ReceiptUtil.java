/*
 * Renders an Invoice as a receipt or invoice, either as plain text or HTML in a StringBuffer, or
 * as commands queued on an Epson ePOS Builder. The constructor chosen decides the output, and
 * appendText routes every fragment to that one sink. formatReceipt and formatReceiptOptions only
 * fill in defaults for formatReceiptDetails. That method writes the header lines from Preferences,
 * then service, goods and voucher sections, totals, tax and payment lines, and an optional invoice
 * block. shareByEmail puts a text rendering into a send intent, and createDemoReceipt builds a
 * sample Invoice from string resources for previews.
 */
package au.com.alrirex.util;

import android.content.Context;
import android.content.Intent;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.dao.PaymentMethodMgr;
import au.com.alrirex.model.BookingServiceMenu;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.PaymentMethod;
import au.com.alrirex.model.SaleItem2;
import au.com.alrirex.model.SaleItem3;
import au.com.alrirex.model.ServiceMenu;

import com.epson.eposprint.Builder;
import com.epson.eposprint.EposException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.tapgroom.R;

public class ReceiptUtil {

	/**
	 * Text and HTML output sink; only the no-argument constructor creates it, so it stays null in
	 * printer mode.
	 */
	private StringBuffer buffer;

	/**
	 * Set only by the printer constructor; together with usePrinter it decides that appendText
	 * sends text to the printer instead of the buffer.
	 */
	private Builder printerBuilder;
	private boolean usePrinter = false;
	private final static String TAG = "ReceiptUtil";

	/**
	 * ReceiptUtil for text or HTML output
	 */
	public ReceiptUtil() {
		// printerBuilder stays null and usePrinter stays false, so every appendText call lands in
		// this buffer.
		buffer = new StringBuffer();
	}

	public ReceiptUtil(Builder printerBuilder) {
		usePrinter = true;
		this.printerBuilder = printerBuilder;
		// Queues the base font, alignment, spacing, language, size and style before any receipt
		// text, so later text inherits these settings.
		this.initPrinter();
	}

	/**
	 * Line divider <hr>
	 */
	private void addThickDivider() {
		// Table row spanning both columns; it only renders correctly inside the table that
		// formatReceiptDetails opens in HTML mode.
		appendText("<tr><td style='border-top: 2px dashed #aaaaaa;' colspan=2></td></tr>");
	}

	/**
	 * Line divider <hr>
	 */
	private void addThinDivider() {
		// Thinner variant of the divider row, used between item rows and below total blocks in
		// HTML mode.
		appendText("<tr><td style='border-top: 1px dashed #aaaaaa;' colspan=2></td></tr>");
	}

	/**
	 * New line for HTML/String
	 */
	private void addLineBreak(boolean isHTML) {
		// Text output and the printer get a newline; HTML gets a br tag because the newline would
		// be collapsed.
		if (isHTML) {
			appendText("<br>");
		} else {
			appendText("\n");
		}
	}

	/**
	 * Add repeated Line with the character appended to create long line
	 * 
	 * @param singleChar
	 * @throws EposException
	 */
	private void addRepeatedLine(String singleChar) throws EposException {
		// Rule width in characters: printer paper width code 0 gives 30 and any other code gives
		// 40; non-printer output is 45 on tablets and 30 otherwise.
		int length = 30;

		if (usePrinter) {
			if (Preferences.getReceiptPaperWidthCode() == 0) {
				length = 30;
			} else {
				length = 40;
			}
		} else if (BaseApplication.isTablet) {
			length = 45;
		}

		// The rule always starts on a fresh line, even if the previous text did not end with a
		// newline.
		appendText("\n");

		StringBuffer buf = new StringBuffer();
		if (usePrinter) {
			// The rule is centred and alignment is then forced back to left, which also ends the
			// centred header alignment set in formatReceiptDetails.
			printerBuilder.addTextAlign(Builder.ALIGN_CENTER);
		}
		// For example, "=" on 40-column paper gives a line of 40 '=' characters.
		for (int i = 0; i < length; i++) {
			buf.append(singleChar);
		}
		appendText(buf.toString());
		appendText("\n");
		if (usePrinter) {
			printerBuilder.addTextAlign(Builder.ALIGN_LEFT);
		}
	}

	/**
	 * Add single line for receipt
	 * 
	 * @throws EposException
	 */
	void addSingleRule() throws EposException {
		// Dashed rule used between items and below total blocks in text and printer output; HTML
		// uses addThinDivider instead.
		this.addRepeatedLine("-");
	}

	/**
	 * Add double line for receipt
	 * 
	 * @throws EposException
	 */
	void addDoubleRule() throws EposException {
		// Double rule that frames the item list in text and printer output.
		this.addRepeatedLine("=");
	}

	private void initPrinter() {
		Preferences.getReceiptPrinterLanguageCode();
		Preferences.getReceiptPaperWidthCode();
		// Tracks which builder call is running, so the log names the failing step; the first
		// EposException skips all remaining settings.
		String methodName = "addTextFont";
		try {
			// Font
			printerBuilder.addTextFont(Builder.FONT_A);

			// Alignment
			methodName = "addTextAlign";
			printerBuilder.addTextAlign(Builder.ALIGN_LEFT);

			// Line space
			methodName = "addTextLineSpace";
			printerBuilder.addTextLineSpace(30);
			
			// language
			methodName = "addTextLang";
			// Language code 0 selects English and any other code selects Japanese.
			printerBuilder.addTextLang(Preferences.getReceiptPrinterLanguageCode() == 0 ? Builder.LANG_EN : Builder.LANG_JA);

			// text size
			methodName = "addTextSize";
			printerBuilder.addTextSize(1, 1);

			// style
			methodName = "addTextStyle";
			// formatReceiptDetails restores this same style after its emphasised sections.
			printerBuilder.addTextStyle(0, 0, 0, 1);

		} catch (EposException e) {
			AppLog.logDebugFormatted(TAG, "%s : %s", methodName, e.getMessage());
		}
	}

	/**
	 * Append text to print or receipt string
	 * 
	 * @param text
	 */
	private void appendText(String text) {
		// Printer errors are logged and swallowed, so a failed fragment is simply missing from the
		// printout and rendering continues.
		if (usePrinter) {
			try {
				printerBuilder.addText(text);
			} catch (EposException e) {
				AppLog.logDebug(TAG, e.getMessage());
			}
		} else {
			buffer.append(text);
		}

	}

	/**
	 * Receipt string
	 * 
	 * @param inv
	 *            Invoice
	 */
	public String formatReceipt(Context context, Invoice inv) {
		// Plain receipt: payment section included, no refund figures, text rather than HTML.
		return formatReceiptOptions(context, inv, false, false);
	}

	/**
	 * Receipt with options; Invoice format and Refund_invice
	 * 
	 * @param context
	 * @param inv
	 * @param isInvoice
	 * @param full_refund
	 */
	public String formatReceiptOptions(Context context, Invoice inv, boolean isInvoice,
			boolean full_refund) {
		// isHTML is fixed to false, so callers of this overload always get text (or null in
		// printer mode).
		return formatReceiptDetails(context, inv, isInvoice, full_refund, false);
	}

	/**
	 * Receipt with detail options; Invoice format and Refund_invice
	 * 
	 * @param context
	 * @param inv
	 * @param isInvoice
	 * @param full_refund
	 * @param isHTML
	 */
	public String formatReceiptDetails(Context context, Invoice inv, boolean isInvoice,
			boolean full_refund, boolean isHTML) {

		// Assigned per booking, and only when a stylist is assigned.
		String stylistLabel;
		String regular = context.getString(R.string.regular);
		String discount = context.getString(R.string.discount);

		String fee = context.getString(R.string.fee);
		String refundLabel = context.getString(R.string.refund);
		String tipLabel = context.getString(R.string.tip);

		String itemLabel = context.getString(R.string.item);
		String qtyLabel = context.getString(R.string.quantity);
		String subTotal = context.getString(R.string.sub_total);

		String totalLabel = context.getString(R.string.total);
		String taxLabel = context.getString(R.string.tax);
		String changeLabel = context.getString(R.string.change);

		String paymentLabel = context.getString(R.string.payment);
		String paymentNoLabel = context.getString(R.string.payment_number);

		String regularPrice = context.getString(R.string.regular_price);

		String bookingServiceLabel = context.getString(R.string.service);

		String voucherItemLabel = context.getString(R.string.voucher_name);

		// Prefixed with a dash to mark the start of the invoice payment block.
		String infoLabel = "- " + context.getString(R.string.payment_information);

		String invoiceId = context.getString(R.string.invoice_id);
		String billTo = context.getString(R.string.bill_to);
		String dueDate = context.getString(R.string.due_date);
		try {
			if (usePrinter) {
				// Header lines are centred on the printer; the first addDoubleRule resets
				// alignment to left.
				printerBuilder.addTextAlign(Builder.ALIGN_CENTER);
			}

			if (isHTML) {
				appendText("<html>"
						+ "<head></head>"
						+ "<body>");
			}

			if (!FormatUtil.isEmpty(Preferences.getReceiptSalonName1())) {
				if (usePrinter) {
					printerBuilder.addTextSize(2, 2);
					printerBuilder.addTextStyle(0, 1, 1, 1);
				}
				if (isHTML) {
					appendText("<center><h2>");
				}
				appendText(Preferences.getReceiptSalonName1());
				if (isHTML) {
					appendText("</h2></center>");
				} else {
					appendText("\n");
				}
			}
			if (usePrinter) {
				printerBuilder.addTextSize(1, 1);
			}

			if (!FormatUtil.isEmpty(Preferences.getReceiptSalonName2())) {
				if (usePrinter) {
					printerBuilder.addTextStyle(0, 0, 1, 1);
					// Small paper feed to separate the second header line from the first.
					printerBuilder.addFeedUnit(15);
				}
				if (isHTML) {
					appendText("<center><h3>");
				}
				appendText(Preferences.getReceiptSalonName2());
				if (isHTML) {
					appendText("</h3></center>");
				} else {
					appendText("\n");
				}
			}
			if (usePrinter) {
				// Restores the style set by initPrinter after the emphasised header lines.
				printerBuilder.addTextStyle(0, 0, 0, 1);
			}

			if (!FormatUtil.isEmpty(Preferences.getReceiptTelNo())) {
				if (usePrinter) {
					printerBuilder.addFeedUnit(5);
				}
				if (isHTML) {
					appendText("<center><h4>");
				}
				appendText(Preferences.getReceiptTelNo());
				if (isHTML) {
					appendText("</h4></center>");
				} else {
					appendText("\n");
				}

			}
			if (!FormatUtil.isEmpty(Preferences.getReceiptOtherInfo())) {
				if (isHTML) {
					appendText("<center><h4>");
				}
				appendText(Preferences.getReceiptOtherInfo());
				if (isHTML) {
					appendText("</h4></center>");
				} else {
					appendText("\n");
				}
			}

			if (isHTML) {
				// Every item and total row below joins this two-column table: labels on the left,
				// amounts on the right.
				appendText("<table style='width:100%; max-width: 500px;'>");
			} else {
				this.addDoubleRule();
			}

			// service part
			if (inv.getServiceSaleList() != null) {
				// In text mode a dashed rule separates consecutive bookings; HTML starts every
				// booking row with a thin divider instead.
				for (int i = 0; i < inv.getServiceSaleList().size(); i++) {
					Booking booking = inv.getServiceSaleList().get(i);
					if (i != 0) {
						if (!isHTML)
							this.addSingleRule();
					}

					// stylist
					if (isHTML) {
						addThinDivider();
						appendText("<tr style='font-size:14px;'><td>");
					} else {
						appendText("\n");
					}

					// A booking without a stylist prints the kennel or pet hotel label in place of
					// the stylist line.
					if (!booking.isStylistUnassigned()) {
						stylistLabel = context.getString(R.string.stylist);
						appendText(stylistLabel);
						appendText(" : ");
						appendText(booking.getStylist().getName());
						addLineBreak(isHTML);
					} else {
						appendText(context.getString(R.string.kennel_pet_hotel));
						addLineBreak(isHTML);
					}

					// booking service Name
					if (!FormatUtil.isEmpty(booking.serviceMenuSummary(true))) {
						appendText(bookingServiceLabel);
						appendText(" : ");
						appendText(booking.serviceMenuSummary(true));
						addLineBreak(isHTML);
					}

					// fee
					if (isHTML) {
						appendText("</td><td style='text-align:right'>");
					}

					// price starts as the fee; for a full refund the subtotal is added back, e.g.
					// fee 20 and subtotal 30 print fee 50 followed by refund ▼30.
					Double discPrice = null;
					Double price = booking.getFee();

					if (full_refund) {
						price = price + booking.getSubtotal();
					}

					AppLog.logDebugFormatted("ReceiptUtil", "#fee : %f %f %f", price, booking.getFee(), booking.getSubtotal());

					// cal no tax
					if (!Preferences.isTaxInclusiveFlg()) {
						// When prices exclude tax, the booking's tax rate is removed from the
						// shown fee, but not for full refunds.
						if (!full_refund) {
							AppLog.logDebug("ReceiptUtil","#should be skipped");
							price = PriceCalculator.removeTax(price, booking.getTaxRate());
						}

					}

					discPrice = booking.getDiscount();
					// The regular price is the shown fee plus the discount, e.g. fee 80 and
					// discount 20 print regular 100, discount -20, fee 80; full refunds skip these
					// two lines.
					if (!full_refund && discPrice != null && discPrice > 0) {
						double normPrice = price
								+ (discPrice != null ? discPrice : 0d);
						appendText(regular);
						appendText(" : ");
						appendText(FormatUtil.formatNumber(normPrice));
						addLineBreak(isHTML);

						appendText(discount);
						appendText(" : ");
						appendText(FormatUtil.formatNumber(-1d * discPrice));
						addLineBreak(isHTML);
					}

					appendText(fee);
					appendText(" : ");
					appendText(FormatUtil.formatNumber(price));
					addLineBreak(isHTML);

					// Full refunds add a refund line with ▼ before the refunded subtotal, then a
					// blank line.
					if (full_refund) {
						appendText(refundLabel);
						appendText(" : ");
						appendText(String.format("\u25BC %s", FormatUtil.formatNumber((booking
								.getSubtotal()))));
						addLineBreak(isHTML);
						addLineBreak(isHTML);
					}

					// tip
					if (booking.getTip() != null && booking.getTip() > 0) {
						Double tip = booking.getTip();
						if (full_refund) {
							tip += booking.getRefundTip();
						}

						appendText(tipLabel);
						appendText(" : ");
						appendText(FormatUtil.formatNumber(tip));
						addLineBreak(isHTML);

						if (full_refund) {
							appendText(refundLabel);
							appendText(" : ");
							appendText(String.format("\u25BC %s",
									FormatUtil.formatNumber((booking.getRefundTip()))));

							addLineBreak(isHTML);
						}
					}

					if (isHTML) {
						appendText("</td></tr>");
						// Only after the last booking is a closing divider added in HTML.
						if (i == inv.getServiceSaleList().size() - 1) {
							addThinDivider();
						}
					}
				}
			}

			// goods
			if (inv.getGoodsSaleList() != null) {

				for (int i = 0; i < inv.getGoodsSaleList().size(); i++) {
					SaleItem2 saleItem = inv.getGoodsSaleList().get(i);

					// A rule goes before each goods item unless it is the first entry on the
					// receipt, meaning the first goods item with no bookings above it.
					if ((i != 0)
							|| (inv.getServiceSaleList() != null && inv.getServiceSaleList().size() != 0)) {
						if (!isHTML) {
							this.addSingleRule();
						}
					}

					if (isHTML) {
						addThinDivider();
						appendText("<tr style='font-size:8px; color:red;'><td style='font-size:8px;'>");
					} else {
						appendText("\n");
					}

					appendText(itemLabel);
					appendText(" : ");
					appendText(saleItem.getGoods().getName());
					addLineBreak(isHTML);

					if (isHTML) {
						appendText("</td><td style='text-align:right'>");
					}
					appendText(qtyLabel);
					appendText(" : ");
					appendText(FormatUtil.integerToString(saleItem.getQuantity()));
					addLineBreak(isHTML);

					// The goods amount follows the same rules as a booking fee: refund subtotal
					// added back, tax removed when exclusive and not refunding, discount lines
					// only outside full refunds.
					Double price = saleItem.getAmount();
					if (full_refund) {
						price += saleItem.getSubtotal();
					}
					// cal no tax
					if (!Preferences.isTaxInclusiveFlg()) {
						if (!full_refund) {
							price = PriceCalculator.removeTax(price, saleItem.getTaxRate());
						}
					}

					Double discPrice = saleItem.getDiscount();
					if (discPrice != null && discPrice > 0 && !full_refund) {
						double normPrice = price + discPrice;
						appendText(regular);
						appendText(" : ");
						appendText(FormatUtil.formatNumber(normPrice));
						addLineBreak(isHTML);
						appendText(context.getString(R.string.discount));
						appendText(" : ");
						appendText(FormatUtil.formatNumber(-1d * discPrice));
						addLineBreak(isHTML);
					}

					appendText(subTotal);
					appendText(" : ");
					appendText(FormatUtil.formatNumber(price));
					addLineBreak(isHTML);

					if (full_refund) {

						appendText(refundLabel);
						appendText(" : ");
						appendText(String.format("\u25BC %s",
								FormatUtil.formatNumber((saleItem.getSubtotal()))));
						addLineBreak(isHTML);
					}

					if (isHTML) {
						appendText("</td></tr>");
						if (i == inv.getGoodsSaleList().size() - 1) {
							addThinDivider();
						}
					}
				}

			}

			// voucher
			if (inv.getVoucherSaleList() != null) {
				for (int i = 0; i < inv.getVoucherSaleList().size(); i++) {
					GiftVoucher gift = inv.getVoucherSaleList().get(i);

					// A rule goes before each voucher unless no booking or goods line came before
					// it.
					if ((i != 0)
							|| (inv.getServiceSaleList() != null && inv.getServiceSaleList().size() != 0)
							|| (inv.getGoodsSaleList() != null && inv.getGoodsSaleList().size() != 0)) {
						if (!isHTML)
							this.addSingleRule();
					}

					if (isHTML) {
						addThinDivider();
						appendText("<tr style='font-size:14px;'><td>");
					} else {
						appendText("\n");
					}

					appendText(voucherItemLabel);
					appendText(" : ");
					appendText(gift.getGiftVoucherMaster().getName());
					addLineBreak(isHTML);

					if (isHTML) {
						appendText("</td><td style='text-align:right'>");
					}

					appendText(qtyLabel);
					appendText(" : ");
					// Each GiftVoucher entry is printed as a quantity of one.
					appendText("1");
					addLineBreak(isHTML);

					// Voucher amounts get no tax removal and no refund line, and their discount
					// lines appear even during a full refund.
					Double price = gift.getAmount();

					Double discPrice = gift.getDiscount();
					if (discPrice != null && discPrice > 0) {
						double normPrice = price + discPrice;
						appendText(regular);
						appendText(" : ");
						appendText(FormatUtil.formatNumber(normPrice));
						addLineBreak(isHTML);

						appendText(discount);
						appendText(" : ");
						appendText(FormatUtil.formatNumber(-1d * discPrice));
						addLineBreak(isHTML);
					}

					appendText(subTotal);
					appendText(" : ");
					appendText(FormatUtil.formatNumber(price));

					addLineBreak(isHTML);
					if (isHTML) {
						appendText("</td></tr>");
						if (i == inv.getVoucherSaleList().size() - 1) {
							addThinDivider();
						}
					}

				}
			}

			if (isHTML) {
				addThickDivider();
			} else {
				// In text mode a double rule closes the item list.
				this.addDoubleRule();
				appendText("\n");
			}

			// inv total (discount amount): the items' discounts summed
			List<SaleItem3> items = new ArrayList<>();
			if (inv.getServiceSaleList() != null) items.addAll(inv.getServiceSaleList());
			if (inv.getGoodsSaleList() != null) items.addAll(inv.getGoodsSaleList());
			if (inv.getVoucherSaleList() != null) items.addAll(inv.getVoucherSaleList());
			double discount_amount = 0;
			for (SaleItem3 item : items) {
				discount_amount += item.getDiscount() == null ? 0 : item.getDiscount();
			}
			// Example: net total 180 with discounts 20 prints regular price 200 and discount -20;
			// full refunds skip this block.
			if (discount_amount > 0 && !full_refund) {

				// total

				if (isHTML) {
					appendText("<tr style='font-size:14px;'><td></td><td style='text-align:right'>");
				}
				appendText(regularPrice);
				appendText(" : ");
				appendText(FormatUtil.formatNumber(inv.getNetTotal() + discount_amount));

				addLineBreak(isHTML);
				appendText(discount);
				appendText(" : ");
				appendText(FormatUtil.formatNumber(-1d * discount_amount));

				if (isHTML) {
					appendText("</td></tr>");
					addThinDivider();
				} else {
					this.addSingleRule();
				}
			}

			// refund total
			if (full_refund) {

				// total

				if (isHTML) {
					appendText("<tr style='font-size:14px;'><td></td><td style='text-align:right'>");
				}

				// Paid is the invoice total plus its tax total, and the refund line shows the tax
				// total with the ▼ mark.
				double paid = inv.getTotalAmount() + inv.getTaxTotal();

				appendText(context.getString(R.string.paid));
				appendText(" : ");
				appendText(FormatUtil.formatNumber(paid));

				addLineBreak(isHTML);

				appendText(refundLabel);
				appendText(" : ");
				appendText(String.format("\u25BC %s",
						FormatUtil.formatNumber((inv.getTaxTotal()))));
				if (isHTML) {
					appendText("</td></tr>");
					addThinDivider();
				} else {
					this.addSingleRule();
				}
			}

			Double price;
			if (isHTML) {
				appendText("<tr style='font-size:14px;'><td></td><td style='text-align:right'>");
			}

			// inv total
			price = inv.getTotalAmount() - inv.getServiceSalesForPayment2();

			// cal no tax
			if (!Preferences.isTaxInclusiveFlg()) {
				// With tax-exclusive prices the tax amount is also taken off, e.g. total 110, tip
				// 10 and tax 10 print a total of 90.
				price = price - inv.getTaxAmount();
			}

			appendText(totalLabel);
			appendText(" : ");
			appendText(FormatUtil.formatNumber(price));

			addLineBreak(isHTML);

			// taxLabel
			appendText(taxLabel);
			
			// Maps tax rate to tax amount: no entries prints tax 0, one entry prints the rate in
			// the label ("Tax (10%) : 12"), and several print a header followed by one rate and
			// amount line each.
			Map<Double, Double> map = inv.getSalesByCategory();
			if (map.size() == 0){
				//Edge case - show 0
				appendText(" : " + FormatUtil.formatNumber(0d));
				addLineBreak(isHTML);
			} 			
			else if (map.size() == 1) {
				appendText(" (");
				for (Map.Entry<Double, Double> entry : map.entrySet()) {
					appendText(FormatUtil.formatPercent(entry.getKey()));
					if (Preferences.isTaxInclusiveFlg()) {
						appendText(" " + context.getString(R.string.included));
					}
					appendText(") : ");
					appendText(FormatUtil.formatNumber(entry.getValue()));
					addLineBreak(isHTML);
				}
			} else {
				// mutiple tax
				if (Preferences.isTaxInclusiveFlg()) {
					appendText(" (" + context.getString(R.string.included) + ")");
				}
				addLineBreak(isHTML);
				for (Map.Entry<Double, Double> entry : map.entrySet()) {
					appendText(FormatUtil.formatPercent(entry.getKey()));
					appendText(" : ");
					appendText(FormatUtil.formatNumber(entry.getValue()));
					addLineBreak(isHTML);
				}

			}

			// The amount taken off the total above is printed here as the tip, but only when
			// positive.
			if (inv.getServiceSalesForPayment2() > 0) {
				addLineBreak(isHTML);
				appendText(tipLabel);
				appendText(" : ");
				appendText(FormatUtil.formatNumber(inv.getServiceSalesForPayment2()));
			}

			if (isHTML) {
				appendText("</td></tr>");
				addThinDivider();
			} else {
				this.addSingleRule();
			}

			// Invoices skip the payment, change and payment number section and show the invoice
			// block further down instead.
			if (!isInvoice) {

				if (usePrinter) {
					// The payment line is emphasised on the printer, and the default style is
					// restored right after.
					printerBuilder.addTextStyle(0, 0, 1, 1);
				}
				if (isHTML) {
					appendText("<tr style='font-size:14px;'><td></td><td style='text-align:right'>");
				}
				appendText(paymentLabel);
				appendText(" : ");

				appendText(FormatUtil.formatNumber((inv.getTotalAmount())));
				if (usePrinter) {
					printerBuilder.addTextStyle(0, 0, 0, 1);
				}
				addLineBreak(isHTML);

				// Voucher, payment method and change lines are left out of full refund receipts.
				if (!full_refund) {

					if (inv.getVoucherRedeemTotal() > 0) {
						addLineBreak(isHTML);
						appendText(context.getString(R.string.voucher));
						appendText(" : ");
						appendText(FormatUtil.formatNumber((inv.getVoucherRedeemTotal())));
					}

					if (inv.getPaymentTypeCode() != null) {
						addLineBreak(isHTML);

						// The payment type code must be a decimal integer string; Integer.valueOf
						// throws NumberFormatException otherwise, and nothing here catches it.
						PaymentMethod pm = PaymentMethodMgr.findById(Integer.valueOf(inv
								.getPaymentTypeCode()));
						appendText(pm.getName());
						appendText(" : ");

						appendText(FormatUtil.formatNumber(inv.getReceive()));
					}

					// A second payment method, if present, is listed with its own received amount.
					if (inv.getPaymentTypeCode2() != null) {
						addLineBreak(isHTML);

						PaymentMethod pm = PaymentMethodMgr.findById(Integer.valueOf(inv
								.getPaymentTypeCode2()));
						appendText(pm.getName());
						appendText(" : ");

						appendText(FormatUtil.formatNumber(inv.getReceive2()));
					}

					if (isHTML) {
						appendText("</td></tr>");
						addThinDivider();
						appendText("<tr style='font-size:14px;'><td></td><td style='text-align:right'>");
					} else {
						this.addSingleRule();
					}

					appendText(changeLabel);
					appendText(" : ");
					// Change is everything received minus what remains after vouchers, e.g. 50
					// received for a total of 45 with a 5 voucher gives 50 - 40 = 10.
					double change = inv.getReceive() + inv.getReceive2()
							- (inv.getTotalAmount() - inv.getVoucherRedeemTotal());
					appendText(FormatUtil.formatNumber(change));

					addLineBreak(isHTML);

				}
				addLineBreak(isHTML);
				// payment no

				if (inv.getPaymentNo() != null) {
					appendText(paymentNoLabel);
					appendText(" : ");
					appendText(FormatUtil.integerToString(inv.getPaymentNo()));
					addLineBreak(isHTML);
				}
			}

			if (isHTML) {
				appendText("</td></tr></table></body></html>");

			}

			// Invoice block: a payment information heading, invoice number, customer name, due
			// date, and the optional payment text from Preferences.
			if (isInvoice) {
				addLineBreak(isHTML);
				appendText(infoLabel);
				addLineBreak(isHTML);
				addLineBreak(isHTML);

				appendText(String.format("%s : %s", invoiceId, inv.getInvoiceNo()));

				addLineBreak(isHTML);
				appendText(String.format("%s : %s", billTo, inv.getCustomerName()));
				addLineBreak(isHTML);
				appendText(String.format("%s : %s", dueDate,
						FormatUtil.formatDate(inv.getInvoiceDueDate())));

				addLineBreak(isHTML);
				addLineBreak(isHTML);

				if (!FormatUtil.isEmpty(Preferences.getInvoicePaymentInfo())) {
					appendText(Preferences.getInvoicePaymentInfo());
					addLineBreak(isHTML);
				}
			}

			if (usePrinter) {
				// Only the printer gets a timestamp, set right-aligned in the smaller font B at
				// the bottom of the receipt.
				appendText("\n");
				printerBuilder.addTextFont(Builder.FONT_B);
				printerBuilder.addTextAlign(Builder.ALIGN_RIGHT);
				appendText(FormatUtil.formatDateTime(new Date()));
				appendText("\n");
			}
			
			if (buffer != null) {				
				// buffer is non-null only in text or HTML mode, so only that output is logged.
				AppLog.logDebugFormatted(TAG, "receiptStr : %s", buffer.toString());				
			}
			
			if(usePrinter) {
				// In printer mode the content lives in the Builder, so there is no string to
				// return.
				return null;
			} else {
				return buffer.toString();				
			}

		} catch (EposException e) {
			// Only printer mode can raise EposException here; it is logged and the method falls
			// through to return null.
			e.printStackTrace();
			AppLog.logDebug(TAG, e.getMessage());

		}
		return null;
	}

	/**
	 * Opens an email chooser with a plain-text receipt or invoice for the given address.
	 */
	public static void shareByEmail(Context context, Invoice inv,
			String emailAddress, boolean isInv) {
		Intent it = new Intent(Intent.ACTION_SEND);

		it.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
		it.setType("text/plain");

		String subject = context.getString(isInv ? R.string.invoice
				: R.string.receipt);
		if (!FormatUtil.isEmpty(Preferences.getReceiptSalonName1())) {
			subject += " - " + Preferences.getReceiptSalonName1();
		}
		it.putExtra(Intent.EXTRA_SUBJECT, subject);

		// A fresh text-mode instance is used, so no printer is involved and the result is always a
		// string.
		ReceiptUtil ru = new ReceiptUtil();
		String receipt = ru.formatReceiptOptions(context, inv, isInv, false);// not html
		it.putExtra(Intent.EXTRA_TEXT, receipt);

		String title = context.getString(R.string.email);
		context.startActivity(Intent.createChooser(it, title + " : "));
	}


	/**
	 * Create sample receipt for demo
	 * 
	 * @param context
	 */
	public static Invoice createDemoReceipt(Context context) {
		// Demo data: the booking is left out for the TapPos flavour, but the service list is
		// always set, even if empty.
		Invoice invoice = new Invoice();

		List<Booking> bookingList = new ArrayList<Booking>();

		if (!AppFlavor.isTapPos()) {
			Booking booking = new Booking();		
			KennelSchedule stylist = new KennelSchedule();
			stylist.setName(context.getString(R.string.demo_user_1));
			booking.setStylist(stylist);
			booking.setFee(Double.valueOf(context.getString(R.string.demo_menu_fee_1_1)));
			// The booking uses the primary account's tax rate, and both goods items below use the
			// secondary account's rate.
			booking.setTaxRate(AppDataCache.getPrimaryAccount().getRate());

			List<BookingServiceMenu> menuList = new ArrayList<BookingServiceMenu>();
			BookingServiceMenu bookingMenu;
			ServiceMenu menu;

			bookingMenu = new BookingServiceMenu();
			bookingMenu.setServiceMenuName(context.getString(R.string.demo_menu_1));
			menu = new ServiceMenu();
			// Menu ids 1 to 3 are local to this demo and are not looked up anywhere.
			menu.setId(1);
			menu.setMenu(bookingMenu.getServiceMenuName());
			bookingMenu.setServiceMenu(menu);
			menuList.add(bookingMenu);

			bookingMenu = new BookingServiceMenu();
			bookingMenu.setServiceMenuName(context.getString(R.string.demo_menu_2));
			menu = new ServiceMenu();
			menu.setId(2);
			menu.setMenu(bookingMenu.getServiceMenuName());
			bookingMenu.setServiceMenu(menu);
			menuList.add(bookingMenu);

			bookingMenu = new BookingServiceMenu();
			bookingMenu.setServiceMenuName(context.getString(R.string.demo_menu_3));
			menu = new ServiceMenu();
			menu.setId(3);
			menu.setMenu(bookingMenu.getServiceMenuName());
			bookingMenu.setServiceMenu(menu);
			menuList.add(bookingMenu);

			booking.setServiceMenuList(menuList);
			bookingList.add(booking);
		}
		invoice.setServiceSaleList(bookingList);

		List<SaleItem2> saleItemList = new ArrayList<SaleItem2>();
		SaleItem2 saleItem = new SaleItem2();
		Goods goods = new Goods();
		goods.setName(context.getString(R.string.demo_goods_name_1));
		// Each demo goods item is quantity 1, with its price parsed from a string resource.
		saleItem.setQuantity(1);
		saleItem.setSales(Double.valueOf(context.getString(R.string.demo_goods_fee_1)));
		saleItem.setGoods(goods);	
		
		saleItem.setTaxRate(AppDataCache.getSecondaryAccount().getRate());

		saleItemList.add(saleItem);

		saleItem = new SaleItem2();
		goods = new Goods();
		goods.setName(context.getString(R.string.demo_goods_name_2));
		saleItem.setQuantity(1);
		saleItem.setSales(Double.valueOf(context.getString(R.string.demo_goods_fee_2)));
		saleItem.setGoods(goods);

		saleItem.setTaxRate(AppDataCache.getSecondaryAccount().getRate());
		saleItemList.add(saleItem);
		invoice.setGoodsSaleList(saleItemList);

		// An empty voucher list is set rather than null, so totals and loops see no vouchers.
		invoice.setVoucherSaleList(new ArrayList<GiftVoucher>());
		invoice.setPaymentTypeCode("10");
		invoice.setPaymentNo(123);
		List<PaymentMethod> paymentList = PaymentMethodMgr.listActive();
		// listActive must return at least one payment method, since get(0) throws on an empty
		// list; its id then replaces the placeholder code set above.
		invoice.setPaymentMethod(paymentList.get(0));
		invoice.setPaymentTypeCode(invoice.getPaymentMethod().getId().toString());
		// With receive equal to the current total, the change formula gives the voucher redeem
		// total, so 0 when no voucher is redeemed and totals do not change later.
		invoice.setReceive(invoice.getTotalAmount());
		invoice.setInvoiceDueDate(new Date());

		invoice.setCustomerName(context.getString(R.string.demo_user_1));

		return invoice;
	}

}
