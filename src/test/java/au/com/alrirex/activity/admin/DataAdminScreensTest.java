/*
 * Opens the settings hub and taps each data screen twice: first with no Dropbox token (tablet
 * only), then with a token issued by DropboxStandIn. Each tap must open the expected activity;
 * with the token set, the screen's title must be visible and any Dropbox switch must be on. The
 * hub activity is reused for every tap.
 */
package au.com.alrirex.activity.admin;

import android.app.Activity;
import android.widget.CompoundButton;

import au.com.alrirex.Screens;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.dropbox.DropboxClientFactory;

import net.tapgroom.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.DropboxStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The backup, sync, import, scanner and online booking screens open from Setting on phones and
 * tablets, without a linked Dropbox and with one (which their Dropbox switch then shows).
 */
@RunWith(RobolectricTestRunner.class)
public class DataAdminScreensTest {
    /**
     * Each pair is the text tapped on the hub and the simple class name of the activity it must
     * open.
     */
    private static final String[][] SCREENS = {
            {"Backup restore", "BackupRestoreActivity"},
            {"Data sync", "DataSyncActivity"},
            {"Data import", "DataImportActivity"},
            {"Barcode scanner", "BarcodeScannerActivity"},
            {"Online booking", "OnlineBookingActivity"},
    };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Without a linked Dropbox on phones: AdminScreensTest. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void phoneWithDropbox() throws Exception {
        openAll(false);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void tablet() throws Exception {
        // Only the tablet run checks the unlinked pass; the phone run starts directly with the
        // linked pass.
        openAll(true);
    }

    private void openAll(boolean unlinkedFirst) throws Exception {
        try (DropboxStandIn dropbox = new DropboxStandIn(18090, folder.newFolder("dropbox"))) {
            DropboxClientFactory.clearSession();
            Activity admin = DataAdminSteps.open("menu_admin");
            for (String[] screen : SCREENS) {
                // With unlinkedFirst false, this loop taps nothing.
                if (unlinkedFirst) {
                    assertEquals(screen[1], Screens.tap(admin, screen[0]).getClass().getSimpleName());
                }
            }
            // The token is stored only after the unlinked pass, so the screens in the first loop
            // opened without a linked account.
            Preferences.setDropboxAccessToken(dropbox.issueToken());
            for (String[] screen : SCREENS) {
                Activity shown = Screens.tap(admin, screen[0]);
                assertEquals(screen[1], shown.getClass().getSimpleName());
                assertTrue(Screens.visibleTexts(shown).contains(screen[0]));
                CompoundButton link = shown.findViewById(R.id.switch_dropbox_link);
                // A screen with no switch_dropbox_link view passes. A screen that has one must
                // show it checked, and the message names that screen.
                assertTrue(screen[1], link == null || link.isChecked());
            }
        }
    }
}
