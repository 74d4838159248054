/*
 * Backs up to the folder that DropboxStandIn serves, deletes a customer, then restores that backup
 * and checks that the customer count returns to its earlier value. SntpStandIn answers the device
 * clock check, so the app's queued tasks do not wait on it before the backup runs.
 */
package au.com.alrirex.activity.admin;

import android.app.Activity;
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

import java.io.File;

import standin.DropboxStandIn;
import standin.SntpStandIn;

import static au.com.alrirex.activity.admin.DataAdminSteps.dialog;
import static au.com.alrirex.activity.admin.DataAdminSteps.forgetDialogs;
import static au.com.alrirex.activity.admin.DataAdminSteps.message;
import static au.com.alrirex.activity.admin.DataAdminSteps.click;
import static au.com.alrirex.activity.admin.DataAdminSteps.pressOk;
import static au.com.alrirex.activity.admin.DataAdminSteps.waitFor;
import static au.com.alrirex.activity.admin.DataAdminSteps.waitForProgressToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A7: backing up to the linked Dropbox and restoring from it on the backup screen. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void backUpNowThenRestoreBringsTheDataBack() throws Exception {
        File online = folder.newFolder("dropbox");
        try (DropboxStandIn dropbox = new DropboxStandIn(18090, online); SntpStandIn time = new SntpStandIn()) {
            DropboxClientFactory.clearSession();
            Preferences.setDropboxAccessToken(dropbox.issueToken());
            Activity screen = DataAdminSteps.open("menu_admin", "Backup restore");
            TextView email = screen.findViewById(R.id.db_email);
            // The linked account's address appearing shows that the screen has read the account
            // from DropboxStandIn.
            waitFor("the account's mail address", () -> email.getText().toString().contains("owner@salon.example"));
            TextView lastBackup = screen.findViewById(R.id.last_auto_backup_datetime);
            // The old text is kept so that the wait below only needs to see a change, whatever
            // format the time has.
            String before = lastBackup.getText().toString();

            click(screen, R.id.online_backup_now);
            waitFor("the last-backup time", () -> !before.equals(lastBackup.getText().toString()));
            // One backup run should leave exactly one .zip file in the served folder.
            String[] backups = online.list((dir, name) -> name.endsWith(".zip"));
            assertEquals(1, backups.length);
            assertFalse(lastBackup.getText().toString().contains(screen.getString(R.string.not_available)));

            // After the demo data is seeded there are 3 customers; deleting customer 1 leaves 2,
            // and the restore must bring the count back to 3.
            CustomerDao.deleteCustomer(CustomerDao.findCustomerById(1));
            assertEquals(2, CustomerDao.countCustomers());

            // Clearing the shown dialogs makes dialog() wait for the list that the restore button
            // brings up, not an earlier dialog.
            forgetDialogs();
            click(screen, R.id.button_restore_from_auto_backup_file);
            // The first item offered must begin with the first three characters of the new
            // backup's name (without .zip), tying the list to the backup just made.
            assertTrue(dialog().getListView().getAdapter().getItem(0).toString().startsWith(backups[0].replace(".zip", "").substring(0, 3)));
            pressOk(); // the backup to restore
            pressOk(); // the warning
            // The restore runs behind a progress dialog, so the result is checked only after that
            // dialog has gone.
            waitForProgressToEnd("the restore");
            assertEquals(screen.getString(R.string.msg_restore_completed), message(dialog()));
            assertEquals(3, CustomerDao.countCustomers());
        }
    }
}
