package app.capture.util;

import java.util.Locale;

/** Stand-in for the barcode capture transport's log text formatter (locale-independent). */
public final class StringFormatter {
  private StringFormatter() {
  }

  public static String format(String format, Object... args) {
    return String.format(Locale.ROOT, format, args);
  }
}
