/*
 * Carries a device and its status to the CaptureListener.
 */
package capture.client;

public final class DeviceStatusEvent {

  private final CaptureDevice device;
  private final DeviceStatus status;

  public DeviceStatusEvent(CaptureDevice device, DeviceStatus status) {
    this.device = device;
    this.status = status;
  }

  public CaptureDevice getDevice() {
    return device;
  }

  public DeviceStatus getStatus() {
    return status;
  }

  public boolean isSameDevice(CaptureDevice other) {
    // Compares devices by name rather than identity, so two instances sharing a name match.
    return device.getDeviceName().equals(other.getDeviceName());
  }
}
