/*
 * Shows the app version and two raw text resources: the EULA, with @@app_name@@ replaced by the
 * app name, and the third-party licence text. readRawText loads each resource into a single
 * string.
 */
package au.com.alrirex.activity.admin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import au.com.alrirex.activity.BaseActivity;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.tapgroom.R;

public class AboutInfoActivity extends BaseActivity {

    /**
     * Swallows close failures so a finally block cannot throw over the real result.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }

    }

    /**
     * Appends '\n' after every line, so the text ends with a newline even if the file does not. It
     * returns null if reading fails.
     */
    private String readRawText(int resid) {
        InputStream inputStream = getResources().openRawResource(resid);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader br = new BufferedReader(inputStreamReader);
        try {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            return text.toString();
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(inputStreamReader);
            closeQuietly(br);
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.about_info);

        PackageManager pm = getPackageManager();

        PackageInfo packageInfo = null;
        try {
            // If the package is not found, the exception is only printed and the version view
            // keeps its layout text.
            packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            ((TextView) findViewById(R.id.version)).setText("V " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String eula = readRawText(R.raw.eula).replace("@@app_name@@", getString(R.string.app_name));
        TextView eulaView = (TextView) findViewById(R.id.eula);
        eulaView.setText(eula);
        // The long texts are made non-focusable so they do not take focus.
        eulaView.setFocusable(false);

        TextView thirdPartyView = (TextView) findViewById(R.id.third_party_license);
        thirdPartyView.setText(readRawText(R.raw.third_party_software_license));
        thirdPartyView.setFocusable(false);

    }
}
