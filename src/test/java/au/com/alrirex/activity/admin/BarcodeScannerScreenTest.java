/*
 * Sets a name and battery level on ScannerCompanionStandIn, opens the scanner screen and waits for
 * both values to be shown. It then sends one scan and expects the scanned code to appear in a
 * dialog.
 */
package au.com.alrirex.activity.admin;

import android.app.Activity;
import android.widget.TextView;

import net.tapgroom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ScannerCompanionStandIn;

import static au.com.alrirex.activity.admin.DataAdminSteps.dialog;
import static au.com.alrirex.activity.admin.DataAdminSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A10: the scanner screen shows the scanner the Companion service connects, and what it scans. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerScreenTest {

    @Test
    public void showsTheConnectedScannerAndItsScans() throws Exception {
        try (ScannerCompanionStandIn companion = new ScannerCompanionStandIn()) {
            // The values are set before the screen opens, so the first status the screen receives
            // already carries them.
            companion.friendlyName = "Counter scanner";
            companion.batteryPercent = 60;
            Activity screen = DataAdminSteps.open("menu_admin", "Barcode scanner");
            TextView scanner = screen.findViewById(R.id.scanner_status);
            TextView battery = screen.findViewById(R.id.battery_level);
            waitFor("the scanner's name", () -> "Counter scanner".equals(scanner.getText().toString()));
            // The level is shown as the number followed by a space and a percent sign.
            waitFor("the battery level", () -> "60 %".equals(battery.getText().toString()));

            // Forgetting earlier dialogs makes dialog() return the one that the scan brings up.
            DataAdminSteps.forgetDialogs();
            companion.scan("4901234567894");
            // texts gathers the text of every TextView under the dialog's decor view, so the code
            // is found wherever the dialog shows it.
            assertTrue(DataAdminSteps.texts(dialog().getWindow().getDecorView()).contains("4901234567894"));
        }
    }
}
