/*
 * Holds a connection code and an optional error as an immutable value; each with-method returns a
 * new instance. Code 0 means disconnected.
 */
package capture.client;

import capture.CaptureError;

import javax.annotation.Nullable;

public final class ConnectionState {

  private final int code;
  private final CaptureError error;

  public ConnectionState() {
    this(0, null);
  }

  public ConnectionState withError(CaptureError error) {
    return withCodeAndError(this.code, error);
  }

  public CaptureError getError() {
    return error;
  }

  public boolean isDisconnected() {
    return this.code == 0;
  }

  public ConnectionState withCode(int newState) {
    // Changing the code this way always drops any error; withError keeps the code and replaces the
    // error.
    return withCodeAndError(newState, null);
  }

  public ConnectionState withCodeAndError(int newState, @Nullable CaptureError newError) {
    return new ConnectionState(newState, newError);
  }

  private ConnectionState(int code, @Nullable CaptureError error) {
    this.code = code;
    this.error = error;
  }
}
