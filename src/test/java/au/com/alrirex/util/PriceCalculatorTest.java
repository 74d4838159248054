/*
 * Checks PriceCalculator's tax arithmetic on a tax-inclusive price of 105. Each call rounds to the
 * number of places set by the round-off code stored just before it.
 */
package au.com.alrirex.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PriceCalculatorTest {

    @Test
    public void taxIsRoundedHalfUpToTheRoundoffPlaces() {
        // 105 including 10% tax holds 9.5454... of tax
        Preferences.setPriceRoundoffCode("0");
        assertEquals(10d, PriceCalculator.extractTax(105d, 10d), 0);
        Preferences.setPriceRoundoffCode("1");
        assertEquals(9.5, PriceCalculator.extractTax(105d, 10d), 0);
        Preferences.setPriceRoundoffCode("2");
        assertEquals(9.55, PriceCalculator.extractTax(105d, 10d), 0);
        // 105 less its 9.5454… of tax is 95.4545…, which rounds to 95.45. For addTax, 105 ×
        // 1.08333 = 113.74965, which rounds to 113.75 at two places.
        assertEquals(95.45, PriceCalculator.removeTax(105d, 10d), 0);
        assertEquals(113.75, PriceCalculator.addTax(105d, 8.333), 0);
    }
}
