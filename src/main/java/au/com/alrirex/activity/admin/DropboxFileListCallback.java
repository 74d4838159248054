/*
 * Receives the Dropbox folder listing for an import button press, keeps the CSV names, and shows
 * them in a single-choice dialog whose listeners share this object's state. The pressed view
 * decides between customer and goods mode, and selectedIndex carries the choice from the list
 * listener to the OK listener.
 */
package au.com.alrirex.activity.admin;

import android.view.View;

import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.dropbox.ListFolderTask;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

class DropboxFileListCallback implements ListFolderTask.ListFolderCallback{

    final DataImportActivity activity;
    final View view;
    /**
     * Starts at 0, which matches the item preselected in the dialog, so OK without a tap loads the
     * first file.
     */
    int selectedIndex;

    DropboxFileListCallback(DataImportActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onResult(List<FileMetadata> result) {
        activity.dismissProgress();
        // show list
        List files = new ArrayList();
        for (Metadata f : result) {
            AppLog.logDebugFormatted(activity.logTag, "list file : %s", f.getName());
            // Suffix test on the lower-cased name, so "Data.CSV" is kept and "notes.txt" is not.
            if (f.getName().toLowerCase().endsWith("csv")) {
                files.add(f.getName());
            }
        }
        if (files.size() == 0) {
            activity.showErrorRes(R.string.msg_no_csv_file_found);
            return;
        }

        HeaderAlertDialogBuilder dialog = new HeaderAlertDialogBuilder(activity);
        dialog.setTitle(R.string.select_csv_file_to_import);
        dialog.setSingleChoiceItems((CharSequence[])files.toArray(new String[files.size()]), 0, new CsvItemClickListener(this));
        dialog.setPositiveButton(R.string.ok, new CsvImportConfirmListener(this, files));
        dialog.setNegativeButton(R.string.cancel, new CsvCancelListener(this));
        dialog.create().show();
    }

    @Override
    public void onError(Exception e) {
        AppLog.logDebugFormatted(activity.logTag, "listFolderFailed : %s", e.getMessage());
        // Points the user at the Apps folder named after the app.
        String message = activity.getString(R.string.msg_no_csv_file_found) + " : " + "<DropBox>/Apps/" +  activity.getString(R.string.app_name);
        activity.showInfo(message);
        activity.dismissProgress();
    }
}
