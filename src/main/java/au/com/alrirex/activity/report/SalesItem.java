/*
 * Accumulates a named sale total and count; add skips a null amount but still adds the count, so
 * addSale(null) raises only the count, by one.
 */
package au.com.alrirex.activity.report;

public class SalesItem {
	
	String name;
	double sale;
	int count;

	public void addSale(Double amount) {
		add(amount, 1);
	}
	
	public void add(Double amount, int count) {
		if(amount != null) {
			sale += amount;
		}
		this.count += count;
	}

	public int getCount() {
		return count;
	}
	
	public String getName() {
		return name;
	}
	
	public double getSale() {
		return sale;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
}
