/*
 * Immutable event that pairs a CaptureClient with a ConnectionState; CaptureManager posts it as a
 * sticky bus event, so late subscribers receive the latest state.
 */
package capture.lifecycle.event;

import capture.client.CaptureClient;
import capture.client.ConnectionState;

/**
 * Event informing subscribers of a change in the client's connection state.
 */
public final class ConnectionStateEvent {

  private final CaptureClient client;
  private final ConnectionState state;

  public ConnectionStateEvent(CaptureClient client, ConnectionState state) {
    this.client = client;
    this.state = state;
  }

  public ConnectionState getState() {
    return state;
  }

  @Override
  public String toString() {
    // The text includes both the client's and the state's own toString output.
    return "ConnectionStateEvent{" +
           "client=" + client +
           ", state=" + state +
           '}';
  }
}
