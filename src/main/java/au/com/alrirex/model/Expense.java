/*
 * Holds one recorded expense: category, supplier, payment date, memo, receipt file name, and a
 * price with its tax rate. Tax figures are not stored; they are derived on each call from price
 * and taxRate through PriceCalculator.
 */
package au.com.alrirex.model;

import java.util.Date;

import au.com.alrirex.util.PriceCalculator;

public class Expense extends BaseEntity {
    private static final long serialVersionUID = -763007076763284906L;

    private Integer categoryId;
    private Double taxRate;
    /**
     * categoryName is held apart from categoryId, and nothing here keeps the two in step.
     */
    private String categoryName;
    private Double price;

    private Date paymentDate;

    private String supplier;

    private String memo;
    private String receiptFile;

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getMemo() {
        return memo;
    }

    /**
     * Computed on every call from the stored price and taxRate via PriceCalculator.removeTax, so
     * it follows any later change to either field.
     */
    public Double getTotalCost() {
        return PriceCalculator.removeTax(getPrice(), getTaxRate());
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public String getReceiptFile() {
        return receiptFile;
    }

    public String getSupplier() {
        return supplier;
    }

    /**
     * Takes the same inputs as getTotalCost but goes through extractTax; both read the fields
     * through getPrice and getTaxRate.
     */
    public Double getTotalTax() {
        return PriceCalculator.extractTax(getPrice(), getTaxRate());
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    public void setReceiptFile(String receiptFile) {
        this.receiptFile = receiptFile;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) { this.price = price; }

    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
    }
}
