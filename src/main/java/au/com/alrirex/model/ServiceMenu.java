/*
 * Describes one bookable service menu entry with its name, length, gender code, icon, category,
 * shortcut flag, order and price. Identity rests on the id alone through equals and hashCode, and
 * the menu name doubles as display text through getName and toString.
 */
package au.com.alrirex.model;

import au.com.alrirex.util.AppLog;

public class ServiceMenu extends BaseEntity implements NamedItem {

	private String menu;
	private Double defaultLength;
	private String genderCode;
	private String icon;
	private Integer iconColor;
	private Integer categoryId;
	private GoodsCategory category;
	private boolean showShortcutFlg;
	private Integer viewOrder;
	private Double price;

	private static final long serialVersionUID = -2065875408887433143L;
	
	public GoodsCategory getCategory() {
		return category;
	}

	public Integer getCategoryId() {
		return categoryId;
	}

	public Double getDefaultLength() {
		return defaultLength;
	}

	public String getGenderCode() {
		return genderCode;
	}

	public String getIcon() {
		return icon;
	}

	public Integer getIconColor() {
		return iconColor;
	}

	public String getMenu() {
		return menu;
	}

	public boolean isShowShortcutFlg() {
		return showShortcutFlg;
	}

	public void setCategory(GoodsCategory category) {
		this.category = category;
	}

	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}

	public void setDefaultLength(Double defaultLength) {
		this.defaultLength = defaultLength;
	}

	public void setGenderCode(String genderCode) {
		this.genderCode = genderCode;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setIconColor(Integer iconColor) {
		this.iconColor = iconColor;
	}

	public void setMenu(String menu) {
		this.menu = menu;
	}

	public void setShowShortcutFlg(boolean showShortcutFlg) {
		this.showShortcutFlg = showShortcutFlg;
	}

	public void setViewOrder(Integer viewOrder) {
		this.viewOrder = viewOrder;
	}

	@Override
	public boolean equals(Object object) {
		return object != null && object instanceof ServiceMenu
				&& this.getId().intValue() == ((ServiceMenu) object).getId().intValue();
	}
	
	@Override
	public String getName() {
		return this.menu;
	}

	@Override
	public int hashCode() {
		AppLog.logDebugFormatted("ServiceMenuMaster","id at hash: %d" , this.getId());
		return getId().hashCode();
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(final Double price) {
		this.price = price;
	}
	
	@Override
	public Integer getViewOrder() {
		return viewOrder;
	}

	@Override
	public String toString() {
		return this.menu;
	}

}
