package sdk.capture.json;

import org.json.JSONObject;

import sdk.capture.convert.JsonConvertible;

/** Stand-in for the barcode capture SDK's wrapper of a ready JSON object (may be null). */
public final class JsonData implements JsonConvertible {
  private final JSONObject json;

  public JsonData(JSONObject json) {
    this.json = json;
  }

  @Override public JSONObject toJson() {
    return json;
  }
}
