/*
 * Represents one reported device: its component info, an RPC handle and a device id. Each change
 * to these is reported to a DeviceStateListener as a computed DeviceStatus. fetchHandle opens the
 * device and stores the returned handle, setDeviceId records its identifier, and invalidate marks
 * it disposed. sendCommand sends property requests on the current handle, and dispatch passes
 * parsed events to typed listeners keyed by event id.
 */
package capture.client;

import capture.CaptureError;
import capture.CaptureResult;
import capture.EventParser;
import jsonrpc.callback.RequestCallback;
import app.barcode.BarcodeData;
import app.barcode.ComponentInfo;
import jsonrpc.message.RpcRequest;
import jsonrpc.message.RpcResponse;
import capture.transport.RpcClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.json.JSONObject;

public final class CaptureDevice {
  private static final Logger logger = Logger.getLogger(CaptureDevice.class.getName());
  /**
   * Shared placeholder for unknown devices: it is created disposed with no transport and no
   * listener, so it sends nothing and ignores handle and id updates.
   */
  public static final CaptureDevice NONE = new CaptureDevice(ComponentInfo.NONE, null,
          null, true);

  private final Map<Integer, List<DeviceListener>> listeners;
  private final ComponentInfo info;
  private final RpcClient transport;
  private final RequestCallback noopCallback = new RequestCallback() {
    @Override
    public void onResult(@Nullable CaptureError error, @Nullable CaptureResult result) {
    }
  };

  private final DeviceStateListener listener;

  /**
   * Zero means no handle yet; computeStatus reports status 2 until a nonzero handle is set.
   */
  private volatile int handle = 0;
  /**
   * This initial placeholder id is restored by invalidate; while it remains, a device with a
   * handle reports status 4.
   */
  private volatile String deviceId = "00000000-0000-0000-0000-000000000000";
  private volatile boolean disposed = false;

  public CaptureDevice(ComponentInfo info, RpcClient transport,
      DeviceStateListener listener) {
    this(info, transport, listener, false);
  }

  public void queryInfo(RequestCallback callback) {
    // The response reaches the callback through PropertyCallback, which turns it into either an
    // error or a CaptureResult.
    sendCommand(CaptureResult.create(65803), callback);
  }

  public String getDeviceName() {
    return info.guid;
  }

  int getHandle() {
    return handle;
  }

  public void sendCommand(CaptureResult property, RequestCallback callback) {
    if (disposed) {
      return;
    }
    // Requests go to the current handle, which is still 0 if fetchHandle has not completed yet.
    transport.getProperty(handle, property, new PropertyCallback(callback));
  }

  void invalidate() {
    deviceId = "00000000-0000-0000-0000-000000000000";
    handle = 0;
    // Disposed is set before notifying, so the listener receives status 0, and all later
    // setHandle, setDeviceId and sendCommand calls do nothing.
    disposed = true;
    notifyStatusChanged();
  }

  public void fetchHandle() {
    transport.openDevice(this.getDeviceName(), new RpcRequest.ResponseCallback() {
      @Override
      @SneakyThrows
      public void onResponse(RpcResponse response) {
        JSONObject result = response.getResult();
        if (result != null) {
          // Storing the handle moves the status from 2 to 4, which prompts CaptureClient to index
          // the device by handle.
          setHandle(result.getInt("handle"));
        }
      }
    });
  }

  void setHandle(int handle) {
    if (disposed) {
      return;
    }
    this.handle = handle;
    notifyStatusChanged();
  }

  void setDeviceId(String deviceId) {
    if (disposed) {
      return;
    }
    this.deviceId = deviceId;
    notifyStatusChanged();
  }

  /**
   * Marker interface for device listeners. {@link #dispatch(EventParser)} ignores listeners
   * of the wrong type.
   */
  interface DeviceListener {
  }

  interface DeviceStateListener {

    void onDeviceStateChanged(CaptureDevice device, DeviceStatus state);
  }

  private CaptureDevice(ComponentInfo info, RpcClient transport,
      DeviceStateListener listener, boolean disposed) {
    this.disposed = disposed;
    this.info = info;
    this.transport = transport;
    this.listener = listener;

    this.listeners = new HashMap<>();
    // The constructor notifies at once, so a new live device reports status 2 to its listener
    // before the caller has a reference to it.
    notifyStatusChanged();
  }

  private void notifyStatusChanged() {
    if (this.listener != null) {
      listener.onDeviceStateChanged(this, computeStatus());
    }
  }

  /**
   * Computes the current state of the device from its internal state.
   *
   * @return the computed state
   */
  private DeviceStatus computeStatus() {
    // Priority order: disposed gives 0, else no handle gives 2, else the placeholder id gives 4,
    // else 8. For example, a device with handle 5 and a real id gives 8.
    int state = disposed ? 0 :
        (handle == 0 ? 2 :
            "00000000-0000-0000-0000-000000000000".equals(deviceId) ?
                4 :
                8);
    return new DeviceStatus(state);
  }

  void dispatch(EventParser event) {
    logger.fine("dispatch() called with: event = [" + event + "]");

    // Listeners are grouped by event id, and each is cast to the interface matching that id.
    List<DeviceListener> toNotify = listeners.get(event.id);
    if (toNotify == null) {
      return;
    }

    for (DeviceListener listener : toNotify) {
      try {
        switch (event.id) {
          case 5:
            PropertyListener propertyListener = (PropertyListener) listener;
            propertyListener.onProperty(event.getData());
            break;
          case 7:
            HandleListener handleListener = (HandleListener) listener;
            handleListener.onHandleChanged(event.getHandle());
            break;
          case 6:
            CodeListener codeListener = (CodeListener) listener;
            codeListener.onCode(event.getIntValue());
            break;
          case 8:
            IdListener idListener = (IdListener) listener;
            idListener.onId(event.getIntValue());
            break;
          default:
            break;
        }
      } catch (ClassCastException cce) {
        // Ignore.
      }
    }

  }

  public interface HandleListener extends DeviceListener {

    void onHandleChanged(int handle);
  }

  public interface PropertyListener extends DeviceListener {

    void onProperty(BarcodeData property);
  }

  public interface CodeListener extends DeviceListener {

    void onCode(int code);
  }

  public interface IdListener extends DeviceListener {

    void onId(int id);
  }
}
