package au.com.alrirex.model;

public class GoodsCategory extends BaseEntity implements NamedItem {
	private static final long serialVersionUID = -238267261195581410L;

	private String categoryName;
	private Integer viewOrder;

	/**
	 * @return the categoryName
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * @param categoryName the categoryName to set
	 */
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * @param viewOrder the viewOrder to set
	 */
	public void setViewOrder(Integer viewOrder) {
		this.viewOrder = viewOrder;
	}

	@Override
	public boolean equals(Object that) {
		if ( !(that instanceof GoodsCategory) ) return false;
		GoodsCategory cat = (GoodsCategory)that;
		// Equality is by id alone, and two categories that both lack an id are equal.
		if ( cat.getId() == null ) return ( getId() == null );
		return cat.getId().equals(getId());
	}

	/**
	 * Orders two categories by id, a missing id first; consistent with equals. The grouping
	 * comparators use it to tell apart categories of equal view order.
	 */
	public static int compareIds(GoodsCategory category, GoodsCategory other) {
		if (category.getId() == null || other.getId() == null) {
			return (category.getId() == null ? 0 : 1) - (other.getId() == null ? 0 : 1);
		}
		return category.getId().compareTo(other.getId());
	}

	@Override
	public String getName() {
		return this.categoryName;
	}

	@Override
	public Integer getViewOrder() {
		return this.viewOrder;
	}

	/**
	 * Gives categoryName, which can be null.
	 */
	@Override
	public String toString() { return this.categoryName; }

}
