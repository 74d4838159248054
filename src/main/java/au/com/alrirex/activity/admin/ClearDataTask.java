/*
 * Deletes the remote sync folder and resets the last auto-upload time while running as a Runnable.
 * It then posts a result runnable to the given handler, so the dialog and status updates happen on
 * the handler's thread. Any exception is logged and recorded in failed, which the result runnable
 * reads.
 */
package au.com.alrirex.activity.admin;

import android.app.ProgressDialog;
import android.os.Handler;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.dropbox.DropboxClientFactory;
import au.com.alrirex.util.dropbox.DropboxV2Util;

class ClearDataTask implements Runnable {

	final ClearDataConfirmListener confirmListener;
	final Handler handler;
	final ProgressDialog dialog;

	/**
	 * Written here before the handler post and read by ClearDataResultRunnable to choose between
	 * the error and success message.
	 */
	boolean failed;

	ClearDataTask(ClearDataConfirmListener confirmListener, Handler handler, ProgressDialog dialog) {
		this.confirmListener = confirmListener;
		this.handler = handler;
		this.dialog = dialog;
		failed = false;
	}

	public void run() {
		try {
			DropboxV2Util.deleteFile("/sync_v2", DropboxClientFactory.getClient());
			// Reached only when the delete returned without throwing, so a failed delete keeps the
			// stored upload time.
			Preferences.setAutoDataUploadLastUploadTime(0L);

		} catch(Exception e) {
			AppLog.logDebug(confirmListener.listener.activity.logTag, "error during clear");
			if (BaseApplication.debuggable) {
				e.printStackTrace();
			}
			failed = true;
		}
		// Posted whether or not an Exception was caught, so the progress dialog is dismissed in
		// both outcomes.
		handler.post(new ClearDataResultRunnable(this));
	}
}
