/*
 * Handles Yes in the save-before-checkout prompt: it calls commitEdit with the editable flag kept
 * by CheckOutClickListener, then opens checkout with request code 99.
 */
package au.com.alrirex.activity.service;

import android.content.DialogInterface;
import android.content.Intent;

class YesClickListener implements DialogInterface.OnClickListener {
	final CheckOutClickListener listener;
	final Intent intent;

	YesClickListener(CheckOutClickListener listener, Intent intent) {
		this.listener = listener;
		this.intent = intent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		listener.activity.commitEdit(listener.editable);
		listener.activity.startActivityForResult(intent, 99);
	}
}
