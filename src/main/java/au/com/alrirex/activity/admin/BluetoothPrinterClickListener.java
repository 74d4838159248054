/*
 * Opens a single-choice dialog of the paired Bluetooth devices so one can be chosen as the receipt
 * printer, with the saved device preselected. The listener owns the dialog and the fragment
 * reference the button handlers use. BluetoothDeviceClickListener saves a tapped device and
 * dismisses the dialog through the dialog field. ClearClickListener forgets the saved Bluetooth
 * printer, and CancelClickListener changes nothing.
 */
package au.com.alrirex.activity.admin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

class BluetoothPrinterClickListener implements View.OnClickListener {

    final ReceiptPrinterFragment fragment;
    /**
     * Last dialog shown; kept so a second tap while it is still showing does not open another one.
     */
    AlertDialog dialog = null;

    BluetoothPrinterClickListener(ReceiptPrinterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth hardware the tap does nothing.
        if(adapter == null) return;

        // Copied into a list so each row position maps to one device; BluetoothDeviceClickListener
        // relies on this order.
        final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
        final ListView list = new ListView(fragment.getActivity());
        final LinearLayout subView = new LinearLayout(fragment.getActivity());
        subView.setOrientation(LinearLayout.VERTICAL);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        final String currentAddress = Preferences.getReceiptPrinterAddress();
        final ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(fragment.getActivity(), android.R.layout.simple_list_item_single_choice);
        list.setAdapter(adapter2);
        int counter = 0;
        for(BluetoothDevice device : devices) {
            adapter2.add(device.getName());
            // The saved address is kept in shortAddress form, so the device address is shortened
            // the same way before comparing.
            if(currentAddress != null && currentAddress.equals(fragment.shortAddress(device.getAddress()))) {
                AppLog.logDebug("ReceiptPrinterFragment", "matching to registered mac address : " + device.getAddress());
                list.setItemChecked(counter, true);
            }
            counter++;
        }
        list.setOnItemClickListener(new BluetoothDeviceClickListener(this, devices));
        subView.addView(list);
        if(BaseApplication.isTablet) {
            // On tablets the width scales with density; e.g. a density of 2.0 gives a minimum
            // width of 1400.
            subView.setMinimumWidth((int) (700 * BaseApplication.density));
        }
        else {
            // On phones the width is 95% of screenWidth, e.g. 1000 gives 950.
            subView.setMinimumWidth((int) (BaseApplication.screenWidth * 0.95));
        }

        HeaderAlertDialogBuilder ab = new HeaderAlertDialogBuilder(fragment.getActivity());
        ab.setTitle(R.string.bluetooth);
        ab.setView(subView);
        ab.setCancelable(true);
        ab.setPositiveButton(R.string.clear, new ClearClickListener(this));
        ab.setNegativeButton(R.string.cancel, new CancelClickListener(this));
        if(dialog == null || !dialog.isShowing()) {
            dialog = ab.create();
            dialog.show();
        }
    }
}
