package com.fenvevo.merchant.reader.ui.interfaces;

/** Stand-in for the card-reader SDK's answer to its permission explanation dialog. */
public interface PermissionExplanationDialogListener {
  void onPermissionContinueButtonClicked();
}
