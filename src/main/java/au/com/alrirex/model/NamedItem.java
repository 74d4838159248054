/*
 * Shared by Goods, GoodsCategory, GiftVoucherMaster and TaxRate to expose a name and view order.
 */
package au.com.alrirex.model;

public interface NamedItem {
	String getName();

	Integer getViewOrder();
}
