package capture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the barcode capture SDK's property (also named sdk.capture.core.CaptureResult): a
 * property id with an optional value, sent as {"id", "type", "value"} in getproperty requests
 * and read back from the "property" object of the reply.
 */
public final class CaptureResult {
  private final int id;
  private final int type;
  private final Object value;

  private CaptureResult(int id, int type, Object value) {
    this.id = id;
    this.type = type;
    this.value = value;
  }

  /** A property to ask for: no type, no value. */
  public static CaptureResult create(int id) {
    return new CaptureResult(id, 0, null);
  }

  public static CaptureResult fromJson(JSONObject json) throws JSONException {
    return new CaptureResult(json.getInt("id"), json.optInt("type"), json.opt("value"));
  }

  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject().put("id", id).put("type", type);
    // A null value leaves the key out.
    json.put("value", value);
    return json;
  }

  public int getId() {
    return id;
  }

  /** The value as an int; 0 when it is missing or not a number. */
  public int getInt() {
    return value instanceof Number ? ((Number) value).intValue() : 0;
  }

  /** The value as a string; null when it is missing. */
  public String getString() {
    return value == null || value == JSONObject.NULL ? null : value.toString();
  }

  @Override public String toString() {
    return "CaptureResult{id=" + id + ", type=" + type + ", value=" + value + "}";
  }
}
