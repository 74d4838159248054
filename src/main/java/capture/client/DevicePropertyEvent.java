/*
 * Pairs a device with the property data from a property notification for the CaptureListener.
 */
package capture.client;

import app.barcode.BarcodeData;

public final class DevicePropertyEvent {

  private final CaptureDevice device;
  private final BarcodeData property;

  public DevicePropertyEvent(
      CaptureDevice device, BarcodeData property) {
    this.device = device;
    this.property = property;
  }

  public BarcodeData getProperty() {
    return property;
  }

  public CaptureDevice getDevice() {
    return device;
  }
}
