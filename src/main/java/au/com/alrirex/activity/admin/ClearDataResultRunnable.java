/*
 * Runs through the task's handler after a clear attempt. It reads the task's failed flag to show
 * either an error or a deleted toast. It then dismisses the progress dialog and reloads the
 * activity's status.
 */
package au.com.alrirex.activity.admin;

import android.widget.Toast;

import net.tapgroom.R;

class ClearDataResultRunnable implements Runnable {
	final ClearDataTask task;
	ClearDataResultRunnable(ClearDataTask task) {
		this.task = task;
	}
	@Override
	public void run() {
		if(task.failed) {
			task.confirmListener.listener.activity.showError(task.confirmListener.listener.activity.getString(R.string.msg_error_retry_later, ""));
		} else {
			Toast.makeText(task.confirmListener.listener.activity, R.string.msg_deleted, Toast.LENGTH_SHORT).show();
		}
		task.dialog.dismiss();
		task.confirmListener.listener.activity.refreshStatus();
	}
}
