package util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Stand-in for the barcode capture client's exception helper. */
public final class ExceptionUtil {
  private ExceptionUtil() {
  }

  public static String getStackTrace(Throwable throwable) {
    StringWriter writer = new StringWriter();
    throwable.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
}
