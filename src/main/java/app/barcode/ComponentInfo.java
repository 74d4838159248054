/*
 * Describes a component by a numeric type, a guid string and a name, with JSON conversion that
 * requires all three keys and value equality over all three fields. NONE is a shared placeholder
 * with type 0 and empty strings.
 */
package app.barcode;

import sdk.capture.convert.JsonConvertible;

import org.json.JSONException;
import org.json.JSONObject;

public final class ComponentInfo implements JsonConvertible {
  public static final ComponentInfo NONE = new ComponentInfo(0, "", "");

  public final int type;
  public final String guid;
  public final String name;

  public ComponentInfo(int type, String guid, String name) {
    this.type = type;
    this.guid = guid;
    this.name = name;
  }

  /**
   * getInt and getString throw JSONException for a missing or wrongly typed key, so a partial
   * object yields no instance.
   */
  public static ComponentInfo  fromJson(JSONObject json) throws JSONException {
    int    type = json.getInt("type");
    String guid = json.getString("guid");
    String name = json.getString("name");
    return new ComponentInfo(type, guid, name);
  }

  @Override public JSONObject toJson() {
    try {
      JSONObject json = new JSONObject();
      json.put("name", name);
      json.put("guid", guid);
      json.put("type", type);
      return json;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) { return false; }

    ComponentInfo that = (ComponentInfo) o;

    if (type != that.type) { return false; }
    // guid and name are dereferenced directly, so equals and hashCode need both non-null.
    if (!guid.equals(that.guid)) { return false; }
    return name.equals(that.name);
  }

  @Override public int hashCode() {
    int result = type;
    result = 31 * result + guid.hashCode();
    result = 31 * result + name.hashCode();
    return result;
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Throws the given throwable unwrapped; the return type only lets callers write throw
    // rethrow(e).
    throw (T) thrown;
  }
}
