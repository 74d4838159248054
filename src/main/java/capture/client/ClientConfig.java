/*
 * Collects the app key and context with chained setters, then freezes them into a ConfigSnapshot
 * for CaptureClient. Later setter calls don't change a snapshot already taken, though the
 * log-level map reference is shared, not copied.
 */
package capture.client;

import capture.AppKey;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

public final class ClientConfig {

  private AppKey appConfig = AppKey.DEFAULT;
  private Map<String, Level> logLevels = Collections.emptyMap();
  private Object context = null;

  public ClientConfig setAppConfig(AppKey appConfig) {
    this.appConfig = appConfig;
    return this;
  }

  ConfigSnapshot build() {
    return new ConfigSnapshot(this);
  }

  public ClientConfig setContext(Object context) {
    this.context = context;
    return this;
  }

  static final class ConfigSnapshot {

    final AppKey appConfig;
    final Map<String, Level> logLevels;
    final Object context;

    ConfigSnapshot(ClientConfig builder) {
      this.appConfig = builder.appConfig;
      this.logLevels = builder.logLevels;
      this.context = builder.context;
    }
  }
}
