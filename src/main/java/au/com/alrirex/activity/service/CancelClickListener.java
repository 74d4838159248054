/*
 * Handles the Cancel button of the save-before-checkout prompt by closing the dialog; the record
 * keeps its edit mode and unsaved entries.
 */
package au.com.alrirex.activity.service;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final CheckOutClickListener listener;

	CancelClickListener(CheckOutClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
