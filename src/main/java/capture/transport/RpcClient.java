package capture.transport;

import capture.AppKey;
import capture.CaptureResult;
import capture.Event;
import jsonrpc.message.RpcError;
import jsonrpc.message.RpcRequest;

import java.util.EventListener;

/**
 * Low level API that maps the JSON-RPC methods supported by the Capture service. Returning data is
 * handled by callbacks while asynchronous success communicate is handled through the
 * Listener interface.
 */
public interface RpcClient {
  /**
   * Receives connection state and service notifications; results of single requests go to the
   * ResponseCallback passed with each call instead. In AbstractCaptureClient, onConnectionFailure
   * gets RSPTIMEOUT both for a failed openclient send and for transport connection failures, while a
   * rejected appkey throws rather than calling it.
   */
  interface Listener extends EventListener {
    /**
     * Callback fired when connecting to the Capture service fails or the message transport
     * reports a connection failure.
     *
     * @param error the error to report
     */
    void onConnectionFailure(RpcError error);

    /**
     * Callback to be fired when a connection to the Capture service has been established.
     */
    void onConnected();

    /**
     * Callback to be fired when the underlying connection has been disconnected or when disconnect
     * is called from code.
     */
    void onDisconnected();

    /**
     * Callback fired when the service sends a notification.
     *
     * @param event the received event
     */
    void onNotification(Event event);

    /**
     * Callback to report errors from waitforcaptureevent.
     *
     * @param error capture error
     */
    void onNotificationError(RpcError error);
  }

  /**
   * Connect to the Capture service.
   *
   * <p>This method doesn't return a value. To know whether the method succeeded, must wait for
   * {@link Listener#onConnected()}.
   *
   * @param appKey the appKey
   */
  void connect(AppKey appKey);

  /**
   * Disconnect from the Capture service.
   */
  void disconnect();

  /**
   * Get a property of a device.
   *
   * @param deviceHandle    the handle of the device
   * @param captureProperty the property to get
   * @param callback        the callback
   */
  void getProperty(int deviceHandle, CaptureResult captureProperty, RpcRequest.ResponseCallback callback);

  /**
   * Indicate if the client is connected to the capture plateform
   *
   * @return true if the client is connected
   * false otherwise
   */
  boolean isConnected();

  /**
   * Open the device from deviceId information
   *
   * @param deviceId the device Id to open
   * @param callback the callback
   */
  void openDevice(String deviceId, RpcRequest.ResponseCallback callback);
}
