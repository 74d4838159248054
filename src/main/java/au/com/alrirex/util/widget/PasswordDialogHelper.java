/*
 * Asks for the admin password in a non-cancelable dialog. On a match it shows a confirmation toast
 * and starts the given intent; on a mismatch it shows an error dialog instead.
 */
package au.com.alrirex.util.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.Preferences;

import net.tapgroom.R;

public class PasswordDialogHelper {

	public static void showPasswordPrompt(Context context, Intent intentToStart) {
		// The stored password is read once, when the prompt is built, so the OK handler compares
		// against that value.
		String password = Preferences.getAdminPassword();
		AppLog.logDebug("PasswordDialog", "password dialog");
		HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.password_confirmation, null);

		builder.setTitle(R.string.password);
		builder.setView(v);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				EditText pw = (EditText) v.findViewById(R.id.password);
				if (password.equals(pw.getText().toString())) {
					Toast.makeText(context, R.string.msg_password_confirmed, Toast.LENGTH_SHORT).show();
					context.startActivity(intentToStart);
				} else {
					HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(context);
					builder.setTitle(R.string.error);
					builder.setMessage(R.string.msg_password_wrong);
					Dialog alertDialog = builder.create();
					// This path casts context to Activity, so callers must pass one; the error
					// dialog is skipped if that activity is finishing.
					if (alertDialog != null && !((Activity) context).isFinishing()) {
						alertDialog.show();
					}
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// do nothing
			}
		});
		// Back presses and outside taps cannot close the prompt; only OK or Cancel can.
		builder.setCancelable(false);
		builder.create().show();
	}

}
