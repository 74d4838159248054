/*
 * Enables sync, names the device, uploads its data to the folder behind DropboxStandIn and checks
 * that the screen shows this device as the uploader. It then deletes a customer and downloads the
 * online copy, expecting a success toast and the full customer count.
 */
package au.com.alrirex.activity.admin;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.dropbox.DropboxClientFactory;

import net.tapgroom.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.DropboxStandIn;
import standin.SntpStandIn;

import static au.com.alrirex.activity.admin.DataAdminSteps.click;
import static au.com.alrirex.activity.admin.DataAdminSteps.pressOk;
import static au.com.alrirex.activity.admin.DataAdminSteps.waitFor;
import static au.com.alrirex.activity.admin.DataAdminSteps.waitForProgressToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A8: a device uploads its data for the other devices on the sync screen, and downloads it back. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uploadedDataIsShownAsTheOnlineCopyAndDownloadsBack() throws Exception {
        File online = folder.newFolder("dropbox");
        try (DropboxStandIn dropbox = new DropboxStandIn(18090, online); SntpStandIn time = new SntpStandIn()) {
            DropboxClientFactory.clearSession();
            Preferences.setDropboxAccessToken(dropbox.issueToken());
            // The third step taps the switch that enables sync, so the sync controls can be used.
            Activity screen = DataAdminSteps.open("menu_admin", "Data sync", "switch_data_sync_enable");
            ((EditText) screen.findViewById(R.id.device_name)).setText("Front desk");
            // The typed name is saved only when this button is tapped, as the preference check
            // below confirms.
            click(screen, R.id.update_device_name);
            assertEquals("Front desk", Preferences.getDeviceNameForSync());

            click(screen, R.id.upload_current_data);
            // This confirms the upload dialog; the upload then runs in the background.
            pressOk();
            TextView uploadedBy = screen.findViewById(R.id.uploaded_by);
            waitFor("the uploading device's name", () -> "Front desk".equals(uploadedBy.getText().toString()));
            // An upload leaves sync.properties and exactly one archive ending in a.zip under
            // sync_v2.
            assertTrue(new File(online, "sync_v2/sync.properties").exists());
            String[] archives = new File(online, "sync_v2").list((dir, name) -> name.endsWith("a.zip"));
            assertEquals(1, archives.length);
            // Clearing online data becomes possible once an online copy exists.
            assertTrue(screen.findViewById(R.id.clear_online_data).isEnabled());

            // an upload by this app's version can be downloaded: once the download has ended, the data is back
            CustomerDao.deleteCustomer(CustomerDao.findCustomerById(1));
            // Resetting the toasts makes the check below read the toast from this download.
            ShadowToast.reset();
            click(screen, R.id.sync_with_online_data);
            pressOk();
            waitForProgressToEnd("the download");
            assertEquals(screen.getString(R.string.msg_success_to_synchronize_data), ShadowToast.getTextOfLatestToast());
            // The download brings back the deleted customer, so the count returns from 2 to 3.
            assertEquals(3, CustomerDao.countCustomers());
        }
    }
}
