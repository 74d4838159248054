/*
 * Saves the Bluetooth printer picked in the bonded-device dialog, then closes that dialog. A pick
 * stores the device's short address and name and clears the EPOS address and name, so only one
 * kind of receipt printer stays configured. The fragment's labels are then refreshed.
 */
package au.com.alrirex.activity.admin;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;

import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.Preferences;

import java.util.List;

class BluetoothDeviceClickListener implements AdapterView.OnItemClickListener {

    final BluetoothPrinterClickListener owner;
    /**
     * Holds the devices in the same order as the dialog rows, so a row position indexes the
     * matching device.
     */
    final List devices;

    BluetoothDeviceClickListener(BluetoothPrinterClickListener owner, List devices) {
        this.owner = owner;
        this.devices = devices;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppLog.logDebugFormatted("ReceiptPrinterFragment", "item selected %d", position);
        BluetoothDevice device = (BluetoothDevice)devices.get(position);
        Preferences.setReceiptPrinterAddress(owner.fragment.shortAddress(device.getAddress()));
        Preferences.setReceiptEspcPrinterName(device.getName());
        Preferences.setReceiptEposPrinterAddress(null);
        Preferences.setReceiptEposPrinterName(null);
        owner.fragment.refreshPrinterNames();
        owner.dialog.dismiss();
    }
}
