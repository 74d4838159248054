package capture.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import capture.AppKey;
import capture.CaptureError;
import capture.client.CaptureClient;
import capture.client.CaptureDevice;
import capture.client.ClientConfig;
import capture.client.ConnectionCallback;
import capture.client.ConnectionState;
import capture.client.DevicePropertyEvent;
import capture.client.DeviceStatusEvent;
import capture.lifecycle.event.ConnectionStateEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import logging.LogConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Class that provides higher level functionality to simplify using the Capture library.
 */
public final class CaptureManager implements CaptureClient.CaptureListener, ConnectionCallback {

  /**
   * Set from the client in the constructor and read by the static visibility callbacks. A newer
   * manager overwrites it.
   */
  private static boolean embedded;
  private final CaptureClient client;
  private static final Logger logger = Logger.getLogger(CaptureManager.class.getName());

  private static CaptureManager create(ClientConfig builder) {
    return new CaptureManager(new CaptureClient(builder));
  }

  /**
   * This object provides the CaptureClient with Activity lifecycle management.
   */
  private final static VisibilityTracker lifecycleCallbacks = new VisibilityTracker() {

    // Reads instance and eventBus when called, so the forward reference to fields declared below
    // is legal. Callbacks run only after init() has registered this object, and by then instance
    // is set.
    @Override
    protected void onVisibilityChanged(Context context, Visibility visibility) {
      switch (visibility) {
        case FOREGROUND:
          // The Companion service is needed only when Capture is not embedded in the app.
          if (!embedded) {
            CompanionService.start(context);
          }
          instance.refreshConnection(context);
          break;
        case BACKGROUND:
          // Going to the background drops the connection, and the next FOREGROUND reconnects.
          instance.disconnect();
          break;
        default:
          break;
      }
      logger.info("Visibility changed: " + visibility);
    }

    @Override
    public void onActivityPaused(Activity activity) {
      logger.fine("onActivityPaused() called with: activity = [" + activity + "]");
      eventBus.unregister(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
      logger.fine("onActivityResumed() called with: activity = [" + activity + "]");
      try {
        // EventBusException is taken to mean the activity declares no subscriber methods. It is
        // logged and the resume goes on.
        eventBus.register(activity);
      } catch (EventBusException e) {
        logger.warning(String.format("Activity {%s} not registered for events, because it does not subscribe to any", activity.getClass().getName()));
      }
    }
  };

  private final static EventBus eventBus = new EventBus();
  private static CaptureManager instance;
  private long lastActiveTime = 0;

  private CaptureDevice device;
  private volatile boolean inForeground = false;

  private CaptureManager(CaptureClient client) {
    this.client = client;
    // createTransport in the CaptureClient constructor has already settled isEmbedded(), so the
    // value is final here.
    embedded = client.isEmbedded();
    client.setListener(this);
  }

  private CaptureClient getClient() {
    return client;
  }

  /**
   * A convenience builder for client configuration.
   */
  public static Builder builder(Context context) {
    return new Builder(context);
  }

  /**
   * Connects to Capture. When the Companion service is available and Capture is not embedded,
   * the service is started and the connection is retried; otherwise a single attempt is made.
   */
  private void refreshConnection(final Context context) {

    // inForeground holds whether the Companion service is available, not app visibility.
    // onConnectionState uses it to reword a connection error.
    inForeground = CompanionService.isAvailable(context);

    // Embedded or no service gives one attempt. Otherwise there are up to 10 retries with a linear
    // delay (see CaptureClient.scheduleRetry).
    if (!inForeground || embedded == true) {
      client.connectOnce(this);
    } else {
      CompanionService.start(context);

      client.connect(/* maxRetries= */10, this);
    }
  }

  /**
   * Disconnects the client from Capture.
   */
  private void disconnect() {
    client.disconnect();
  }

  /**
   * Initializes the Android Capture library with the provided Context and ClientConfig.
   * During initialization, Activity Lifecycle events will be registered with the provided
   * Android Application object.
   *
   * @param context The Android Application.
   * @param builder The ClientConfig object containing setup instructions for Capture.
   * @return The CaptureClient object used to interact with the Capture library.
   */
  public static CaptureClient init(Context context, ClientConfig builder) {
    // Only an Application can register activity lifecycle callbacks, so any other Context is
    // rejected.
    if (!(context instanceof Application)) {
      throw new IllegalArgumentException(
          "`Capture.init()` requires the application context"
          + "as a parameter. If you would not like Capture to "
          + "automatically register and unregister your activities for "
          + "Capture events, please use `Capture.get()` instead.");
    }
    // Only the first call builds the client and registers callbacks. Later calls ignore builder
    // and return the existing client.
    if (instance == null) {
      instance = create(builder);
      // Register for Activity Lifecycle events
      ((Application) context).registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    return instance.getClient();
  }

  /**
   * Prepares the Capture service for the given context.
   *
   * @param context An activity context.
   */
  public static void prepare(final Context context) {
    CompanionService.prepare(context);
  }

  /**
   * Gets a value for whether or not the current Capture session has expired.
   * @return True if the Capture Session has expired.
   */
  public static boolean isSessionExpired() {
    // The limit is 10 * 60 * 1000 = 600000 ms. lastActiveTime starts at 0 and only resume() sets
    // it, so the session reads as expired until then. Requires init() first, because instance is
    // null before it.
    return (System.currentTimeMillis() - instance.lastActiveTime) > (10L * 60L * 1000L);
  }

  /**
   * Stamps the activity time, then drops and reopens the connection so the new attempt starts from
   * a disconnected state.
   */
  public static void resume(Context context) {
    instance.lastActiveTime = System.currentTimeMillis();
    instance.disconnect();
    instance.refreshConnection(context);
  }

  @Override
  public void onConnectionState(ConnectionState state) {
    logger.fine("onConnectionStateChanged() called with: state = [" + state + "]");
    CaptureError error = state.getError();
    // A -32500 error while the Companion service was not found at the last refresh is reported as
    // -587. The state code is kept.
    if (error != null && error.getCode() == -32500 && !inForeground) {
      state = state.withError(new CaptureError(-587, "Service not installed"));
    }

    eventBus.postSticky(new ConnectionStateEvent(getClient(), state));
  }

  @Override
  public void onEvent(DevicePropertyEvent o) {
    eventBus.post(o);
  }

  @Override
  public void onError(CaptureError o) {
    logger.fine("onError() called with: error = [" + o + "]");
  }

  @Override
  public void onDeviceStatus(DeviceStatusEvent event) {
    // Tracks a single device. The first one reporting status 2 (no handle yet) is kept and asked
    // for its handle. Status events for any other device are not posted.
    if (device == null && event.getStatus().getCode() == 2) {
      device = event.getDevice();
      device.fetchHandle();
    }
    if (device != null && event.isSameDevice(device)) {
      // Status 0 (disposed) releases the device, and that final event is still posted.
      if (event.getStatus().getCode() == 0) {
        device = null;
      }
      eventBus.postSticky(event);
    }
  }

  public static class Builder {

    private final Context context;
    private AppKey appConfig;
    private int logLevel;

    public Builder(Context context) {
      this.context = context;
    }

    public CaptureClient build() {
      // An existing instance wins, and this builder's settings, including the log level, are then
      // not applied.
      if (instance != null) {
        return instance.getClient();
      }

      final ClientConfig configuration = new ClientConfig();
      // Without an explicit AppKey, values come from manifest meta-data, and missing keys become
      // empty strings. For example, package com.example.app gives platform name
      // android:com.example.app.
      if (this.appConfig == null) {
        PackageMetadata metadata = new PackageMetadata(this.context);
        String packageName = metadata.getPackageName();
        String appKey = metadata.getMetaString("com.socketmobile.capture.APP_KEY", "");
        String developerId =
            metadata.getMetaString("com.socketmobile.capture.DEVELOPER_ID", "");
        String platformName = String.format("android:%s", packageName);
        this.appConfig = new AppKey(appKey, platformName, developerId);
      }
      configuration.setAppConfig(this.appConfig);
      configuration.setContext(context);

      Map<String, Integer> logLevels = new HashMap<>();
      logLevels.put("com.socketmobile.capture", this.logLevel);
      LogConfig.setLevels(logLevels);
      // logLevel defaults to 0, so logging is disabled unless setLogLevel or setVerbose raised it.
      if (this.logLevel <= 0) {
        LogConfig.disable();
      }
      return CaptureManager.init(this.context, configuration);
    }

    /**
     * Sets the log level for the Capture library's log entries.
     *
     * @param newLevel - the log level to set
     */
    public Builder setLogLevel(int newLevel) {
      this.logLevel = newLevel;
      return this;
    }

    public Builder setVerbose(boolean verbose) {
      // false leaves the current level as it is rather than resetting it.
      return verbose ? this.setLogLevel(2) : this;
    }
  }
}
