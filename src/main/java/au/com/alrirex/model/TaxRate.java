package au.com.alrirex.model;

import au.com.alrirex.util.FormatUtil;

/**
 * A named rate with separate default flags for goods and for services. Nothing here stops several
 * rates from carrying the same flag.
 */
public class TaxRate extends BaseEntity implements NamedItem {
	private String name;
	private Double rate;
	private boolean goodsDefaultFlg;
	private boolean serviceDefaultFlg;
	private Integer viewOrder;

	/**
	 * @return the rate
	 */
	public Double getRate() {
		return rate;
	}
	/**
	 * for goods
	 * @return the isDefault
	 */
	public boolean isGoodsDefault() {
		return goodsDefaultFlg;
	}
	/**
	 * for service
	 * @return the isDefault
	 */
	public boolean isServiceDefault() {
		return serviceDefaultFlg;
	}

	/**
	 * @param goodsDefaultFlg the this is default for goods
	 */
	public void setGoodsDefaultFlg(boolean goodsDefaultFlg) {
		this.goodsDefaultFlg = goodsDefaultFlg;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @param rate the rate to set
	 */
	public void setRate(Double rate) {
		this.rate = rate;
	}
	/**
	 * @param serviceDefaultFlg the this is default for service
	 */
	public void setServiceDefaultFlg(boolean serviceDefaultFlg) {
		this.serviceDefaultFlg = serviceDefaultFlg;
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
	@Override
	public Integer getViewOrder() {
		return viewOrder;
	}

	@Override
	public String toString() {
		// Without a name the label is only the percentage. Otherwise name and percentage are
		// joined with two spaces on each side of the colon.
		if ( FormatUtil.isEmpty(name) ) return FormatUtil.formatPercent(rate);
		return String.format("%s  :  %s", name, FormatUtil.formatPercent(rate));
	}

}
