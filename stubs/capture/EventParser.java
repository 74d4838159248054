package capture;

import app.barcode.BarcodeData;
import app.barcode.ComponentInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the barcode capture SDK's event reader (also named sdk.capture.core.EventParser):
 * reads an event {"id", "type", "value"}. Device arrival (1) and removal (2) carry a component,
 * a scan (5) carries decoded data; the others carry an int or a string value.
 */
public final class EventParser {
  public final int id;
  public final ComponentInfo component;
  private final BarcodeData data;
  private final Object value;

  private EventParser(int id, ComponentInfo component, BarcodeData data, Object value) {
    this.id = id;
    this.component = component;
    this.data = data;
    this.value = value;
  }

  public static EventParser parse(JSONObject event) throws JSONException {
    int id = event.getInt("id");
    ComponentInfo component = null;
    BarcodeData data = null;
    if (id == 1 || id == 2) {
      component = ComponentInfo.fromJson(event.getJSONObject("value"));
    } else if (id == 5) {
      data = BarcodeData.fromJson(event.getJSONObject("value"));
    }
    return new EventParser(id, component, data, event.opt("value"));
  }

  public int getId() {
    return id;
  }

  public BarcodeData getData() {
    return data;
  }

  public String getStringValue() {
    return value == null || value == JSONObject.NULL ? null : value.toString();
  }

  public int getIntValue() {
    return value instanceof Number ? ((Number) value).intValue() : 0;
  }

  /** Event 7 (handle change) carries the new handle as its value. */
  public int getHandle() {
    return getIntValue();
  }

  @Override public String toString() {
    return "EventParser{id=" + id + ", value=" + value + "}";
  }
}
