/*
 * Checks FormatUtil against the format codes kept in Preferences. Each call reads the code set
 * just before it, so every assertion depends on the set call above it. Values are formatted and
 * parsed back, and malformed text parses to null.
 */
package au.com.alrirex.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilTest {

    /**
     * A fixed local date-time, 2024-03-05 14:30. GregorianCalendar counts months from zero, so
     * Calendar.MARCH is used rather than a literal 3.
     */
    private static final Date MARCH_5_2024_1430 = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 30).getTime();

    @Test
    public void numbersFollowTheRoundoffPreferenceAndParseBack() {
        Preferences.setPriceRoundoffCode("2");
        assertEquals("1,234.50", FormatUtil.formatNumber(1234.5));
        assertEquals(1234.5, FormatUtil.parseDouble(FormatUtil.formatNumber(1234.5)), 0);

        Preferences.setPriceRoundoffCode("0");
        // With code "0" no decimals are shown, and 1234.5 rounds up to 1,235.
        assertEquals("1,235", FormatUtil.formatNumber(1234.5));

        assertNull(FormatUtil.parseDouble("12a"));
        assertNull(FormatUtil.parseInteger(""));
    }

    @Test
    public void datesAndTimesFollowTheFormatPreferencesAndParseBack() {
        Preferences.setDateFormatCode("2");
        Preferences.setTimeFormatCode("1");
        assertEquals("03/05/2024 2:30 PM", FormatUtil.formatDateTime(MARCH_5_2024_1430));

        Preferences.setDateFormatCode("0");
        Preferences.setTimeFormatCode("0");
        assertEquals("2024/03/05", FormatUtil.formatDate(MARCH_5_2024_1430));
        assertEquals("14:30", FormatUtil.formatTime(MARCH_5_2024_1430));

        Preferences.setDateFormatCode("1");
        Date parsed = FormatUtil.parseLocalDate(FormatUtil.formatDate(MARCH_5_2024_1430));
        // A date-only string parses to midnight of that day, so the expected value is built
        // without an hour or minute.
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 5).getTime(), parsed);
        assertNull(FormatUtil.parseLocalDate("2024-13-45x"));
    }
}
