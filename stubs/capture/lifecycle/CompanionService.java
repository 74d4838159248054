package capture.lifecycle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.logging.Logger;

/**
 * Stand-in for the barcode capture SDK's link to its Companion app, the separate app whose
 * service talks to the scanners and serves JSON-RPC on localhost:18481. The Companion itself is
 * not part of this project: this class only finds it, asks it to start, or opens its store page.
 */
final class CompanionService {
  private static final Logger LOG = Logger.getLogger(CompanionService.class.getName());
  static final String PACKAGE = "com.socketmobile.companion";
  static final String ACTION_START = PACKAGE + ".action.START";

  private CompanionService() {
  }

  /** True when the Companion app is installed. */
  static boolean isAvailable(Context context) {
    try {
      context.getPackageManager().getPackageInfo(PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /** Asks the Companion app to start its service; does nothing when it is not installed. */
  static void start(Context context) {
    try {
      context.startService(new Intent(ACTION_START).setPackage(PACKAGE));
    } catch (RuntimeException e) {
      // Background start limits or a missing service: the connection attempt reports the failure.
      LOG.warning("Unable to start the Companion service: " + e);
    }
  }

  /** Opens the Companion app to set up a scanner, or its store page when it is not installed. */
  static void prepare(Context context) {
    Intent intent = isAvailable(context)
        ? context.getPackageManager().getLaunchIntentForPackage(PACKAGE)
        : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
    if (intent == null) {
      return;
    }
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      context.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE))
          .addFlags(intent.getFlags()));
    }
  }
}
