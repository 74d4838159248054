package au.com.alrirex;

import android.app.Activity;
import android.provider.CalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.CalendarStandIn;
import standin.DropboxStandIn;
import standin.MailStandIn;
import standin.ScannerCompanionStandIn;
import standin.SntpStandIn;
import standin.WebServiceStandIn;

/**
 * Starts the app as Android does (BaseApplication, then the launcher MenuActivity), prints what
 * the screen shows and writes a PNG under target/screens/. Runs only on demand:
 * mvn test -Dtest=AppLauncher#phone (or #tablet) [-Dopen=menu_admin,some_preference_key,...]
 * where each step of -Dopen names a view id, preference key or options-menu item to tap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void phone() throws Exception {
        show("phone");
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void tablet() throws Exception {
        show("tablet");
    }

    private void show(String device) throws Exception {
        // the outside servers, on this machine (the surefire settings point the app at them)
        Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
        try (WebServiceStandIn web = new WebServiceStandIn();
             DropboxStandIn dropbox = new DropboxStandIn(18090, new File("target/standin-dropbox"));
             MailStandIn mail = new MailStandIn(18091);
             ScannerCompanionStandIn scanner = new ScannerCompanionStandIn();
             SntpStandIn time = new SntpStandIn()) {
            showScreens(device);
        }
    }

    private void showScreens(String device) throws Exception {
        Activity screen = Screens.launch();
        String path = System.getProperty("open", "");
        for (String step : path.split(",")) {
            if (!step.trim().isEmpty()) {
                screen = Screens.tap(screen, step.trim());
            }
        }
        String name = screen.getClass().getSimpleName();
        File png = new File("target/screens/" + device + "-" + name + ".png");
        Screens.screenshot(screen, png);
        System.out.println("=== " + name + " (" + device + ") ===");
        System.out.println(Screens.visibleTexts(screen));
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
