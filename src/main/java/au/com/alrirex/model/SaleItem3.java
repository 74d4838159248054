/*
 * Declares accessors for staff, quantity, amount, discount, tax rate and subtotal shared by sale
 * line items, with no behaviour.
 */
package au.com.alrirex.model;

public interface SaleItem3 {
	void setStaffId(Integer staffId);
	Integer getStaffId();
	void setQuantity(Integer quantity);
	Integer getQuantity();
	void setAmount(Double amount);
	Double getAmount();
	void setDiscount(Double discount);
	Double getDiscount();
	void setTaxRate(Double taxRate);
	Double getTaxRate();
	void setSubtotal(Double subtotal);
	Double getSubtotal();
}
