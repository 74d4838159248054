package jsonrpc.message;

import javax.annotation.Nullable;

/**
 * Unchecked exception used to signal JSON-RPC errors.
 */
public final class RpcException extends RuntimeException {
  /**
   * JSON-RPC error code carried to callers; the factories below set -32600 or -32700.
   */
  public final int code;

  /**
   * cause may be null when there is no underlying exception.
   */
  public RpcException(int code, String message, @Nullable Throwable cause) {
    super(message, cause);

    this.code = code;
  }

  /**
   * Generate an exception signalling an invalid request error (-32600).
   *
   * @param cause The cause
   * @return the exception
   */
  public static RpcException invalidRequest(Throwable cause) {
    return new RpcException(-32600, "Invalid request", cause);
  }

  /**
   * Generate an exception signalling a parse error (-32700).
   *
   * @param cause The cause
   * @return the exception
   */
  public static RpcException parseError(Throwable cause) {
    return new RpcException(-32700, "Parse error", cause);
  }
}
