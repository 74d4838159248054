package sdk.capture.util;

import java.util.Locale;

/** Stand-in for the barcode capture SDK's log text formatter (locale-independent). */
public final class StringFormat {
  private StringFormat() {
  }

  public static String format(String format, Object... args) {
    return String.format(Locale.ROOT, format, args);
  }
}
