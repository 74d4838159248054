package jsonrpc.message;

/**
 * Handle parsing of JSON-RPC messages and return {@link RpcRequest} and {@link RpcResponse}.
 *
 * <p>The messageCodec is used by the CaptureClient to parse responses from the transport and
 * serialize requests to the transport.
 */
public interface MessageCodec {
  /**
   * Parse a response body into an RpcResponse; JsonRpcCodec throws RpcException on malformed input
   * instead of returning null.
   */
  RpcResponse parseResponse(String body);

  /**
   * Serialize a Json-RPC request.
   *
   * @param request The request to be serialized
   * @return a string representation of the request
   */
  String serializeRequest(RpcRequest request);
}
