package capture.client;

/**
 * Receives every new ConnectionState that CaptureClient dispatches.
 */
public interface ConnectionCallback {

  void onConnectionState(ConnectionState connectionState);
}
