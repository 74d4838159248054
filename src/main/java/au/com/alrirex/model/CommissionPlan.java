/*
 * Holds a stylist's commission plan: three percentage rates, two sales thresholds that choose
 * among them, the stylist it belongs to and an end date. SaleItem reads the thresholds and rates
 * of the plan that is effective for a payment date. It takes rate 3 at or above threshold 2, rate
 * 2 at or above threshold 1, and rate 1 otherwise.
 */
package au.com.alrirex.model;

import android.content.Context;

import java.util.Date;

public class CommissionPlan extends BaseEntity implements NamedItem {

	private String name;
	private Double primaryRate1;
	private Double primaryRate2;
	private Double primaryRate3;
	/**
	 * A null threshold turns its tier off: SaleItem skips that comparison and falls through to the
	 * next lower rate.
	 */
	private Double rateChangeThreshold1;
	private Double rateChangeThreshold2;
	private Integer stylistId;
	private String stylistName;
	private Date endDate;

	private Date stylistDeleteTstamp;
	private Context context;


	public Date getEndDate() {
		return endDate;
	}

	public Double getPrimaryRate1() {
		return primaryRate1;
	}

	public Double getPrimaryRate2() {
		return primaryRate2;
	}

	public Double getPrimaryRate3() {
		return primaryRate3;
	}

	public Double getRateChangeThreshold1() {
		return rateChangeThreshold1;
	}

	public Double getRateChangeThreshold2() {
		return rateChangeThreshold2;
	}

	public Integer getStylistId() {
		return stylistId;
	}

	public String getStylistName() {
		return stylistName;
	}

	public void setEndDate(Date date) {
		endDate = date;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Always null, so plans expose no display order through NamedItem.
	 */
	@Override
	public Integer getViewOrder() {
		return null;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPrimaryRate1(Double primaryRate1) {
		this.primaryRate1 = primaryRate1;
	}

	public void setPrimaryRate2(Double primaryRate2) {
		this.primaryRate2 = primaryRate2;
	}

	public void setPrimaryRate3(Double primaryRate3) {
		this.primaryRate3 = primaryRate3;
	}

	public void setRateChangeThreshold1(Double rateChangeThreshold1) {
		this.rateChangeThreshold1 = rateChangeThreshold1;
	}

	public void setRateChangeThreshold2(Double rateChangeThreshold2) {
		this.rateChangeThreshold2 = rateChangeThreshold2;
	}

	public void setStylistDeleteTstamp(Date stylistDeleteTstamp) {
		this.stylistDeleteTstamp = stylistDeleteTstamp;
	}

	public void setStylistId(Integer stylistId) {
		this.stylistId = stylistId;
	}

	public void setStylistName(String stylistName) {
		this.stylistName = stylistName;
	}
}
