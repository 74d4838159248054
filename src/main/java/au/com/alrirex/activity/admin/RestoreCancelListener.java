package au.com.alrirex.activity.admin;

import android.content.DialogInterface;

/**
 * Cancel button of the restore warning. Nothing is restored.
 */
class RestoreCancelListener implements DialogInterface.OnClickListener {

	final RestoreConfirmListener confirmListener;

	RestoreCancelListener(RestoreConfirmListener restoreConfirmListener) {
		this.confirmListener = restoreConfirmListener;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// do nothing
	}
}
