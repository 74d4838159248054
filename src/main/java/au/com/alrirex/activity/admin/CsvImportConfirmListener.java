/*
 * Starts loading the CSV chosen in the Dropbox picker when its OK button is pressed.
 */
package au.com.alrirex.activity.admin;

import android.content.DialogInterface;

import java.util.List;

import net.tapgroom.R;

class CsvImportConfirmListener implements DialogInterface.OnClickListener {

    final DropboxFileListCallback parent;
    final List files;

    CsvImportConfirmListener(DropboxFileListCallback parent, List files) {
        this.parent = parent;
        this.files = files;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // FileLoadTask is an inner class, so it is built through the activity; the customer import
        // button selects MODE_CUSTOMER and any other button MODE_GOODS.
        parent.activity.new FileLoadTask(parent.activity, (parent.view.getId() == R.id.button_customer_data_import) ? DataImportActivity.FileLoadTask.MODE_CUSTOMER : DataImportActivity.FileLoadTask.MODE_GOODS).execute((String)files.get(parent.selectedIndex));
    }
}
