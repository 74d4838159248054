/*
 * Shows the state of a barcode scanner and gives the user a store link, a companion install button
 * and a shortcut to the Bluetooth settings. initLayout builds the screen; after that, EventBus
 * events from the capture client drive it on the main thread. A device status event sets the
 * service label and then asks the device for its friendly name and its info, whose async callbacks
 * fill the scanner and battery labels. A scan event shows the scanned text in a dialog and
 * requests those details again. A connection event resumes the capture session when it is both
 * disconnected and expired.
 */
package au.com.alrirex.activity.admin;

import android.content.Intent;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.util.AppLog;

import java.util.Locale;

import javax.annotation.Nullable;

import net.tapgroom.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BarcodeScannerActivity extends BaseActivity {

    /**
     * Assigned in initLayout; the event handlers and request callbacks below write to these views,
     * so they rely on initLayout having run first.
     */
    private TextView serviceStatusView;
    private TextView scannerStatusView;
    private TextView batteryLevelView;
    private TextView socketMobileStoreLink;

    @Override
    protected void initLayout(){

        setTitle(R.string.barcode_scanner);
        setContentView(R.layout.barcode_scanner);

        serviceStatusView = (TextView)findViewById(R.id.service_status);
        scannerStatusView = (TextView)findViewById(R.id.scanner_status);
        batteryLevelView = (TextView)findViewById(R.id.battery_level);
        socketMobileStoreLink = (TextView)findViewById(R.id.socket_mobile_store_link);

        // link to the Socket Mobile store
        String label = String.format("<a href=\"%s\">%s</a>",
                getString(R.string.socket_mobile_store_url),
                getString(R.string.socket_mobile_store_label));
        // Parsing the anchor markup turns the URL into a clickable span; the movement method set
        // next is what makes a tap on it open the link.
        socketMobileStoreLink.setText(androidx.core.text.HtmlCompat.fromHtml(label, androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT));
        socketMobileStoreLink.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.install_socketmobile_companion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The install button passes this activity to the capture manager's prepare step.
                capture.lifecycle.CaptureManager.prepare(BarcodeScannerActivity.this);
            }
        });

        TextView bluetoothSettingText = (TextView)findViewById(R.id.bluetooth_setting);
        bluetoothSettingText.setText(String.format(Locale.getDefault(), "Bluetooth %s", getString(R.string.setting)));
        bluetoothSettingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Bluetooth settings screen through the platform intent action;
                // no result comes back to this activity.
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        });
    }

    /**
     * Sticky, so the last posted device status is also delivered when the activity registers, not
     * only later changes; it runs on the main thread because it updates views.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCaptureDeviceStateChange(capture.client.DeviceStatusEvent event) {
        capture.client.DeviceStatus status = event.getStatus();
        AppLog.logDebugFormatted(logTag, "device state : %d", status.getCode());
        // Only codes 4 and 8 get their own labels; any other code shows "Not Ready".
        switch (status.getCode()) {
            case 4:
                serviceStatusView.setText("Open");
                break;
            case 8:
                serviceStatusView.setText("Ready");
                break;
            default:
                serviceStatusView.setText("Not Ready");
        }
        // The name and info requests run again on every status event, so both labels refresh
        // whenever the device state changes.
        registerCaptureCallbacks(event.getDevice());
    }

    /**
     * Sends two independent async requests to the device; each callback writes only its own view,
     * so the order of their replies does not matter. Errors are only logged, and the old label
     * text stays.
     */
    private void registerCaptureCallbacks(capture.client.CaptureDevice device){
        // request the device friendly name (property 327936)
        device.sendCommand(capture.CaptureResult.create(327936), new jsonrpc.callback.RequestCallback() {
            @Override
            public void onResult(@Nullable capture.CaptureError error, @Nullable capture.CaptureResult result) {
                if (error != null)
                    AppLog.logDebug("onComplete", String.format("capture error %s", error.getMessage()));
                else if (result != null) {
                    AppLog.logDebugFormatted(logTag, "onComplete id : %d", result.getId());
                    // The id check stops a result for another property from overwriting the name
                    // label.
                    if (result.getId() == 327936) {
                        // show the device name
                        AppLog.logDebugFormatted(logTag, "DEVICE_FRIENDLY_NAME : %s", result.getString());
                        scannerStatusView.setText(result.getString());
                    }
                }
            }
        });

        device.queryInfo(new jsonrpc.callback.RequestCallback() {
            @Override
            public void onResult(@Nullable capture.CaptureError error, @Nullable capture.CaptureResult result) {
                if (error != null)
                    AppLog.logDebug("onComplete", String.format("capture error %s", error.getMessage()));
                else if (result != null) {
                    AppLog.logDebugFormatted(logTag, "onComplete id : %d", result.getId());
                    // Only a result with this id is read as battery data; any other result is
                    // logged and ignored.
                    if (result.getId() == 65803) {
                        // set the current battery level of the device
                        AppLog.logDebug("onComplete", String.format("property set %d", result.getId()));

                        // The int packs bytes: bits 8-15 hold the current level, 16-23 the minimum
                        // and 24-31 the maximum, and the low byte is not read. E.g. 0x64003200
                        // gives current 50, min 0, max 100.
                        int value = result.getInt();
                        double currentLevel = (value >>> 8) & 0xFF;
                        double minValue = (value >>> 16) & 0xFF;
                        double maxValue = (value >>> 24) & 0xFF;
                        // Equal bounds would make the divisor zero, so the label is left
                        // unchanged.
                        if (maxValue == minValue)
                            return;
                        // Compute the battery level
                        Double batteryLevel = (((currentLevel - minValue) * 100) / (maxValue - minValue));
                        // Scales the current level within min..max to a percentage and truncates
                        // it: with the example above, (50-0)*100/(100-0) = 50, shown as "50 %".
                        batteryLevelView.setText(String.format("%d %%", batteryLevel.intValue()));
                    }
                }
            }
        });
    }

    /**
     * Not sticky, so only scans made while the activity is registered reach this handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScan(capture.client.DevicePropertyEvent event){
        AppLog.logDebug(logTag, "onScan() called with: event = [" + event + "]");
        String data = event.getProperty().getText();
        // The type name is used only in the log line below.
        String dataSource = event.getProperty().getType().getName();

        AppLog.logDebugFormatted(logTag, "onScan data : %s dataSource : %s", data, dataSource);

        showSimpleDialog("success", data, null);

        registerCaptureCallbacks(event.getDevice());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCaptureServiceConnectionStateChange(capture.lifecycle.event.ConnectionStateEvent event) {
        // Resumes only when both conditions hold; a disconnect whose session is not expired is
        // only logged.
        if (event.getState().isDisconnected() && capture.lifecycle.CaptureManager.isSessionExpired()) {
            capture.lifecycle.CaptureManager.resume(this);
        }
        AppLog.logDebug(logTag, "connection state change");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);
        // Relies on the menu built by the superclass containing menu_help, and makes that item
        // visible on this screen.
        menu.findItem(R.id.menu_help).setVisible(true);
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /* Handle item selection */
        switch (item.getItemId()) {
            case R.id.menu_help:
                openHelp(900006667666L);
                // Returning true marks the selection as handled, so the superclass handler does
                // not run for help.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
