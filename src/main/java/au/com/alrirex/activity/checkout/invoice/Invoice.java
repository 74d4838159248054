/*
 * Builds an invoice through its setters and addItem, then InvoiceEncoder turns it into a string
 * that can go inside a URI. Gson maps each field to the JSON key named in its SerializedName
 * annotation, and the item list becomes a nested object. Default Gson leaves out fields that are
 * null, so setters that are never called add no keys. The JSON is logged and then percent-encoded
 * with Uri.encode.
 */
package au.com.alrirex.activity.checkout.invoice;

import android.net.Uri;

import au.com.alrirex.util.AppLog;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Invoice {

    public static class InvoiceItemList {
        /**
         * Puts the array under the key "item", so the JSON looks like "itemList": {"item": [ ...
         * ]} rather than a bare array.
         */
        @SerializedName("item")
        private List<InvoiceItem> items = new ArrayList<InvoiceItem>();

        public void add(InvoiceItem item) {
            items.add(item);
        }
    }

    /**
     * Static and stateless, so encoding needs only a finished Invoice and no setup.
     */
    public static class InvoiceEncoder {
        public static String encode(Invoice invoice) {
            Gson gson = new Gson();
            String str = gson.toJson(invoice);
            AppLog.logDebugFormatted("Invoice", "invoice : %s", str);
            // Uri.encode escapes braces, quotes, colons and spaces, so the returned text is not
            // plain JSON and must be decoded before it is parsed.
            return Uri.encode(str);
        }
    }

    @SerializedName("paymentTerms")
    private String paymentTerms;

    @SerializedName("discountPercent")
    private String discountPercent;

    @SerializedName("currencyCode")
    private String currencyCode;

    @SerializedName("merchantEmail")
    private String merchantEmail;

    @SerializedName("number")
    private String number;

    @SerializedName("payerEmail")
    private String payerEmail;

    @SerializedName("itemList")
    private InvoiceItemList itemList = new InvoiceItemList();

    @SerializedName("note")
    private String note;

    public void setNumber(String number) {
        this.number = number;
    }

    public void setMerchantEmail(String merchantEmail) {
        this.merchantEmail = merchantEmail;
    }

    public void setPayerEmail(String payerEmail) {
        this.payerEmail = payerEmail;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDiscountPercent(String discountPercent) {
        this.discountPercent = discountPercent;
    }

    public void setPaymentTerms(String paymentTerms) {
        this.paymentTerms = paymentTerms;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void addItem(InvoiceItem item) {
        itemList.add(item);
    }
}
