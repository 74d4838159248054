/*
 * Handles No in the save-before-checkout prompt: it opens checkout with request code 99 without
 * calling commitEdit, so the edits stay unsaved.
 */
package au.com.alrirex.activity.service;

import android.content.DialogInterface;
import android.content.Intent;

class NoClickListener implements DialogInterface.OnClickListener {

	final CheckOutClickListener listener;
	final Intent intent;

	NoClickListener(CheckOutClickListener listener, Intent intent) {
		this.listener = listener;
		this.intent = intent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		listener.activity.startActivityForResult(intent, 99);
	}
}
