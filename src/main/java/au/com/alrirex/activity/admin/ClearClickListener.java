/*
 * Clears the saved Bluetooth printer address and name when the Bluetooth dialog's clear button is
 * pressed, leaving the EPOS settings alone, then refreshes the fragment's printer labels.
 */
package au.com.alrirex.activity.admin;

import android.content.DialogInterface;

import au.com.alrirex.util.Preferences;

class ClearClickListener implements DialogInterface.OnClickListener {

    final BluetoothPrinterClickListener owner;

    ClearClickListener(BluetoothPrinterClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Preferences.setReceiptPrinterAddress(null);
        Preferences.setReceiptEspcPrinterName(null);
        owner.fragment.refreshPrinterNames();
    }
}
