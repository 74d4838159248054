/*
 * Checks the app version in the background and, when an update is reported, shows a dialog
 * offering to open the app's store page. A result of 0 shows nothing. Any other value shows the
 * dialog, and with 2, either button also finishes the activity, so declining closes the screen.
 */
package au.com.alrirex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.VersionChecker;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import net.tapgroom.R;

public class UpdateCheckTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Must be an Activity, because the button handlers and the finishing check cast it.
     */
    Context context;

    public UpdateCheckTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... arg) {
        return VersionChecker.checkAppVersion(context);
    }

    @Override
    protected void onPostExecute(final Integer result) {
        if (context == null) { return; }

        // show update confirmation dialog; 0 means no update, 2 means the update is mandatory
        if (result.intValue() != 0) {
            HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(context);
            builder.setMessage(context.getString(R.string.msg_update_app, context.getString(R.string.app_name)));
            builder.setTitle(R.string.information);

            builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SystemUtil.openOwnAppInPlayStore(context);
                    if (result.intValue() == 2) {
                        ((Activity) context).finish();
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (result.intValue() == 2) {
                        ((Activity) context).finish();
                    }
                }
            });

            // Not cancelable, so back or outside taps cannot dismiss it and one of the two buttons
            // must be chosen.
            builder.setCancelable(false);
            Dialog dialog = builder.create();
            // The dialog is not shown over an activity that is already finishing.
            if (dialog != null && !((Activity) context).isFinishing()) {
                dialog.show();
            }
        }
    }
 }
