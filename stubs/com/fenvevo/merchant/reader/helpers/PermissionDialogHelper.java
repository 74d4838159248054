package com.fenvevo.merchant.reader.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fenvevo.merchant.reader.ui.interfaces.PermissionExplanationDialogListener;

/**
 * Stand-in for the card-reader SDK's permission explanation dialog: icon, title and text, and a
 * button that goes on to the request.
 */
public final class PermissionDialogHelper {
  private PermissionDialogHelper() {
  }

  public static void showPermissionExplanationDialog(Activity activity,
      final PermissionExplanationDialogListener listener, int icon, int title, int message) {
    new AlertDialog.Builder(activity)
        .setIcon(icon)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            listener.onPermissionContinueButtonClicked();
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }
}
