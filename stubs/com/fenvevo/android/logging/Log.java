package com.fenvevo.android.logging;

/** Stand-in for the card-reader SDK's logger: writes to Android's log. */
public final class Log {
  private static final String TAG = "CardReader";

  private Log() {
  }

  public static void e(String message, Throwable error) {
    android.util.Log.e(TAG, message, error);
  }
}
