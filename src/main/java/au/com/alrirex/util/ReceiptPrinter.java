/*
 * Builds a printed receipt for an invoice as a byte spool and sends it over a Bluetooth serial
 * (RFCOMM) socket to a bonded printer. The caller must first open a connection with connect2,
 * because every spooling and flushing method returns early or reports not-ready while
 * connectedAddress is empty. Text segments are queued in spoolBuffer by printStyledText and
 * appendToSpool, and printReceipt assembles a complete receipt that way. flushSpool then copies
 * the spool to sendBuffer and hands it to writeToSocket, which reconnects and retries once if the
 * write fails.
 */
package au.com.alrirex.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import au.com.alrirex.dao.PaymentMethodMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.GiftVoucher;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.model.SaleItem2;
import net.tapgroom.R;

public class ReceiptPrinter {

    // open SPP protocol
    private static final UUID sppUuid =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Capacity in bytes of both buffers; any append that would push spoolLength past this is
     * rejected rather than truncated.
     */
    private static int bufferSize = 20000;

    private BluetoothSocket socket;
    private OutputStream outputStream;

    /**
     * Both arrays share bufferSize, and spoolLength never exceeds it, so flushSpool can always
     * copy the whole spool into sendBuffer.
     */
    private byte[] spoolBuffer = new byte[bufferSize];
    private byte[] sendBuffer = new byte[bufferSize];
    /**
     * Count of valid bytes at the front of spoolBuffer and the index where the next append is
     * written.
     */
    private int spoolLength = 0;

    public static int RESULT_OK = 1;
    public static int RESULT_NO_ADAPTER = -1;
    public static int RESULT_CONNECT_FAILED = -2;
    public static int RESULT_BUFFER_FULL = -3;
    public static int RESULT_NOT_BONDED = -5;
    public static int RESULT_NOT_CONNECTED = -6;
    public static int RESULT_NOT_READY = -7;
    public static int RESULT_BT_DISABLED = -8;

    private BluetoothAdapter adapter = null;

    /**
     * Doubles as the connection flag: isConnected is true exactly when this is non-empty, so it is
     * set only after socket.connect succeeds and cleared before any close.
     */
    private String connectedAddress;

    /**
     * getDefaultAdapter returns null on a device without Bluetooth, which connect2 reports as
     * RESULT_NO_ADAPTER.
     */
    public ReceiptPrinter() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Left-pads so amounts of different magnitudes line up, e.g. 5.5 becomes "    5.5" and 123.45
     * becomes "  123.45". From 10000 up no padding is added. Digits after the point come from
     * Double.toString, so they vary in count.
     */
    private String formatAmount(Double amount) {
        String padding = "";
        if (amount < 10) {
            padding = "    ";
        } else if (amount < 100) {
            padding = "   ";
        } else if (amount < 1000) {
            padding = "  ";
        } else if (amount < 10000) {
            padding = " ";
        }
        return padding + amount.toString();
    }

    /**
     * Silently does nothing when not connected. On a failed write it tries exactly one reconnect
     * and one resend; a second failure propagates to the caller.
     */
    private void writeToSocket(byte[] buffer, int length) throws IOException {
        if (!isConnected()) {
            return;
        }
        try {
            outputStream = socket.getOutputStream();
            outputStream.write(buffer, 0, length);
            outputStream.flush();
        } catch (IOException e) {
            AppLog.logDebug("ReceiptPrinter", "Printing error : re-connect and retry ... ");
            String address = connectedAddress; // backup bdaddr
            // The address must be cleared before calling connect2, which refuses to open a new
            // socket while isConnected is still true.
            connectedAddress = null;
            try {
                socket.close();
            } catch (IOException closeEx) {
                AppLog.logDebug("ReceiptPrinter", "Error on socket close");
            }
            // If reconnecting fails, the original write exception is rethrown rather than the
            // connect result.
            if (connect2(address) != RESULT_OK) {
                disconnect();
                throw e;
            }
            outputStream = socket.getOutputStream();
            outputStream.write(buffer, 0, length);
            outputStream.flush();
        }
    }

    private static void clearBuffer(byte[] buffer, int size) {
        byte[] cleared = new byte[size];
        Arrays.fill(buffer, (byte) 0);
    }

    /**
     * Returns RESULT_OK only after a successful socket connect. The other results report no
     * adapter, Bluetooth off, an unbonded device, or a connect IOException.
     */
    public int connect2(String address) {
        if (isConnected()) {
            return RESULT_NOT_CONNECTED;
        }

        if (adapter == null) {
            return RESULT_NO_ADAPTER;
        }
        if (!adapter.isEnabled()) {
            return RESULT_BT_DISABLED;
        }

        BluetoothDevice device = adapter.getRemoteDevice(address);
        // only bonded devices can be connected
        int ret = RESULT_NOT_BONDED;
        // ret starts as RESULT_NOT_BONDED and is raised to RESULT_CONNECT_FAILED only once bonding
        // is confirmed, so the returned code reflects how far the attempt got.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            ret = RESULT_CONNECT_FAILED;
            try {
                socket = device.createRfcommSocketToServiceRecord(sppUuid);
                socket.connect();
                connectedAddress = address;
                ret = RESULT_OK;
            } catch (IOException ex) {
                AppLog.logDebug("ReceiptPrinter", "Error on socket connect");
                try {
                    // On failure connectedAddress stays unset, so the printer still counts as
                    // disconnected.
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Copies the first length bytes of commands and returns the new spool length, e.g. 100 queued
     * plus 2 gives 102. If the total would exceed bufferSize, nothing is copied and
     * RESULT_BUFFER_FULL is returned.
     */
    public int appendToSpool(byte[] commands, int length) {
        if (!isConnected()) {
            return RESULT_NOT_READY;
        }
        int result = RESULT_BUFFER_FULL;
        if (spoolLength + length <= bufferSize) {
            System.arraycopy(commands, 0, spoolBuffer, spoolLength, length);
            spoolLength += length;
            result = spoolLength;
        }
        return result;
    }

    public void disconnect() {
        if(!isConnected()) {
            return;
        }
        if (socket == null) {
            return;
        }
        // Cleared before closing so isConnected reports false even if close throws.
        connectedAddress = null;
        try {
            socket.close();
        } catch (IOException e) {
            System.err.println(e);
        }finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isConnected() {
        return !FormatUtil.isEmpty(connectedAddress);
    }

    /**
     * Spools the header, line items, totals and footer, then flushes and resets the spool in one
     * send; an IOException from the send is rethrown to the caller.
     */
    public void printReceipt(Invoice invoice, Context con) throws IOException {
        AppLog.logDebug("ReceiptPrinter", "build spool");
        // Sends the two bytes 0x1B 0x40 ahead of any text.
        appendToSpool(new byte[] {0x1B, 0x40}, 2);
        byte[] tab = {0x09};
        byte[] lf = {0x0A};
        byte[] ff = {0x0C};

        // header
        if (!FormatUtil.isEmpty(Preferences.getReceiptSalonName1())) {
            // The whole header block, including the second name, phone and other info, is printed
            // only when the first salon name is set.
            printStyledText("========================\r\n", 0, false);
            printStyledText(" " + Preferences.getReceiptSalonName1() + " \r\n", 0, true);
            if (!FormatUtil.isEmpty(Preferences.getReceiptSalonName2())) {
                printStyledText(" " + Preferences.getReceiptSalonName2() + " \r\n", 0, true);
            }
            if (!FormatUtil.isEmpty(Preferences.getReceiptTelNo())) {
                printStyledText(" Tel: " + Preferences.getReceiptTelNo() + "\r\n", 0, true);
            }
            if (!FormatUtil.isEmpty(Preferences.getReceiptOtherInfo())) {
                printStyledText(" Business No: " + Preferences.getReceiptOtherInfo() + "\r\n", 0, true);
            }
            printStyledText("========================\r\n\n", 0, false);
        }
        // bookings
        if (invoice.getServiceSaleList() != null) {
            for (Booking booking : invoice.getServiceSaleList()) {
                printStyledText("Stylist : " + booking.getStylist().getName() + "\r\n", 0, false);
                if (!FormatUtil.isEmpty(booking.serviceMenuSummary(true))) {
                    printStyledText("Service :" + "\r\n", 0, false);
                    printStyledText(" " + booking.serviceMenuSummary(true) + "\r\n", 0, false);
                }
                // Two tab characters move the price to a column to the right of the preceding
                // text.
                appendToSpool(tab, 1);
                appendToSpool(tab, 1);
                Double price = booking.getFee();
                // In tax-exclusive mode each line price has its tax removed using that line's own
                // tax rate.
                if (!Preferences.isTaxInclusiveFlg()) {
                    price = PriceCalculator.removeTax(price, booking.getTaxRate());
                }
                printStyledText(formatAmount(price) + "\r\n", 0, false);
            }
        }
        // goods
        if (invoice.getGoodsSaleList() != null) {
            for (SaleItem2 item : invoice.getGoodsSaleList()) {
                printStyledText(item.getGoods().getName() + "\r\n", 0, false);
                // The quantity is printed without a line break, so the tabs and price that follow
                // land on the same line.
                printStyledText(" * " + item.getQuantity(), 0, false);
                appendToSpool(tab, 1);
                appendToSpool(tab, 1);
                Double price = item.getSales();
                if (!Preferences.isTaxInclusiveFlg()) {
                    price = PriceCalculator.removeTax(price, item.getTaxRate());
                }
                printStyledText(formatAmount(price) + "\r\n", 0, false);
            }
        }
        // vouchers
        if (invoice.getVoucherSaleList() != null) {
            for (GiftVoucher voucher : invoice.getVoucherSaleList()) {
                printStyledText(voucher.getGiftVoucherMaster().getName() + "\r\n", 0, false);
                printStyledText(" * 1", 0, false);
                appendToSpool(tab, 1);
                appendToSpool(tab, 1);
                printStyledText(formatAmount(voucher.getSales()) + "\r\n", 0, false);
            }
        }
        printStyledText(" " + "\r\n", 0, false);
        printStyledText("------------------------" + "\r\n", 0, false);
        if (Preferences.isTipEnabledFlg()){
            printStyledText("Tip :", 0, true);
            appendToSpool(tab, 1);
            appendToSpool(tab, 1);
            printStyledText(formatAmount(invoice.getServiceSalesForPayment2()) + "\r\n", 0, true);
        }
        printStyledText("Total :", 0, true);
        appendToSpool(tab, 1);
        appendToSpool(tab, 1);
        // Example in exclusive mode: total 110 with tax 10 prints 100; in inclusive mode 110 is
        // printed unchanged.
        Double total = Preferences.isTaxInclusiveFlg() ?
                invoice.getTotalAmount(): invoice.getTotalAmount() - invoice.getTaxAmount();
        printStyledText(formatAmount(total) + "\r\n", 0, true);
        String taxStr = (Preferences.isTaxInclusiveFlg()) ?
                con.getString(R.string.tax_include):con.getString(R.string.tax);
        printStyledText(" ("+ invoice.getTaxAmount() + " " + taxStr + ") " + "\r\n", 0, false);
        printStyledText("Adjustment : ", 0, true);
        // Voucher redemptions are shown with a leading minus, and the payment line subtracts them
        // from the full total, e.g. 110 minus 20 prints 90.0.
        printStyledText("-" + Double.toString(invoice.getVoucherRedeemTotal()) + "\r\n", 0, true);
        printStyledText("Payment : ", 0, true);
        printStyledText(Double.toString(invoice.getTotalAmount() - invoice.getVoucherRedeemTotal()) + "\r\n", 0, true);
        if (invoice.getPaymentTypeCode() != null) {
            // Integer.valueOf throws NumberFormatException if the stored code is not a number.
            printStyledText("Type : " + PaymentMethodMgr.findById(Integer.valueOf(invoice.getPaymentTypeCode())).getName()+ "\r\n", 0, false);
        }
        printStyledText("------------------------" + "\r\n", 0, false);
        printStyledText("           " + new DateFormatter("yyyy-MM-dd", Locale.US).format(new Date())+ "\r\n", 0, false);
        if (invoice.getPaymentNo() != null) {
            printStyledText("           " + "No : " + invoice.getPaymentNo() + "\r\n", 0, false);
        }
        // Three line feeds and a form feed (0x0A, 0x0C) advance the paper past the last printed
        // line.
        appendToSpool(lf, 1);
        appendToSpool(lf, 1);
        appendToSpool(lf, 1);
        appendToSpool(ff, 1);

        AppLog.logDebug("ReceiptPrinter", "print spool");
        try {
            flushSpool(true);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        AppLog.logDebug("ReceiptPrinter", "finish print");
    }

    /**
     * Returns RESULT_NOT_READY without sending when disconnected, otherwise 1. With reset true the
     * spool is emptied after the write, so the next receipt starts from position 0.
     */
    public int flushSpool(boolean reset) throws IOException {
        if (!isConnected()) {
            return RESULT_NOT_READY;
        }
        int size = 0;
        for (int i = 0; i < spoolLength; i++) {
            sendBuffer[size + i] = spoolBuffer[i];
        }
        size += spoolLength;
        writeToSocket(sendBuffer, size);

        if(reset) {
            clearBuffer(spoolBuffer, size);
            spoolLength = 0;
        }

        // wait to transfer
        try {
            // Blocks 100 ms per started kilobyte plus one, e.g. 2500 bytes gives (2 + 1) * 100 =
            // 300 ms, and even an empty spool waits 100 ms.
            Thread.sleep((size/1000 + 1) * 100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
       return 1;
    }

    /**
     * Prefixes each string with two style commands before its bytes and returns the new spool
     * length. On a full buffer it returns RESULT_BUFFER_FULL and leaves nothing new in the spool.
     */
    public int printStyledText(String str, int align, boolean bold) {
        if (!isConnected()) {
            return RESULT_NOT_READY;
        }
        // define string bytes for each Japanese characters
        byte[] strByte;
        try {
            // Shift_JIS is tried first; if the runtime lacks it, the platform default charset is
            // used instead.
            strByte = str.getBytes("Shift_JIS");
        } catch (UnsupportedEncodingException e) {
            strByte = str.getBytes(Charset.defaultCharset());
        }
        // set alignment and bold
        if (spoolLength + 6 > bufferSize) {
            return RESULT_BUFFER_FULL;
        }
        // Six bytes are reserved for the two three-byte commands: 0x1D 0x21 plus a byte chosen by
        // align, then 0x1B 0x45 plus the bold flag.
        spoolBuffer[spoolLength++] = (byte) 0x1D;
        spoolBuffer[spoolLength++] = (byte) 0x21;
        switch (align) {
            case 0:
                spoolBuffer[spoolLength++] = (byte) 0x00;
                break;
            case 1:
                spoolBuffer[spoolLength++] = (byte) 0x10;
                break;
            case 2:
                spoolBuffer[spoolLength++] = (byte) 0x01;
                break;
            case 3:
                spoolBuffer[spoolLength++] = (byte) 0x11;
                break;
        }

        spoolBuffer[spoolLength++] = (byte) 0x1B;
        spoolBuffer[spoolLength++] = (byte) 0x45;
        if (bold) {
            spoolBuffer[spoolLength++] = (byte) 0x01; // bold
        } else {
            spoolBuffer[spoolLength++] = (byte) 0x00; // normal
        }
        // print text
        if (strByte.length + spoolLength <= bufferSize) {
            System.arraycopy(strByte, 0, spoolBuffer, spoolLength, strByte.length);
            spoolLength += strByte.length;
        } else {
            // Rolls back the six style bytes just written, so a string too long to fit leaves the
            // spool as it was before the call.
            spoolLength -= 6;
            return RESULT_BUFFER_FULL;
        }
        return spoolLength;
    }
}
