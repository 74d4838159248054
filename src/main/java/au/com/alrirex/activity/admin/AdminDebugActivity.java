package au.com.alrirex.activity.admin;

import android.widget.Toast;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.util.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Copies the database file to debug/examplesalon.db under filesDir, then closes at once.
 */
public class AdminDebugActivity extends BaseActivity {

    @Override
    protected void initLayout() {

        try {
            File debugDir = new File(AppConfig.filesDir + "/debug/");
            debugDir.mkdirs();
            FileChannel src = new FileInputStream(AppConfig.databaseFile).getChannel();
            FileChannel dst = new FileOutputStream(new File(debugDir, "examplesalon.db")).getChannel();
            try {
                // Copies the whole file from position 0. FileOutputStream truncates any earlier
                // copy.
                src.transferTo(0, src.size(), dst);
            } finally {
                src.close();
                dst.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The toast appears even when the copy failed, because errors are only printed.
        Toast.makeText(this, "db copied", Toast.LENGTH_SHORT).show();
        finish();
    }
}
