package capture;

import jsonrpc.message.RpcError;

/**
 * Stand-in for the barcode capture SDK's error type (also named sdk.capture.core.CaptureError):
 * a code and a message, taken from a JSON-RPC error or given directly.
 */
public final class CaptureError {
  private final int code;
  private final String message;

  public CaptureError(RpcError error) {
    this(error.getCode(), error.getMessage());
  }

  public CaptureError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  @Override public String toString() {
    return "CaptureError{code=" + code + ", message=" + message + "}";
  }
}
