/*
 * Tracks devices reported by CaptureClient: a list of all added devices, plus maps from handle to
 * device and from name to handle, filled only once register is called.
 */
package capture.client;

import app.barcode.ComponentInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DeviceRegistry {

  private final List<CaptureDevice> devices;
  private final Map<Integer, CaptureDevice> devicesByHandle;
  private final Map<String, Integer> handlesByName;

  DeviceRegistry() {
    devices = new ArrayList<>();
    devicesByHandle = new HashMap<>();
    handlesByName = new HashMap<>();
  }

  void add(CaptureDevice device) {
    devices.add(device);
  }

  CaptureDevice getByHandle(int handle) {
    // Returns CaptureDevice.NONE when absent, so callers can dispatch without a null check.
    return devicesByHandle.containsKey(handle) ? devicesByHandle.get(handle) : CaptureDevice.NONE;
  }

  void register(CaptureDevice device) {
    devicesByHandle.put(device.getHandle(), device);
    handlesByName.put(device.getDeviceName(), device.getHandle());
  }

  CaptureDevice remove(ComponentInfo info) {
    // Devices never registered by handle are not found here and stay in the list; NONE is
    // returned.
    Integer handle = handlesByName.remove(info.guid);
    if (handle != null) {
      CaptureDevice device = devicesByHandle.remove(handle);
      //noinspection SuspiciousMethodCalls
      devices.remove(device);
      device.invalidate();
      return device;
    } else {
      return CaptureDevice.NONE;
    }
  }

  void clear() {
    // The copy is taken before clearing, so every registry structure is already empty when each
    // device's invalidate runs its status callback.
    ArrayList<CaptureDevice> tmpDevices = new ArrayList<>(this.devices);
    this.handlesByName.clear();
    this.devicesByHandle.clear();
    this.devices.clear();
    for (CaptureDevice d : tmpDevices) {
      d.invalidate();
    }
  }
}
