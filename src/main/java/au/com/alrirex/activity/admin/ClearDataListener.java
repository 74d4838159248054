/*
 * Handles the button that clears the online copy. After a network check, it asks the user to
 * confirm. It hands itself to the cancel and confirm listeners, so the steps after the dialog can
 * reach the activity through its activity field.
 */
package au.com.alrirex.activity.admin;

import android.view.View;

import au.com.alrirex.util.NetworkUtil;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import net.tapgroom.R;

class ClearDataListener implements View.OnClickListener {
	final DataSyncActivity activity;

	ClearDataListener(DataSyncActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Passing true asks the check to report a missing network itself; when there is none, the
		// click ends with no dialog.
		if(!NetworkUtil.checkNetworkAvailable(activity, true)) {
			return;
		}
		HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(activity);
		builder.setTitle(R.string.data_sync);
		builder.setMessage(R.string.msg_clear_online_data_for_synchronize);
		builder.setNegativeButton(R.string.cancel, new ClearDataCancelListener(this));
		builder.setPositiveButton(R.string.ok, new ClearDataConfirmListener(this));
		builder.setCancelable(true);
		builder.show();
	}
}
