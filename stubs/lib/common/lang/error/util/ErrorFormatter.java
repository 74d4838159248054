package lib.common.lang.error.util;

/**
 * Stand-in for a common-library helper that words an error for the user: its message, and a
 * detail naming the underlying cause.
 */
public final class ErrorFormatter {
  private ErrorFormatter() {
  }

  /** The error's message, or its type when it has none. */
  public static String getMessage(Throwable error) {
    if (error == null) {
      return "";
    }
    String message = error.getLocalizedMessage();
    return message != null ? message : error.getClass().getSimpleName();
  }

  /** The root cause as "(Type: message)", or "" when the error has no cause. */
  public static String getDetail(Throwable error) {
    if (error == null || error.getCause() == null) {
      return "";
    }
    Throwable root = error.getCause();
    while (root.getCause() != null && root.getCause() != root) {
      root = root.getCause();
    }
    return "(" + root.getClass().getSimpleName() + ": " + getMessage(root) + ")";
  }
}
