package au.com.alrirex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import au.com.alrirex.activity.MenuActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Reaches the app's screens the way a user does: the launcher, then taps on views, preference entries or menu items. */
public final class Screens {
    private Screens() {
    }

    /** Starts the app as its launcher icon does: the manifest's MAIN / LAUNCHER intent opens the main menu. */
    public static Activity launch() {
        return start(MenuActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts an activity as Android does: created, started, resumed and shown. */
    public static Activity start(Class<? extends Activity> type, Intent intent) {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
    }

    /**
     * Taps what a step names on the current screen (a view id, a preference key, or an options-menu
     * item id) and starts the screen the tap asks for; returns that screen, or the same one when the
     * tap opened none.
     */
    @SuppressWarnings("unchecked")
    public static Activity tap(Activity from, String step) throws Exception {
        int id = from.getResources().getIdentifier(step, "id", from.getPackageName());
        View view = id == 0 ? null : from.findViewById(id);
        Preference preference = view == null ? findPreference(from, step) : null;
        if (view != null) {
            view.performClick();
        } else if (preference != null) {
            preference.performClick();
        } else if (id != 0) {
            shadowOf(from).clickMenuItem(id);
        } else {
            throw new IllegalArgumentException("nothing named " + step + " on " + from.getClass().getSimpleName());
        }
        settle();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return from;
        }
        return start((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    private static Preference findPreference(Activity activity, String key) {
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragmentCompat) {
                Preference preference = ((PreferenceFragmentCompat) fragment).findPreference(key);
                if (preference != null) {
                    return preference;
                }
            }
        }
        return null;
    }

    /** The texts a user can see on the screen, in view order. */
    public static String visibleTexts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
