/*
 * Wraps the integer status code computed by CaptureDevice.
 */
package capture.client;

public final class DeviceStatus {

  private final int code;

  DeviceStatus(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
