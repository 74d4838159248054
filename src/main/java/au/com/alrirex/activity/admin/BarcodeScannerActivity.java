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
        socketMobileStoreLink.setText(androidx.core.g.b_2.a(label, 63));
        socketMobileStoreLink.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.install_socketmobile_companion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b.e.a.f.a_2.q(BarcodeScannerActivity.this);
            }
        });

        TextView bluetoothSettingText = (TextView)findViewById(R.id.bluetooth_setting);
        bluetoothSettingText.setText(String.format(Locale.getDefault(), "Bluetooth %s", getString(R.string.setting)));
        bluetoothSettingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        });
    }

    /**
     * Sticky, so the latest device state is delivered as soon as this activity registers, not only
     * on later changes; MAIN lets the handler set view text directly.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCaptureDeviceStateChange(b.e.a.g.i event) {
        b.e.a.g.h_2 status = event.b();
        AppLog.logDebugFormatted(logTag, "device state : %d", status.a());
        // Only states 4 and 8 get their own label; every other value shows "Not Ready".
        switch (status.a()) {
            case 4:
                serviceStatusView.setText("Open");
                break;
            case 8:
                serviceStatusView.setText("Ready");
                break;
            default:
                serviceStatusView.setText("Not Ready");
        }
        // Runs on every state event and, through onScan, on every scan, so both requests are
        // issued again each time rather than once per activity.
        registerCaptureCallbacks(event.a());
    }

    private void registerCaptureCallbacks(b.e.a.g.f_2 device){
        // request the device friendly name (property 327936)
        device.f(b.e.a.e_2.b(327936), new b.e.a.g.k.a_2() {
            @Override
            public void a(@Nullable b.e.a.b_2 error, @Nullable b.e.a.e_2 result) {
                if (error != null)
                    AppLog.logDebug("onComplete", String.format("capture error %s", error.b()));
                else if (result != null) {
                    AppLog.logDebugFormatted(logTag, "onComplete id : %d", result.i());
                    // Results carrying any other id are only logged.
                    if (result.i() == 327936) {
                        // show the device name
                        AppLog.logDebugFormatted(logTag, "DEVICE_FRIENDLY_NAME : %s", result.k());
                        scannerStatusView.setText(result.k());
                    }
                }
            }
        });

        device.b(new b.e.a.g.k.a_2() {
            @Override
            public void a(@Nullable b.e.a.b_2 error, @Nullable b.e.a.e_2 result) {
                if (error != null)
                    AppLog.logDebug("onComplete", String.format("capture error %s", error.b()));
                else if (result != null) {
                    AppLog.logDebugFormatted(logTag, "onComplete id : %d", result.i());
                    if (result.i() == 65803) {
                        // set the current battery level of the device
                        AppLog.logDebug("onComplete", String.format("property set %d", result.i()));

                        int value = result.j();
                        // The value packs three unsigned bytes: current level in bits 8-15,
                        // minimum in 16-23, maximum in 24-31; the low byte is ignored. E.g.
                        // 0x64005000 gives current 80, min 0, max 100, shown as "80 %".
                        double currentLevel = (value >>> 8) & 0xFF;
                        double minValue = (value >>> 16) & 0xFF;
                        double maxValue = (value >>> 24) & 0xFF;
                        // Compute the battery level
                        Double batteryLevel = ((currentLevel * 100) / (maxValue - minValue));
                        // intValue() truncates rather than rounds, so 66.7 is shown as "66 %".
                        batteryLevelView.setText(String.format("%d %%", batteryLevel.intValue()));
                    }
                }
            }
        });
    }

    /**
     * Not sticky, so scans posted before this activity registered are not replayed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScan(b.e.a.g.e_2 event){
        AppLog.logDebug(logTag, "onScan() called with: event = [" + event + "]");
        String data = event.a().d();
        String dataSource = event.a().c().d();

        AppLog.logDebugFormatted(logTag, "onScan data : %s dataSource : %s", data, dataSource);

        // Only the scanned data reaches the dialog; dataSource is just logged.
        showSimpleDialog("success", data, null);

        registerCaptureCallbacks(event.b());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCaptureServiceConnectionStateChange(b.e.a.f.e.a_2 event) {
        if (event.a().c() && b.e.a.f.a_2.s()) {
            b.e.a.f.a_2.t(this);
        }
        AppLog.logDebug(logTag, "connection state change");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // super runs first so the menu holding menu_help already exists; findItem would return
        // null before that.
        boolean ret = super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.menu_help).setVisible(true);
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /* Handle item selection */
        switch (item.getItemId()) {
            case R.id.menu_help:
                openHelp(900006667666L);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
