/*
 * Tax and rounding helpers for prices: each returns null for a null argument, and most results are
 * rounded half-up to the 0, 1 or 2 decimal places chosen by the price roundoff preference.
 */
package au.com.alrirex.util;

import java.math.BigDecimal;

public class PriceCalculator {
	
	public static Double removeTax(Double price, Double taxPercent){
		if(price == null || taxPercent == null)
			return null;
		return roundToScale(price - extractTax(price, taxPercent));
	}
	
	public static Double calculateTax(Double price, Double taxPercent){
		// tax = price * 0.1
		if(price == null || taxPercent == null)
			return null;
		return roundToScale(price * (taxPercent / 100));
	}
	
	public static Double extractTax(Double price, Double taxPercent){
		// tax = price - (price / 1.1)
		if(price == null || taxPercent == null)
			return null;
		// Pulls the tax out of a tax-inclusive price: 110 at 10% gives 110 - 110/1.1 = 10, and
		// removeTax then returns 100.
		return roundToScale(price - (price / ((taxPercent / 100) + 1)));
	}
	
	public static Double addTax(Double price, Double taxPercent){
		if(price == null || taxPercent == null)
			return null;
		return price + calculateTax(price, taxPercent);
	}
	
	public static int decimalPlaces(){
		// Any other code, including null, means whole numbers.
		if("1".equals(Preferences.getPriceRoundoffCode()))
			return 1;
		else if("2".equals(Preferences.getPriceRoundoffCode()))
			return 2;
		else
			return 0;
	}
	
	public static Double roundCents(Double amount){
		if(amount == null)
			return null;
		// Always rounds to two places, whatever the preference says.
		return BigDecimal.valueOf(amount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
	public static Double roundToScale(Double amount){
		if(amount == null)
			return null;
		return BigDecimal.valueOf(amount).setScale(decimalPlaces(), BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
