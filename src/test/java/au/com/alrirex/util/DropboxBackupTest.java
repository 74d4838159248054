/*
 * Runs one backup through Dropbox and back. A token from DropboxStandIn is stored in Preferences,
 * demo data is seeded, BackupUtil writes a backup, and DropboxV2Util uploads it and lists it. One
 * customer is then deleted, the file is downloaded and restored, and the customer count returns to
 * three. The steps depend on their order: the session is cleared before the new token is stored,
 * and the seed runs before the backup so there is data to lose and win back.
 */
package au.com.alrirex.util;

import android.app.Application;

import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.data.DemoDataSeeder;
import au.com.alrirex.util.dropbox.DropboxClientFactory;
import au.com.alrirex.util.dropbox.DropboxV2Util;

import com.dropbox.core.v2.files.FileMetadata;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import standin.DropboxStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A backup's round trip through Dropbox (the stand-in in stubs/standin). Alone in its class: the
 * backup reads the database where AppConfig found it at the JVM's first app start.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxBackupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void backupGoesToDropboxAndComesBack() throws Exception {
        // DropboxStandIn listens on port 18090 and keeps its files in a folder from the
        // TemporaryFolder rule, so each run starts with an empty Dropbox root.
        try (DropboxStandIn dropbox = new DropboxStandIn(18090, folder.newFolder("dropbox"))) {
            DropboxClientFactory.clearSession();
            Preferences.setDropboxAccessToken(dropbox.issueToken());
            new DemoDataSeeder().seed(app);

            File backup = BackupUtil.createBackup();
            DropboxV2Util.chunkedUploadFile(backup, "/", DropboxClientFactory.getClient());
            List<FileMetadata> online = DropboxV2Util.listFolder("", DropboxClientFactory.getClient());
            // The root is empty before the upload, so the first listed entry is expected to be the
            // backup just uploaded.
            assertEquals(backup.getName(), online.get(0).getName());

            // Deleting customer 1 leaves two of the three seeded customers, which gives the
            // restore a visible change to undo.
            CustomerDao.deleteCustomer(CustomerDao.findCustomerById(1));
            assertEquals(2, CustomerDao.countCustomers());

            File downloads = folder.newFolder("downloads");
            // The file is fetched into a separate folder so the restore reads the downloaded copy
            // rather than the local backup.
            DropboxV2Util.downloadFile("/" + backup.getName(), downloads, DropboxClientFactory.getClient());
            assertTrue(BackupUtil.restoreFromBackup(new File(downloads, backup.getName()), true));
            assertEquals(3, CustomerDao.countCustomers());
        }
    }

}
