/*
 * SimpleDateFormat keeps mutable state while formatting and parsing, so each call here locks the
 * wrapper. That lets one DateFormatter instance, holding its pattern and optional locale, be
 * shared between threads.
 */
package au.com.alrirex.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * wrapper class for SimpleDateFormat - synchronize is used in each method
 */
public class DateFormatter {

    private DateFormat formatter;

    public DateFormatter(String pattern) {
        formatter = new SimpleDateFormat(pattern);
    }

    public DateFormatter(String pattern, Locale locale) {
        formatter = new SimpleDateFormat(pattern, locale);
    }

    public synchronized String format(Date date) {
        return formatter.format(date);
    }

    public synchronized Date parse(String str) throws ParseException {
        return formatter.parse(str);
    }
}
