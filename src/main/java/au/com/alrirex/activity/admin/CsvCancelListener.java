/*
 * Handler for the CSV picker's Cancel button; clicking it does nothing beyond the dialog closing
 * itself.
 */
package au.com.alrirex.activity.admin;

import android.content.DialogInterface;

class CsvCancelListener implements DialogInterface.OnClickListener {

    final DropboxFileListCallback parent;

    CsvCancelListener(DropboxFileListCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
