/*
 * Checks customer import from a CSV file placed in the folder behind DropboxStandIn, and goods
 * export to a shared CSV file. importCustomers uploads the text, taps import on the data import
 * screen, confirms the file and count dialogs, then waits until the customer count has grown by
 * the expected number of rows. The export test needs no Dropbox: it reads back the file whose Uri
 * the share chooser carries.
 */
package au.com.alrirex.activity.admin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.model.Customer;
import au.com.alrirex.util.FileUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.dropbox.DropboxClientFactory;
import au.com.alrirex.util.dropbox.DropboxV2Util;

import net.tapgroom.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import standin.DropboxStandIn;
import standin.SntpStandIn;

import static au.com.alrirex.activity.admin.DataAdminSteps.click;
import static au.com.alrirex.activity.admin.DataAdminSteps.pressOk;
import static au.com.alrirex.activity.admin.DataAdminSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A9: customers come in from a CSV file in the Dropbox app folder, and goods go out as a CSV file. */
@RunWith(RobolectricTestRunner.class)
public class DataImportScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void customersAreImportedFromACsvFileOnDropbox() throws Exception {
        // The first row fills every column and puts a comma inside a quoted address. The second
        // row fills only some columns and gives the gender in lower case. Two customers are
        // expected.
        importCustomers("Ann Lee,,F,ann@mail.example,0400111222,15-02,2000,\"1 Main St, Sydney\",VIP\n"
                + "Bob Ray,,m,,0400333444\n", 2);

        Customer search = new Customer();
        search.setName("Ann Lee");
        Customer ann = CustomerDao.searchCustomers(search).get(0);
        assertEquals("ann@mail.example", ann.getEmail());
        // The F in the third column is stored as gender code 11.
        assertEquals("11", ann.getGenderCode());
        // The quotes keep the comma as part of the address instead of splitting the column.
        assertEquals("1 Main St, Sydney", ann.getAddress());
    }

    @Test
    public void customerBirthdayGivenAsAFullDateKeepsItsYear() throws Exception {
        // The sixth column gives the birthday as a full day/month/year date, so this one row must
        // keep the year 1980.
        importCustomers("Ann Lee,,F,,,29/02/1980\n", 1);

        // read without its year (as 1970), 29/02 would be stored as 1 March
        Customer search = new Customer();
        search.setName("Ann Lee");
        search.setBirthday(new GregorianCalendar(1980, Calendar.FEBRUARY, 29).getTime());
        assertEquals("customers born on 29 Feb", 1, CustomerDao.searchCustomers(search).size());
    }

    /** Puts the CSV on the Dropbox stand-in, imports it from the data import screen and waits for the rows. */
    private void importCustomers(String csvText, int rows) throws Exception {
        try (DropboxStandIn dropbox = new DropboxStandIn(18090, folder.newFolder("dropbox")); SntpStandIn time = new SntpStandIn()) {
            DropboxClientFactory.clearSession();
            Preferences.setDropboxAccessToken(dropbox.issueToken());
            File csv = folder.newFile("customers.csv");
            Files.write(csv.toPath(), csvText.getBytes(StandardCharsets.UTF_8));
            // The file goes to the root of the app folder, using the client built from the token
            // just stored.
            DropboxV2Util.uploadFile2(csv, "/", DropboxClientFactory.getClient());
            Activity screen = DataAdminSteps.open("menu_admin", "Data import");
            // The count is taken after open has waited for the demo data, so the expected total is
            // the seeded count plus the CSV rows.
            int before = CustomerDao.countCustomers();

            click(screen, R.id.button_customer_data_import);
            pressOk(); // the file to import
            pressOk(); // the number of customers loaded
            // The import runs in the background, so the count is polled instead of read once.
            waitFor("the imported customers", () -> CustomerDao.countCustomers() == before + rows);
        }
    }

    @Test
    public void goodsAreExportedAsACsvFileAndShared() throws Exception {
        try (SntpStandIn time = new SntpStandIn()) {
            Activity screen = DataAdminSteps.open("menu_admin", "Data import");
            click(screen, R.id.goods_data_export);

            // The export starts a chooser; its EXTRA_INTENT is the share intent, whose
            // EXTRA_STREAM is the exported file's Uri.
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
            assertNotNull(shared);
            // The Uri's last segment is the file name inside FileUtil.getSecondaryDir().
            File exported = new File(FileUtil.getSecondaryDir(), shared.getLastPathSegment());
            String text = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
            // The header must start with the quoted Name column, and the body must hold a demo
            // goods item.
            assertTrue(text, text.startsWith("\"" + screen.getString(R.string.name) + "\","));
            assertTrue(text, text.contains(screen.getString(R.string.demo_goods_name_1)));
        }
    }
}
