package au.com.alrirex.activity.admin;

import android.content.DialogInterface;

/**
 * Cancel button of the clear-online-data confirmation. Nothing is deleted.
 */
class ClearDataCancelListener implements DialogInterface.OnClickListener {

	final ClearDataListener listener;

	ClearDataCancelListener(ClearDataListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// do nothing
	}
}
