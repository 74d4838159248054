package com.fenvevo.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Stand-in for the card-reader SDK's checkout. The real one opens the vendor's own screens
 * (merchant login, then a Bluetooth card reader and the vendor's payment service); none of that
 * is here, so no card is ever charged: every checkout comes back to the caller's
 * onActivityResult as failed, with the result extras the real checkout sends.
 */
public final class SumUpAPI {
  private static final String TAG = "SumUpAPI";
  /** Result code of a checkout that did not go through (1 would be a successful one). */
  private static final int RESULT_FAILED = 2;

  private SumUpAPI() {
  }

  public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
    Intent result = new Intent()
        .putExtra("smp-result-code", RESULT_FAILED)
        .putExtra("smp-message", "No card reader connected")
        .putExtra("smp-receipt-sent", false);
    Log.i(TAG, "checkout not completed: " + payment);
    // After the tap, on the main thread, as when the vendor's screen closes. onActivityResult is
    // protected, so it is called by reflection.
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        onResult.invoke(activity, requestCode, RESULT_FAILED, result);
      } catch (ReflectiveOperationException e) {
        Log.e(TAG, "checkout result not delivered", e);
      }
    });
  }
}
