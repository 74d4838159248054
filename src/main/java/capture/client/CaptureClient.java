/*
 * Connects an application to a capture transport and keeps a registry of the devices that
 * transport reports. The constructor builds the transport, chosen reflectively between an embedded
 * one and an HTTP one. After that, connect drives attempts and retries through the
 * RpcClient.Listener callbacks. Incoming notifications add, remove or update CaptureDevice
 * objects, whose own state changes come back through onDeviceStateChanged. Each connection state
 * change is turned into an immutable ConnectionState and passed to the ConnectionCallback given to
 * connect, while device events and errors go to the CaptureListener set by setListener.
 */
package capture.client;

import capture.CaptureError;
import capture.Event;
import capture.EventParser;
import jsonrpc.message.RpcError;
import capture.transport.RpcClient;
import app.capture.transport.HttpCaptureClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import util.TextUtil;

public final class CaptureClient implements RpcClient.Listener, CaptureDevice.DeviceStateListener {

  /**
   * Set only inside createTransport: true once the reflective factory has produced a transport,
   * false when the HTTP fallback is used.
   */
  private boolean embedded;

  private static final Logger logger = Logger.getLogger(CaptureClient.class.getName());
  private CaptureListener listener;
  private ConnectionState connectionState;
  private final RpcClient transport;
  private ConnectionCallback callback;
  private int maxRetries;
  /**
   * Counts connect attempts since the last connect call; scheduleRetry compares it with
   * maxRetries, and onConnected pushes it past maxRetries to stop further retries.
   */
  private int retryCount;
  private final DeviceRegistry devices;
  private final ClientConfig.ConfigSnapshot config;
  private CaptureError lastError;

  public CaptureClient(ClientConfig configuration) {
    logger.fine("CaptureClient() called with: configuration = [" + configuration + "]");
    this.config = configuration.build();
    // The transport must be created after config is assigned, because createTransport reads
    // config.context and passes this client as the transport's listener.
    this.transport = createTransport();
    this.devices = new DeviceRegistry();
    this.connectionState = new ConnectionState();
    applyLogLevels(this.config.logLevels);
  }

  private void applyLogLevels(Map<String, Level> spec) {
    /* by default, only log severe messages. */
    if(spec.isEmpty()) {
      Logger.getLogger("com.socketmobile").setLevel(Level.SEVERE);
    }
    for (Map.Entry<String, Level> entry : spec.entrySet()) {
      Logger.getLogger(entry.getKey()).setLevel(entry.getValue());
    }
  }

  private void attemptConnect() {
    // Counting happens before the transport call, so the first attempt after connect leaves
    // retryCount at 1.
    retryCount++;
    transport.connect(config.appConfig);
  }

  private void dispatchState(ConnectionState newState) {
    connectionState = newState;
    if (callback != null) {
      callback.onConnectionState(connectionState);
    }
  }

  private boolean scheduleRetry() {
    try {
      // Example with maxRetries 3: the failures after attempts 1, 2 and 3 retry after 100, 200 and
      // 300 ms, and the failure after attempt 4 stops, giving 1 + maxRetries attempts in all. With
      // maxRetries 0 nothing is retried.
      if (retryCount <= maxRetries) {
        int delay = 100 * retryCount;
        logger.finer(TextUtil.format("Retrying connection after %d millisecond delay", delay));
        // The sleep blocks the calling thread. If it is interrupted, no attempt is made and false
        // is returned, so the caller goes on to disconnect.
        Thread.sleep(delay);
        attemptConnect();
        return true;
      } else {
        logger.finer("Not retrying connection");
        if (retryCount >= maxRetries) {
          logger.finer(TextUtil.format("Still unable to connect after %d retries", maxRetries));
        }
      }
    } catch (InterruptedException e) {
      // ignore and return
    }
    return false;
  }

  private void setState(int newState) {
    ConnectionState newState1 = this.connectionState.withCode(newState);
    dispatchState(newState1);
  }

  private void setStateWithError(int newState, CaptureError newError) {
    ConnectionState newState1 = this.connectionState.withCodeAndError(newState, newError);
    dispatchState(newState1);
  }

  @Override
  public void onNotification(Event event) {
    logger.fine("onNotification() called with: notification = [" + event + "]");
    // Unknown handles resolve to CaptureDevice.NONE. Dispatch on it finds no listeners and
    // setDeviceId is ignored because NONE is disposed, but a property event for an unknown handle
    // is still forwarded with NONE as its device.
    int deviceHandle = event.handle;
    EventParser parser = event.parser;
    if (parser != null) {
      switch (parser.getId()) {
        case (1):
          /* Device connected */
          this.devices.add(new CaptureDevice(parser.component, this.transport, this));
          break;
        case (2):
          /* device disconnected */
          this.devices.remove(parser.component);
          break;
        case (5):
          /* Device property */
          CaptureDevice device = this.devices.getByHandle(deviceHandle);
          device.dispatch(parser);
          DevicePropertyEvent event1 =
              new DevicePropertyEvent(device, parser.getData());
          this.listener.onEvent(event1);
          break;
        case (6):
          /* Device Code */
          devices.getByHandle(deviceHandle).dispatch(parser);
          break;
        case (7):
          /* Handle change */
          devices.getByHandle(deviceHandle).dispatch(parser);
          break;
        case (8):
          /* Id change */
          devices.getByHandle(deviceHandle).dispatch(parser);
          break;
        case (10):
          /* Device identifier */
          devices.getByHandle(deviceHandle).setDeviceId(parser.getStringValue());
          break;
        case (9):
          /* Registration event */
          setState(4);
          break;
        default:
          break;
      }

    }
  }

  @Override
  public void onNotificationError(RpcError error) {
    logger.fine("onError() called with: rpcError = [" + error + "]");
    CaptureError captureError = new CaptureError(error);
    // Error code -47 becomes connection state 3 carrying the error, not a listener error; every
    // other code goes to the CaptureListener.
    if (captureError.getCode() == -47) {
      setStateWithError(3, captureError);
    } else {
      listener.onError(captureError);
    }
  }

  @Override
  public void onDeviceStateChanged(CaptureDevice device, DeviceStatus status) {
    // Status 4 means a handle is now known but no device id yet. That is when the device can be
    // indexed by handle and name so getByHandle finds it. Every status is still forwarded to the
    // listener.
    if (status.getCode() == 4) {
      devices.register(device);
    }
    listener.onDeviceStatus(new DeviceStatusEvent(device, status));
  }

  @Override
  public void onConnectionFailure(RpcError error) {
    logger.fine("onConnectionFailure() called");
    // Only failures with code -32500 are retried. Any other code, or a -32500 failure with retries
    // used up, is stored as lastError and leads to disconnect.
    if (error.getCode() == -32500) {
      if (scheduleRetry()) {
        return;
      }
    }
    this.lastError = new CaptureError(error);
    disconnect();
  }

  public void connect(int maxRetries, ConnectionCallback callback) {
    logger.fine("connect() called with: maxRetries = [" + maxRetries
      + "], callback = [" + callback + "]");
    this.maxRetries = maxRetries;
    this.callback = callback;
    // The connecting state is sent before retryCount is reset and the first attempt starts, so the
    // callback sees it before any transport result.
    setState(2);
    retryCount = 0;
    attemptConnect();
  }

  public void connectOnce(ConnectionCallback callback) {
    connect(0, callback);
  }

  public void disconnect() {
    logger.fine("disconnect() called");
    // When the transport is connected, state 1 is sent with lastError before the transport is
    // closed. Otherwise onDisconnected runs at once, so state 0 is still delivered and lastError
    // is cleared.
    if (transport.isConnected()) {
      setStateWithError(1, lastError);
      transport.disconnect();
    } else {
      this.onDisconnected();
    }

  }

  /**
   * Indicates whether or not the library is communicating via the Companion service, or
   * an internal, embedded instance of Capture.
   */
  public boolean isEmbedded() {
    return this.embedded;
  }

  @Nullable
  public RpcClient createTransport() {
    RpcClient implementation = null;
    // Resolve the embedded implementation reflectively
    try {
      // The reflective factory method must take (Object, RpcClient.Listener); it is invoked
      // statically with the config context and this client.
      Class[] paramTypes = {Object.class, RpcClient.Listener.class};
      Method CreateRpcClient = Class.forName(
          "com.socketmobile.capture.embeddedcapturecore.RpcClientFactory").getMethod(
              "CreateRpcClient", paramTypes);
      Object context = this.config.context;
      // If the factory class is found but no context was configured, this returns null and
      // embedded stays false; only the caught reflection exceptions trigger the HTTP fallback.
      if (context == null) {
        logger.warning(
            "Embedded Capture needs the app context. Use CaptureClient(config) constructor with context set in the config.");
      } else {
        implementation = (RpcClient) CreateRpcClient
            .invoke(null, new Object[] {context, this});
        this.embedded = true;
      }
    } catch (ClassNotFoundException | IllegalAccessException
        | InvocationTargetException | NoSuchMethodException e) {
      logger.fine("using the Companion Service");
      this.embedded = false;
      // Fall back to the external implementation
      implementation = new HttpCaptureClient.Builder().setListener(this)
          .build();
    }
    return implementation;
  }

  @Override
  public void onConnected() {
    logger.fine("onConnected() called");
    // Pushing retryCount past maxRetries means a later -32500 failure on this connection is not
    // retried.
    this.retryCount = maxRetries + 1;
    setState(3);
  }

  @Override
  public void onDisconnected() {
    logger.fine("onDisconnected() called");
    // Devices are invalidated before the disconnected state goes out. lastError is cleared after
    // being attached, so it is reported in one state change only.
    this.devices.clear();
    setStateWithError(0, this.lastError);
    this.lastError = null;
  }

  public void setListener(CaptureListener listener) {
    logger.fine("setListener() called with: listener = [" + listener + "]");
    this.listener = listener;
  }

  public interface CaptureListener {

    void onEvent(DevicePropertyEvent devicePropertyEvent);

    void onError(CaptureError captureError);

    void onDeviceStatus(DeviceStatusEvent deviceStatusEvent);
  }
}
