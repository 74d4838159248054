/*
 * Handles the Bluetooth dialog's cancel button: no setting changes, and the dialog closes as with
 * any AlertDialog button.
 */
package au.com.alrirex.activity.admin;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final BluetoothPrinterClickListener owner;

    CancelClickListener(BluetoothPrinterClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // do nothing
    }
}
