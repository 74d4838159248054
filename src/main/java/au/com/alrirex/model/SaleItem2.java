/*
 * Represents one goods line of a sale, with quantity, tax rate, discount and a sales amount
 * rounded to cents, exposed through the SaleItem3 interface. Several interface slots are backed by
 * fields with other names: the staff id reads and writes refundQty, and the subtotal reads and
 * writes refundPrice.
 */
package au.com.alrirex.model;

import java.util.Date;

import au.com.alrirex.util.PriceCalculator;

public class SaleItem2 extends BaseEntity implements Cloneable, SaleItem3 {
    private static final long serialVersionUID = 945070551483558605L;

    private Goods goodsMaster;

    private Double taxRate;
    private Double refundPrice;
    private Integer quantity;
    private Double discount;
    private Double sales;
    private Integer goodsId;
    private Integer refundQty;

    private String paymentTypeCode;
    private boolean isLoyaltyRewardItem;

    private Date saleDate;

    private Integer paymentId;

    /**
     * Object.clone gives a shallow copy, so the clone shares the same Goods instance and Date. The
     * class implements Cloneable, so the null return is reached only if that exception is thrown.
     */
    @Override
    public SaleItem2 clone() {
        try {
            return (SaleItem2) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Integer getGoodsId() {
        return goodsId;
    }

    public Goods getGoods() {
        return goodsMaster;
    }

    public Integer getPaymentId() {
        return paymentId;
    }

    public Date getSaleDate() {
        return saleDate;
    }

    public Double getSales() {
        return sales;
    }

    public void setGoodsId(Integer goodsId) {
        this.goodsId = goodsId;
    }

    public void setGoods(Goods goods) {
        this.goodsMaster = goods;
    }

    public void setPaymentId(Integer paymentId) {
        this.paymentId = paymentId;
    }

    public void setPaymentTypeCode(String paymentTypeCode) {
        this.paymentTypeCode = paymentTypeCode;
    }

    public void setSaleDate(Date saleDate) {
        this.saleDate = saleDate;
    }

    /**
     * Every write of the sales amount, including those through setAmount, goes through roundCents.
     */
    public void setSales(Double sales) {
        this.sales = PriceCalculator.roundCents(sales);
    }

    @Override
    public Double getTaxRate() {
        return taxRate;
    }

    @Override
    public Integer getQuantity() {
        return quantity;
    }

    @Override
    public void setStaffId(Integer staffId) {
        refundQty = staffId;
    }

    @Override
    public Double getAmount() {
        return getSales();
    }

    @Override
    public Double getSubtotal() {
        // An unset refund price reads as 0 rather than null, unlike getDiscount and getTaxRate.
        return (refundPrice == null) ? 0 : refundPrice;
    }

    @Override
    public Double getDiscount() {
        return discount;
    }

    @Override
    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    @Override
    public void setAmount(Double amount) {
        setSales(amount);
    }

    @Override
    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    @Override
    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
    }

    @Override
    public Integer getStaffId() {
        // Returns 0 when nothing was stored through setStaffId.
        return (refundQty == null) ? 0 : refundQty;
    }

    @Override
    public void setSubtotal(Double subTotal) {
        this.refundPrice = subTotal;
    }
}
