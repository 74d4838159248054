package com.fenvevo.merchant.reader.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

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
    PendingIntent pending = activity.createPendingResult(requestCode, result,
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    try {
      pending.send(RESULT_FAILED);
    } catch (PendingIntent.CanceledException e) {
      Log.e(TAG, "checkout result not delivered", e);
    }
  }
}
