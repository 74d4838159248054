package au.com.alrirex.activity.admin;

import android.content.DialogInterface;

import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import java.util.List;

import net.tapgroom.R;

/**
 * Shows a warning before restoring. Only accepting it starts the restore through
 * RestoreExecuteListener.
 */
class RestoreConfirmListener implements DialogInterface.OnClickListener {

	final BackupRestoreActivity activity;
	final List files;

	RestoreConfirmListener(BackupRestoreActivity activity, List files) {
		this.activity = activity;
		// This list and the dialog rows share the same order, so selectedBackupIndex indexes it
		// directly.
		this.files = files;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(activity);
		builder.t(R.string.warning);
		builder.g(R.string.msg_restore_warning);
		builder.p(R.string.ok, new RestoreExecuteListener(this));
		builder.j(R.string.cancel, new RestoreCancelListener(this));
		builder.d(true);
		builder.a().show();
	}
}
