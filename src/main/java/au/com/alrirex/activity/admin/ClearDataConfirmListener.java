package au.com.alrirex.activity.admin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import net.tapgroom.R;

/**
 * OK button of the clear-online-data confirmation. It shows a progress dialog and deletes the
 * online sync data on a worker thread; ClearDataResultRunnable reports back on this thread.
 */
class ClearDataConfirmListener implements DialogInterface.OnClickListener {

	final ClearDataListener listener;

	ClearDataConfirmListener(ClearDataListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		ProgressDialog dialog = new ProgressDialog(listener.activity);
		dialog.setCancelable(false);
		dialog.setMessage(listener.activity.getString(R.string.msg_executing));
		dialog.show();
		new Thread(new ClearDataTask(this, new Handler(), dialog)).start();
	}
}
