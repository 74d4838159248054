/*
 * Reads the application's package name and manifest meta-data once at construction, then serves
 * string values with fallbacks.
 */
package capture.lifecycle;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Utility class to read metadata from the manifest as Strings
 */
class PackageMetadata {

  private final String packageName;
  private final Bundle metaData;

  PackageMetadata(Context context) {
    // The application context is used so the lookup does not depend on which context the caller
    // passed in.
    final Context appContext = context.getApplicationContext();
    packageName = appContext.getPackageName();

    final ApplicationInfo ainfo;
    try {
      // GET_META_DATA is needed, otherwise ApplicationInfo.metaData is not filled in.
      ainfo = appContext.getPackageManager().getApplicationInfo(packageName,
          PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package is rethrown unchecked, so construction either succeeds fully or throws.
      throw new RuntimeException(e);
    }

    metaData = ainfo.metaData;
  }

  String getPackageName() {
    return packageName;
  }

  String getMetaString(String key, String defaultValue) {
    // The default is returned when the app has no meta-data bundle or the key is absent.
    return metaData != null ? metaData.getString(key, defaultValue) : defaultValue;
  }
}
