/*
 * Last step of the restore chain: on OK it reads the activity's selectedBackupIndex, picks that
 * entry from the confirm listener's list and starts a RestoreTask.
 */
package au.com.alrirex.activity.admin;

import android.content.DialogInterface;

import au.com.alrirex.util.AppLog;

import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;

class RestoreExecuteListener implements DialogInterface.OnClickListener {

	final RestoreConfirmListener confirmListener;

	RestoreExecuteListener(RestoreConfirmListener restoreConfirmListener) {
		this.confirmListener = restoreConfirmListener;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		AppLog.logDebug(confirmListener.activity.logTag, Integer.toString(confirmListener.activity.selectedBackupIndex));
		// Only the file name is wrapped in a File; RestoreTask uses it to fetch the file from
		// Dropbox and place it in the primary directory.
		confirmListener.activity.new RestoreTask(confirmListener.activity)
			.execute(new File(((FileMetadata) confirmListener.files.get(confirmListener.activity.selectedBackupIndex)).getName()));
	}
}
