package util;

import java.util.Locale;

/** Stand-in for the barcode capture client's log text formatter (locale-independent). */
public final class TextUtil {
  private TextUtil() {
  }

  public static String format(String format, Object... args) {
    return String.format(Locale.ROOT, format, args);
  }
}
