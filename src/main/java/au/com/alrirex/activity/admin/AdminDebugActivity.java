/*
 * Copies the app database file to debug/examplesalon.db under AppConfig.filesDir using a channel
 * transfer. It shows a toast for success or failure and then finishes without setting a layout.
 */
package au.com.alrirex.activity.admin;

import android.widget.Toast;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.util.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class AdminDebugActivity extends BaseActivity {

    @Override
    protected void initLayout() {

        try {
            File debugDir = new File(AppConfig.filesDir + "/debug/");
            // The mkdirs result is ignored: an existing folder is fine, and a failure surfaces
            // when the output stream is opened.
            debugDir.mkdirs();
            FileChannel src = new FileInputStream(AppConfig.databaseFile).getChannel();
            FileChannel dst = new FileOutputStream(new File(debugDir, "examplesalon.db")).getChannel();
            try {
                // Copies from position 0 to the source size in one transfer. The finally block
                // closes both channels even if the transfer throws.
                src.transferTo(0, src.size(), dst);
            } finally {
                src.close();
                dst.close();
            }
            Toast.makeText(this, "db copied", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "db copy failed", Toast.LENGTH_SHORT).show();
        }

        // The activity closes whether or not the copy succeeded.
        finish();
    }
}
