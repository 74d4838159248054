package app.capture.util;

/** Stand-in for the barcode capture transport's string check. */
public final class StringChecks {
  private StringChecks() {
  }

  public static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }
}
