/*
 * Records which file row the user tapped in the CSV picker, so the OK handler later loads that
 * file.
 */
package au.com.alrirex.activity.admin;

import android.content.DialogInterface;

import au.com.alrirex.util.AppLog;

class CsvItemClickListener implements DialogInterface.OnClickListener {

    final DropboxFileListCallback parent;

    CsvItemClickListener(DropboxFileListCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppLog.logDebug(parent.activity.logTag, Integer.toString(which));
        // Read later by CsvImportConfirmListener.
        parent.selectedIndex = which;
    }
}
