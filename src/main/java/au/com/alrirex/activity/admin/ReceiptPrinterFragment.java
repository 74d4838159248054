/*
 * Settings screen for the receipt printer: connection type, model, language, paper width and the
 * printer itself, each read from and written straight to Preferences. The printer can be an EPOS
 * device found by Epson discovery, a bonded Bluetooth device, or a typed address; choosing an EPOS
 * device or typing an address clears the saved Bluetooth address and name, and choosing a
 * Bluetooth device clears the saved EPOS ones. Discovery runs while the fragment is resumed.
 * onResume starts it through PermissionHelper, and startFinder schedules run every 3 seconds on a
 * single-thread executor. Each poll posts results to the handler, which rebuilds printerList for
 * the EPOS dialog.
 */
package au.com.alrirex.activity.admin;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.CommonUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.printer.PrinterErrorHelper;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import com.epson.epsonio.DeviceInfo;
import com.epson.epsonio.EpsonIoException;
import com.epson.epsonio.Finder;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.tapgroom.R;

/**
 * Implements Runnable so the fragment itself is the periodic scan task scheduled in startFinder.
 */
public class ReceiptPrinterFragment extends BaseFragment implements Runnable {
    private final static String TAG = "ReceiptPrinterFragment";

    MaterialButtonToggleGroup connectionTypeGroup;
    Spinner modelSpinner;
    Spinner languageSpinner;
    MaterialButtonToggleGroup paperWidthGroup;
    EditText deviceAddressInput;
    private EditText eposPrinterInput;
    private EditText escpPrinterInput;

    /**
     * Printers found by the latest scan, each a map with printerName and printerAddress keys;
     * rebuilt on the handler's thread and read by the EPOS dialog.
     */
    ArrayList<HashMap<String, String>> printerList = null;
    /**
     * Single-thread executor created in onCreateView and shut down in onDestroyView; startFinder
     * does nothing while it is null.
     */
    ScheduledExecutorService scheduler;
    /**
     * Handle of the scheduled scan, null when none is scheduled; stopFinder cancels and clears it.
     */
    ScheduledFuture<?> scanTask;
    /**
     * Created with the fragment, so posted scan results run on the thread that constructed it
     * rather than on the scan thread.
     */
    Handler handler = new Handler();

    /**
     * Keeps the last 17 characters of a Bluetooth address, so a 17-character address comes back
     * unchanged; an empty or null address gives null.
     */
    final String shortAddress(String address) {
        if(CommonUtil.isEmpty(address)) return null;
        return address.substring(address.length() - 17);
    }

    /**
     * Shows the saved EPOS and Bluetooth printer names, or the not-selected text when a name is
     * empty, and puts the saved EPOS address in the address box; called after every selection
     * change.
     */
    final void refreshPrinterNames() {
        String eposName = Preferences.getReceiptEposPrinterName();
        AppLog.logDebugFormatted(TAG, "epos printer name %s", eposName);
        eposPrinterInput.setText(CommonUtil.isEmpty(eposName) ? getString(R.string.not_selected) : eposName);
        String escpName = Preferences.getReceiptEspcPrinterName();
        AppLog.logDebugFormatted(TAG, "escp printer name %s", escpName);
        escpPrinterInput.setText(CommonUtil.isEmpty(escpName) ? getString(R.string.not_selected) : escpName);
        deviceAddressInput.setText(Preferences.getReceiptEposPrinterAddress());
    }

    View.OnClickListener eposClickListener = new View.OnClickListener() {
        // Kept so a repeated tap while the dialog shows does not stack a second one; the item
        // listener below also dismisses through it.
        private AlertDialog dialog = null;

        @Override
        public void onClick(View view) {
            final ListView list = new ListView(getActivity());
            final LinearLayout subView = new LinearLayout(getActivity());
            subView.setOrientation(LinearLayout.VERTICAL);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            final String currentAddress = Preferences.getReceiptEposPrinterAddress();
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice);
            list.setAdapter(adapter);
            AppLog.logDebugFormatted(TAG, "printerList size %d", printerList.size());
            int counter = 0;
            // Rows are added in printerList order, so a row position is also the index into
            // printerList.
            for (HashMap<String, String> item : printerList) {
                String name = item.get("printerName");
                AppLog.logDebugFormatted(TAG, "printer name %s", name);
                // A printer with no name is listed by its address instead.
                if (CommonUtil.isEmpty(name)) {
                    adapter.add(item.get("printerAddress"));
                }
                else {
                    adapter.add(item.get("printerName"));
                }
                String address = item.get("printerAddress");
                // Preselects the row whose address equals the saved EPOS address.
                if (currentAddress != null && currentAddress.equals(address)) {
                    AppLog.logDebug(TAG, "matching to registered mac address : " + address);
                    list.setItemChecked(counter, true);
                }
                counter++;
            }
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AppLog.logDebugFormatted(TAG, "item selected %d", position);
                    HashMap<String, String> item = printerList.get(position);
                    String printerName = item.get("printerName");
                    // Choosing an EPOS printer clears the Bluetooth address and name, so only one
                    // printer stays configured.
                    Preferences.setReceiptEposPrinterAddress(item.get("printerAddress"));
                    Preferences.setReceiptEposPrinterName(printerName);
                    Preferences.setReceiptPrinterAddress(null);
                    Preferences.setReceiptEspcPrinterName(null);
                    refreshPrinterNames();
                    dialog.dismiss();
                }
            });
            subView.addView(list);
            if (BaseApplication.isTablet) {
                subView.setMinimumWidth((int) (700 * BaseApplication.density));
            }
            else {
                // On phones the width is 95% of screenWidth, e.g. 1000 gives 950.
                subView.setMinimumWidth((int) (BaseApplication.screenWidth * 0.95));
            }

            HeaderAlertDialogBuilder ad = new HeaderAlertDialogBuilder(getActivity());
            ad.setTitle(R.string.printer);
            ad.setView(subView);
            ad.setCancelable(true);
            ad.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int j) {
                    // Clear removes only the EPOS selection; the Bluetooth settings stay.
                    Preferences.setReceiptEposPrinterAddress(null);
                    Preferences.setReceiptEposPrinterName(null);
                    refreshPrinterNames();
                }
            });
            ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int j) {
                    //do nothing
                }
            });
            if (dialog == null || !dialog.isShowing()) {
                dialog = ad.create();
                dialog.show();
            }
        }
    };

    View.OnClickListener escpClickListener = new BluetoothPrinterClickListener(this);

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.receipt_printer_setting, container, false);

        connectionTypeGroup = (MaterialButtonToggleGroup) rootView.findViewById(R.id.segment_connection_type);
        int type = Preferences.getReceiptPrinterConnectionType();
        // Connection type 0 means LAN; any other stored value selects Bluetooth.
        connectionTypeGroup.check(type == 0 ? R.id.radio_lan : R.id.radio_buluetooth);
        connectionTypeGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // The group also reports the button being unchecked; only the newly checked one
                // triggers work.
                if (!isChecked) {
                    return;
                }
                // restart finder
                stopFinder();
                // Stored as 0 for LAN and 1 for Bluetooth after the old scan is stopped, then
                // discovery restarts for the new type, asking for permissions again if needed.
                int type = (connectionTypeGroup.getCheckedButtonId() == R.id.radio_lan) ? 0 : 1;
                Preferences.setReceiptPrinterConnectionType(type);
                PermissionHelper.startFinderWithPermissions(ReceiptPrinterFragment.this);
            }
        });

        modelSpinner = (Spinner) rootView.findViewById(R.id.model);
        languageSpinner = (Spinner) rootView.findViewById(R.id.language);
        paperWidthGroup = (MaterialButtonToggleGroup) rootView.findViewById(R.id.segment_paper_width);

        ArrayAdapter<String> a = new ArrayAdapter<String>(getActivity(), R.layout.spinner_textview, AppConfig.printerModels);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modelSpinner.setAdapter(a);
        String printerModel = Preferences.getReceiptPrinterModel();
        // initial set
        for(int counter = 0; counter < AppConfig.printerModels.length; counter++) {
            // Selects the saved model by matching its name; if none matches, no selection is set
            // here.
            if(AppConfig.printerModels[counter].equals(printerModel)) {
                modelSpinner.setSelection(counter);
                break;
            }
        }
        modelSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Stores the model name rather than its index, and the lookup above matches by
                // name, so a saved choice survives a reordered model list.
                Preferences.setReceiptPrinterModel(AppConfig.printerModels[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ArrayAdapter<String> ld = new ArrayAdapter<String>(getActivity(), R.layout.spinner_textview, new String[] {getString(R.string.alphabet), getString(R.string.japanese) });
        ld.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(ld);
        // The language code is the row index: 0 for the alphabet entry, 1 for Japanese.
        languageSpinner.setSelection(Preferences.getReceiptPrinterLanguageCode());
        languageSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Preferences.setReceiptPrinterLanguageCode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        int code = Preferences.getReceiptPaperWidthCode();
        // Paper width code 0 shows 58 mm; any other stored value shows 80 mm.
        paperWidthGroup.check(code == 0 ? R.id.radio_58mm : R.id.radio_80mm);
        paperWidthGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if (!isChecked) {
                    return;
                }
                int code = checkedId == R.id.radio_58mm ? 0 : 1;
                Preferences.setReceiptPaperWidthCode(code);
            }
        });

        eposPrinterInput = (EditText) rootView.findViewById(R.id.epos_printer);
        // Read-only and unfocusable so a tap opens the picker dialog instead of a keyboard.
        eposPrinterInput.setInputType(InputType.TYPE_NULL);
        eposPrinterInput.setFocusable(false);
        eposPrinterInput.setOnClickListener(eposClickListener);
        String eposName = Preferences.getReceiptEposPrinterName();
        AppLog.logDebugFormatted(TAG, "epos printer name %s", eposName);
        eposPrinterInput.setText(CommonUtil.isEmpty(eposName) ? getString(R.string.not_selected) : eposName);

        // finder
        printerList = new ArrayList<>();
        // Must exist before onResume calls startFinder, which returns early while scheduler is
        // null.
        scheduler = Executors.newSingleThreadScheduledExecutor();

        escpPrinterInput = (EditText) rootView.findViewById(R.id.escp_printer);
        escpPrinterInput.setInputType(InputType.TYPE_NULL);
        escpPrinterInput.setFocusable(false);
        escpPrinterInput.setOnClickListener(escpClickListener);
        String escpName = Preferences.getReceiptEspcPrinterName();
        AppLog.logDebugFormatted(TAG, "escp printer name %s", escpName);
        escpPrinterInput.setText(CommonUtil.isEmpty(escpName) ? getString(R.string.not_selected) : escpName);

        rootView.findViewById(R.id.supported_printer_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(getActivity());
                builder.setTitle(R.string.epson_printer);
                builder.setMessage(CommonUtil.joinArray(AppConfig.printerModels, " / "));
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        deviceAddressInput = (EditText) rootView.findViewById(R.id.device_address);
        deviceAddressInput.setText(Preferences.getReceiptEposPrinterAddress());
        rootView.findViewById(R.id.save_device_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is saved while the address box is empty.
                if(CommonUtil.isEmpty(deviceAddressInput)) return;
                // A typed address is stored as the EPOS printer with the not-available name, and
                // the Bluetooth selection is cleared.
                Preferences.setReceiptEposPrinterAddress(deviceAddressInput.getText().toString());
                Preferences.setReceiptEposPrinterName(getString(R.string.not_available));
                Preferences.setReceiptPrinterAddress(null);
                Preferences.setReceiptEspcPrinterName(null);
                refreshPrinterNames();
                Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
            }
        });

        return rootView;
    }

    /**
     * Restarts discovery: stops any running scan, empties printerList, starts the Epson finder for
     * the checked connection type, then schedules run every 3 seconds. If Finder.start throws, the
     * error is reported and no scan is scheduled.
     */
    void startFinder() {

        if (scheduler == null) {
            return;
        }

        AppLog.logDebug(TAG, "find start,,,");

        stopFinder();

        // Old results are dropped so printers found under the previous connection type are not
        // kept.
        printerList.clear();

        // 257: TCP, 258: Bluetooth
        int type = connectionTypeGroup.getCheckedButtonId() == R.id.radio_lan ? 257 : 258;
        try {
            switch (type) {
                case 257:
                    AppLog.logDebug(TAG, "tcp finder start,,,");
                    Finder.start(getActivity().getBaseContext(), 257, "255.255.255.255");
                    break;

                case 258:
                    AppLog.logDebug(TAG, "bt finder start,,,");
                    Finder.start(getActivity().getBaseContext(), 258, null);
                    break;

                default:
                    AppLog.logDebug(TAG, "default finder start,,,");
                    Finder.start(getActivity().getBaseContext(), 257, "255.255.255.255");
                    break;
            }
        }
        catch (Exception e) {
            PrinterErrorHelper.handleError(e, "start", getActivity());
            return;
        }
        // With a fixed delay the first poll runs at once and each later one starts 3000 ms after
        // the previous poll finished.
        scanTask = scheduler.scheduleWithFixedDelay(this, 0, 3000, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the finder and then the scan task, blocking the caller until the task is done.
     */
    void stopFinder() {
        while (true) {
            try
            {
                Finder.stop();
                break;
            }
            catch (EpsonIoException e) {
                // retry stop processing
                if (e.getStatus() == 7)
                {
                    // Status 7 retries the stop at once with no delay; any other status gives up.
                    continue;
                }
                else {
                    break;
                }
            }
        }
        if (scanTask != null) {
            // Cancelled without interrupting, so a poll in progress finishes; the loop waits in
            // 3-second steps until it is done, and an interrupted sleep ends the wait early.
            scanTask.cancel(false);
            while(!scanTask.isDone()) {
                try {
                    Thread.sleep(3000L);
                }
                catch (Exception e) {
                    break;
                }
            }
            scanTask = null;
        }
        AppLog.logDebug(TAG, "find stopped");
    }

    @Override
    public void onPause() {
        super.onPause();
        // On an emulator discovery is left running.
        if(!SystemUtil.isEmulator()) stopFinder();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the executor; onCreateView makes a new one if the view is rebuilt.
        if (scheduler != null) scheduler.shutdown();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    void showPermissionDenied() {
        Toast.makeText(getActivity(), getString(R.string.msg_need_permission_to_operate), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Discovery starts each time the fragment returns to the foreground, after any permission
        // prompt.
        PermissionHelper.startFinderWithPermissions(this);
    }

    /**
     * One scan poll, run on the scheduler thread: reads the finder's device list and posts a
     * PrinterListUpdater to the handler so printerList is changed only there. Exceptions are
     * caught and logged, so one failed poll does not cancel the schedule.
     */
    @Override
    public synchronized void run() {

        try {

            // Extends Thread but is only posted as a Runnable, so run executes on the handler's
            // thread and no new thread starts.
            class PrinterListUpdater extends Thread {
                DeviceInfo[] list;
                public PrinterListUpdater(DeviceInfo[] list) {
                    this.list = list;
                }
                public void run() {
                    AppLog.logDebug(TAG, "run");
                    // A null list empties printerList; otherwise the list is replaced with one
                    // name and address map per device.
                    if(list == null) {
                        if(printerList.size() > 0) {
                            AppLog.logDebug(TAG, "list null");
                            printerList.clear();
                        }
                    }
                    else {
                        AppLog.logDebug(TAG, "list.len != printerList.size");
                        printerList.clear();
                        for (int i = 0; i < list.length; i++) {
                            String name = list[i].getPrinterName();
                            // The device name reported by the finder is what gets stored and
                            // matched as the printer address.
                            String address = list[i].getDeviceName();
                            HashMap<String, String> map = new HashMap<>();
                            map.put("printerName", name);
                            map.put("printerAddress", address);
                            printerList.add(map);
                        }
                    }
                }
            }

            DeviceInfo[] list =
                Finder.getDeviceInfoList(0);
            PrinterListUpdater updater = new PrinterListUpdater(list);
            handler.post(updater);
        } catch (EpsonIoException e) {
            e.printStackTrace();
            AppLog.logDebug(TAG, e.getMessage());
            AppLog.logDebugFormatted(TAG, "error status : %d ex : %d %d %d %d %d",
                e.getStatus(), 6, 7, 1, 5, 255);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
