package au.com.alrirex.activity.checkout.invoice;

import com.google.gson.annotations.SerializedName;

/**
 * One line of the invoice handed to the card-reader app: name, description, quantity and unit
 * price, written as JSON by Invoice.InvoiceEncoder.
 */
public class InvoiceItem {

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("quantity")
    private double quantity;

    @SerializedName("unitPrice")
    private double unitPrice;

    public InvoiceItem(String name, String description, double quantity, double unitPrice) {
        this.name = name;
        this.description = description;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
    }
}
