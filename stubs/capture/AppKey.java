package capture;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.capture.convert.JsonConvertible;

/**
 * Stand-in for the barcode capture SDK's app key (also named sdk.capture.core.AppKey): the
 * openclient params {"appKey", "appId", "developerId"}. No key is made here: DEFAULT is empty,
 * and an empty key is refused before anything is sent.
 */
public final class AppKey implements JsonConvertible {
  public static final AppKey DEFAULT = new AppKey("", "", "");

  private final String appKey;
  private final String appId;
  private final String developerId;

  public AppKey(String appKey, String appId, String developerId) {
    this.appKey = appKey;
    this.appId = appId;
    this.developerId = developerId;
  }

  public boolean isEmpty() {
    return appKey == null || appKey.isEmpty();
  }

  public String getAppId() {
    return appId;
  }

  @Override public JSONObject toJson() {
    try {
      return new JSONObject()
          .put("appKey", appKey)
          .put("appId", appId)
          .put("developerId", developerId);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override public String toString() {
    return "AppKey{appId=" + appId + ", developerId=" + developerId + "}";
  }
}
