/*
 * Mutable accumulator for one report line: a display label, a count, a summed projection amount
 * and a sort key, starting at null or zero.
 */
package au.com.alrirex.activity.report;

public class ProjectionRow {
	private String label;
	private int count, sortOrder;
	private double projection;
	
	public int getCount() {
		return count;
	}
	public String getLabel() {
		return label;
	}
	public double getProjection() {
		return projection;
	}
	public int getSortOrder() {
		return sortOrder;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setProjection(double projection) {
		this.projection = projection;
	}
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	
}
