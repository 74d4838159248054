/*
 * Holds a four-part version number plus the year, month, day, hour and minute of its build, read
 * from and written to JSON under one key per field. Every field takes part in equality and
 * hashing, and toString renders them on one line.
 */
package app.barcode;

import sdk.capture.convert.JsonConvertible;

import org.json.JSONException;
import org.json.JSONObject;

public final class SoftwareVersion implements JsonConvertible {
  public final int major;
  public final int middle;
  public final int minor;
  public final int build;
  public final int year;
  public final int month;
  public final int day;
  public final int hour;
  public final int minute;

  /**
   * Private, so instances come only from fromJson, which demands all nine keys.
   */
  private SoftwareVersion(int major, int middle, int minor, int build, int year, int month, int day, int hour, int minute) {
    this.major  = major;
    this.middle = middle;
    this.minor  = minor;
    this.build  = build;
    this.year     = year;
    this.month    = month;
    this.day      = day;
    this.hour     = hour;
    this.minute   = minute;
  }

  /**
   * Arguments are read in constructor order; any missing or non-int key throws JSONException
   * before an object exists.
   */
  public static SoftwareVersion fromJson(JSONObject json) throws JSONException {
    return new SoftwareVersion(json.getInt("major"), json.getInt("middle"), json.getInt("minor"), json.getInt("build"),
      json.getInt("year"), json.getInt("month"), json.getInt("day"), json.getInt("hour"), json.getInt("minute"));
  }

  @Override public JSONObject toJson() {
    try {
      JSONObject json = new JSONObject();
      json.put("major",  major);
      json.put("middle", middle);
      json.put("minor",  minor);
      json.put("build", build);
      json.put("year",  year);
      json.put("month", month);
      json.put("day",   day);
      json.put("hour",   hour);
      json.put("minute", minute);
      return json;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SoftwareVersion version = (SoftwareVersion) o;

    if (major  != version.major)  return false;
    if (middle != version.middle) return false;
    if (minor  != version.minor)  return false;
    if (build  != version.build)  return false;
    if (year   != version.year)   return false;
    if (month  != version.month)  return false;
    if (day    != version.day)    return false;
    if (hour   != version.hour)   return false;
    return minute == version.minute;
  }

  @Override public int hashCode() {
    // Fields are folded in with factor 31 in the same order equals compares them, so equal
    // versions always hash equally.
    int result = major;
    result = 31 * result + middle;
    result = 31 * result + minor;
    result = 31 * result + build;
    result = 31 * result + year;
    result = 31 * result + month;
    result = 31 * result + day;
    result = 31 * result + hour;
    result = 31 * result + minute;
    return result;
  }

  @Override public String toString() {
    // Month, day, hour and minute are zero-padded to two digits, so month 3 and minute 5 print as
    // 03 and 05, while the version parts and year print unpadded.
    return String.format("%d.%d.%d.%d %d-%02d-%02d %02d:%02d", major, middle, minor, build, year, month, day, hour, minute);
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call, so a checked exception propagates without
    // being wrapped or declared.
    throw (T) thrown;
  }
}
