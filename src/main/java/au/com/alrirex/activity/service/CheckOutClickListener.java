/*
 * Opens the checkout screen for the activity's booking with request code 99, which
 * ServiceRecordActivity.onActivityResult checks before refreshing the fee. While the record is
 * being edited, it first shows a three-button prompt and hands itself and the prepared intent to
 * the Yes, No and Cancel listeners, which decide whether to save, go without saving, or stay.
 */
package au.com.alrirex.activity.service;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import au.com.alrirex.activity.checkout.CheckOutActivity;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import net.tapgroom.R;

class CheckOutClickListener implements View.OnClickListener {
	final ServiceRecordActivity activity;
	/**
	 * Whether the booking was open for editing when the screen was built; YesClickListener passes
	 * it on to commitEdit.
	 */
	final boolean editable;

	CheckOutClickListener(ServiceRecordActivity activity, boolean editable) {
		this.activity = activity;
		this.editable = editable;
	}

	@Override
	public void onClick(View v) {
		// move to checkout page
		Intent intent = new Intent();
		intent.setClass(activity, CheckOutActivity.class);
		// The extra is added before any prompt, so every path that starts checkout sends the same
		// intent.
		intent.putExtra("booking", activity.booking);

		// if the activity is in the edit mode, ask to commit record
		if (activity.isEditing()) {
			AlertDialog.Builder builder = new HeaderAlertDialogBuilder(activity);
			builder.setMessage(R.string.msg_save_sr_before_checkout);
			builder.setPositiveButton(R.string.yes, new YesClickListener(this, intent));
			builder.setNeutralButton(R.string.no, new NoClickListener(this, intent));
			builder.setNegativeButton(R.string.cancel, new CancelClickListener(this));

			final AlertDialog alert = builder.create();
			alert.show();
		} else {
			activity.startActivityForResult(intent, 99);
		}
	}
}
