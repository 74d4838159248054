package au.com.alrirex.model;

import au.com.alrirex.util.PriceCalculator;

/**
 * Stock item. The category and categoryId pair and the taxRate and taxRateId pair are set
 * separately, and setting one never updates the other.
 */
public class Goods extends BaseEntity implements NamedItem {
	private static final long serialVersionUID = 380789569708357353L;

	private String name;
	private GoodsCategory category;
	private String barcode;
	private String memo;
	private Double price;
	private Double commissionRate;
	private Integer loyaltyPoint;
	private String photoFile;
	private Integer categoryId;
	private Integer viewOrder;
	private Integer stock;
	private Integer replenishPoint;
	private TaxRate taxRate;
	private Integer taxRateId;

	public String getBarcode() {
		return barcode;
	}
	public GoodsCategory getCategory() {
		return category;
	}
	public Integer getCategoryId() {
		return categoryId;
	}
	public Double getCommissionRate() {
		return commissionRate;
	}
	public Integer getLoyaltyPoint() {
		return loyaltyPoint;
	}
	public String getMemo() {
		return memo;
	}
	public String getPhotoFile() {
		return photoFile;
	}
	public Integer getReplenishPoint() {
		return replenishPoint;
	}
	public Integer getStock() {
		// Unset stock reads as 0, so "no stock recorded" cannot be told apart from zero stock.
		return (stock == null)? 0 : stock;
	}
	public TaxRate getTaxRate() {
		return taxRate;
	}
	public Integer getTaxRateId() {
		return taxRateId;
	}

	/**
	 * @param barcode the barcode to set
	 */
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	/**
	 * @param category the category to set
	 */
	public void setCategory(GoodsCategory category) {
		this.category = category;
	}
	/**
	 * @param categoryId the categoryId to set
	 */
	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}
	/**
	 * @param commissionRate the commissionRate to set
	 */
	public void setCommissionRate(Double commissionRate) {
		this.commissionRate = commissionRate;
	}
	/**
	 * @param loyaltyPoint the loyaltyPoint to set
	 */
	public void setLoyaltyPoint(Integer loyaltyPoint) {
		this.loyaltyPoint = loyaltyPoint;
	}
	/**
	 * @param memo the memo to set
	 */
	public void setMemo(String memo) {
		this.memo = memo;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @param photoFile the photoFile to set
	 */
	public void setPhotoFile(String photoFile) {
		this.photoFile = photoFile;
	}
	/**
	 * @param replenishPoint the replenishPoint to set
	 */
	public void setReplenishPoint(Integer replenishPoint) {
		this.replenishPoint = replenishPoint;
	}
	/**
	 * @param stock the stock to set
	 */
	public void setStock(Integer stock) {
		this.stock = stock;
	}
	/**
	 * @param taxRate the taxRate to set
	 */
	public void setTaxRate(TaxRate taxRate) {
		this.taxRate = taxRate;
	}
	/**
	 * @param taxRateId the taxRateId to set
	 */
	public void setTaxRateId(Integer taxRateId) {
		this.taxRateId = taxRateId;
	}
	/**
	 * @param viewOrder the viewOrder to set
	 */
	public void setViewOrder(Integer viewOrder) {
		this.viewOrder = viewOrder;
	}
	@Override
	public String getName() {
		return name;
	}
	/**
	 * @return the price
	 */
	public Double getPrice() {
		// Unset price reads as 0.
		return (price == null)? 0d : price;
	}
	/**
	 * @param price the price to set
	 */
	public void setPrice(Double price) {
		// Prices are stored rounded to cents, so the value read back can differ from the one
		// passed in.
		this.price = PriceCalculator.roundCents(price);
	}
	@Override
	public Integer getViewOrder() {
		return this.viewOrder;
	}

	@Override
	public String toString() {
		// Returned wherever the item is turned into text; null when no name is set.
		return this.name;
	}

}
