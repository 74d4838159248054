/*
 * Positive-button handler of the restore chooser that asks for a second confirmation before data
 * is replaced. OK hands off to RestoreExecuteListener, which reads the activity and file list kept
 * here, and Cancel goes to RestoreCancelListener. The list holds the same FileMetadata entries the
 * chooser showed.
 */
package au.com.alrirex.activity.admin;

import android.content.DialogInterface;

import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import java.util.List;

import net.tapgroom.R;

class RestoreConfirmListener implements DialogInterface.OnClickListener {

	final BackupRestoreActivity activity;
	final List files;

	RestoreConfirmListener(BackupRestoreActivity activity, List files) {
		this.activity = activity;
		this.files = files;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(activity);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.msg_restore_warning);
		builder.setPositiveButton(R.string.ok, new RestoreExecuteListener(this));
		builder.setNegativeButton(R.string.cancel, new RestoreCancelListener(this));
		builder.setCancelable(true);
		builder.create().show();
	}
}
