/*
 * Gives a numeric barcode or tag type id a display name and an optional status, and round-trips it
 * through JSON. The name is looked up once, at construction, first in a symbology table indexed by
 * id, then in a map of NFC tag technology ids, else "Unknown". Instances come only from the two of
 * factories; equality and hashing cover type, flags, name and status.
 */
package app.barcode;

import sdk.capture.convert.JsonConvertible;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class BarcodeType implements JsonConvertible {
  /**
   * Array position is the type id: id 0 is "None Specified" and id 2 is "Aztec", so inserting or
   * reordering entries renames every later id.
   */
  private static final String[] SYMBOLOGY_NAMES = {
          "None Specified", "Australia Post", "Aztec", "Bookland Ean", "British Post", "Canada Post",
          "Chinese 2of5", "Codabar", "Codablock A", "Codablock F", "Code 11", "Code 39", "Code 39 Extended",
          "Code 39 Trioptic", "Code 93", "Code 128", "Data Matrix", "Dutch Post", "EAN 8", "EAN 13", "EAN 128",
          "EAN 128 Irregular", "EAN UCC Composite AB", "EAN UCC Composite C", "GS1 Databar", "GS1 Databar Limited",
          "GS1 Databar Expanded", "Interleaved 2of5", "ISBT 128", "Japan Post", "Matrix 2of5", "Maxicode", "MSI",
          "PDF 417", "PDF 417 Micro", "Planet", "Plessey", "Postnet", "QR Code", "Standard 2of5", "Telepen",
          "TLC 39", "UPC A", "UPC E0", "UPC E1", "USPS Intelligent Mail", "Direct Part Marking", "Han Xin",
  };

  /**
   * Its keys, 256 to 267, lie above the symbology table's ids 0 to 47, so the two lookups in
   * nameOf never overlap.
   */
  public static final Map<Integer, String> NFC_TECH_NAMES = new HashMap<Integer, String>();
  static {
    NFC_TECH_NAMES.put(256, "ISO 14443 type A (at least level 3)");
    NFC_TECH_NAMES.put(257, "ISO 14443 type B (at least level 3)");
    NFC_TECH_NAMES.put(258, "Felica");
    NFC_TECH_NAMES.put(259, "ISO 15693");
    NFC_TECH_NAMES.put(260, "NXP ICODE1");
    NFC_TECH_NAMES.put(261, "Inside Secure PicoTag");
    NFC_TECH_NAMES.put(262, "Innovision Topaz/Jewel");
    NFC_TECH_NAMES.put(263, "Thinfilm NFC Barcode");
    NFC_TECH_NAMES.put(264, "ST MicroElectronics SR family");
    NFC_TECH_NAMES.put(265, "ASK CTS256B or CTS512B");
    NFC_TECH_NAMES.put(266, "NFC Forum");
    NFC_TECH_NAMES.put(267, "Innovatron Radio Protocol");
  }

  public final int type;
  /**
   * The only constructor sets this to null, so equality always compares null with null here.
   */
  public final Integer flags;
  public final String name;
  /**
   * Null when built by of(int); fromJson always supplies a value.
   */
  public final Integer status;

  private BarcodeType(int type, @Nullable  Integer status) {
    this.type   = type;
    this.flags  = null;
    this.name   = nameOf(type);
    this.status = status;
  }

  public static BarcodeType of(int type) {
    return new BarcodeType(type, null);
  }
  public static BarcodeType of(int type, int status) {
    return new BarcodeType(type, status);
  }

  // Symbology names by index, then NFC tag technologies, else "Unknown"
  static String nameOf(int type) {
    String result = null;
    // A negative or too-large id throws ArrayIndexOutOfBoundsException, caught here so lookup
    // falls through to the map: 258 gives "Felica", 100 gives "Unknown".
    try { result = SYMBOLOGY_NAMES[type]; } catch (IndexOutOfBoundsException ignore) {}
    if (result == null) { result = NFC_TECH_NAMES.get(type); }
    return result != null ? result : "Unknown";
  }

  public static BarcodeType fromJson(JSONObject json) throws JSONException {
    int id = json.getInt("id");
    int flags = json.optInt("flags");
    // optInt yields 0 for a missing key, so JSON without "status" gives status 0, which does not
    // equal of(id) with its null status.
    int status = json.optInt("status");
    return of(id, status);
  }

  @Override public JSONObject toJson() {
    try {
      JSONObject json = new JSONObject();
      json.put("id",  type);
      json.put("flags", flags);
      json.put("name", name);
      json.put("status", status);
      return json;
    } catch (Throwable e) {
      // T is inferred as RuntimeException here, so a checked exception leaves this method
      // undeclared and unwrapped.
      throw rethrow(e);
    }
  }

  public String getName() {
    return name;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) { return false; }

    BarcodeType that = (BarcodeType) o;

    if (type != that.type) { return false; }
    if (flags != null ? !flags.equals(that.flags) : that.flags != null) { return false; }

    if (!name.equals(that.name)) { return false; }
    return status != null ? status.equals(that.status) : that.status == null;
  }

  @Override public int hashCode() {
    int result = type;
    result = 31 * result + (flags != null ? flags.hashCode() : 0);
    result = 31 * result + name.hashCode();
    result = 31 * result + (status != null ? status.hashCode() : 0);
    return result;
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
