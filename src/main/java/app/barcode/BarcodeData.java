/*
 * Pairs a barcode type, resolved from a numeric id through BarcodeType.of, with the raw payload
 * bytes, and converts both to and from a JSON object holding "id", "name" and a "data" array of
 * byte values. Text access decodes the bytes with a given charset, or UTF-8 by default.
 */
package app.barcode;

import sdk.capture.convert.JsonConvertible;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BarcodeData implements JsonConvertible {
  private static final Logger LOG = Logger.getLogger(BarcodeData.class.getName());

  public final BarcodeType type;
  public final byte[] data;

  private BarcodeData(BarcodeType type, byte[] data) {
    this.type = type;
    this.data = data;
  }

  public static BarcodeData of(int typeId, byte[] data) {
    return new BarcodeData(BarcodeType.of(typeId), data);
  }

  public static BarcodeData fromJson(JSONObject json) throws JSONException {
    JSONArray dataArray = json.getJSONArray("data");
    byte[] data = new byte[dataArray.length()];

    for (int i = 0; i < dataArray.length(); i++) {
      try {
        int value = dataArray.getInt(i);
        // The int is narrowed to its low 8 bits, so 200 becomes -56 and 256 becomes 0.
        data[i] = (byte) value;
      } catch (JSONException e) {
        // A non-int entry is logged and its slot stays 0, so the array length always matches the
        // JSON array.
        LOG.warning("Skipping byte: " + e.getMessage());
      }
    }

    // The "name" key is not read back; the name is recomputed from the id, and the type gets no
    // status.
    return of(json.getInt("id"), data);
  }

  @Override public JSONObject toJson() {
    try {
      JSONObject json = new JSONObject();
      json.put("id",  type.type);
      json.put("name", type.name);
      // Boxing lets JSONArray take a List; each byte is written signed, so 0xC8 appears as -56,
      // which fromJson reads back unchanged.
      Byte[] byteObjects = new Byte[data.length];
      for (int i = 0; i < byteObjects.length; i++) {
        byteObjects[i] = data[i];
      }
      JSONArray byteArray = new JSONArray(Arrays.asList(byteObjects));
      json.put("data", byteArray);
      return json;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public BarcodeType getType() {
    return type;
  }

  public String getText() {
    return decode(Charset.forName("UTF-8"));
  }

  public String decode(Charset charset) {
    return new String(data, charset);
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) { return false; }
    BarcodeData that = (BarcodeData) o;
    return type.equals(that.type) && Arrays.equals(data, that.data);
  }

  @Override public int hashCode() {
    int result = type.hashCode();
    return 31 * result + Arrays.hashCode(data);
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call, so the unchecked cast lets a checked
    // exception pass out as is; the return type only lets callers write throw rethrow(e).
    throw (T) thrown;
  }
}
