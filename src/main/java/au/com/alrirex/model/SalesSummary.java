/*
 * Plain holder for one summary row: a name, a gender code, a count and a sales amount, with no
 * logic of its own. count and sales are primitives, so unset values read as 0 rather than null.
 */
package au.com.alrirex.model;

public class SalesSummary extends BaseEntity {

	private static final long serialVersionUID = 8041557874938027009L;

	private int count;
	private String genderCode;
	private String name;
	private double sales;

	/*
	 * Getter
	 */
	public int getCount() {
		return count;
	}

	public String getGenderCode() {
		return genderCode;
	}

	public double getSales() {
		return sales;
	}

	/*
	 * Setter
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public void setGenderCode(String genderCode) {
		this.genderCode = genderCode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSales(double sales) {
		this.sales = sales;
	}

	public String getName() {
		return name;
	}
}
