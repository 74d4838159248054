package capture.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * This object provides the CaptureClient with Activity lifecycle management.
 */
public abstract class VisibilityTracker implements Application.ActivityLifecycleCallbacks {

  /**
   * Started activities not yet stopped. An activity recreated across a configuration change stays
   * counted.
   */
  private int startedCount;
  private boolean configChanging;

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

  @Override
  public void onActivityStarted(Activity activity) {
    // The first started activity brings the application to the foreground
    if (startedCount == 0) {
      // Checked before the increment below, so FOREGROUND fires when the count is still 0.
      onVisibilityChanged(activity.getApplicationContext(), Visibility.FOREGROUND);
    }

    // A restart after a configuration change was not counted as a stop
    if (configChanging) {
      configChanging = false;
    } else {
      startedCount++;
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    // A stop caused by a configuration change (e.g. a screen rotation) keeps the count,
    // because the recreated activity is started right after.
    if (activity.isChangingConfigurations()) {
      configChanging = true;
    } else {
      startedCount--;
    }

    // No started activity left: the application is in the background.
    if (startedCount <= 0) {
      // A stop that leaves the count at zero or below reports BACKGROUND.
      onVisibilityChanged(activity.getApplicationContext(), Visibility.BACKGROUND);
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

  @Override
  public void onActivityDestroyed(Activity activity) { }

  protected abstract void onVisibilityChanged(Context context, Visibility visibility);

  protected enum Visibility {

    FOREGROUND,
    BACKGROUND,;
  }

}
