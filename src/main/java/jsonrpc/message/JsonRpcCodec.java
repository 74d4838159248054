package jsonrpc.message;

/**
 * Handles Json-RPC requests and responses.
 *
 * <p>The purpose of the MessageCodec is to translate messages between the expected format and java
 * objects. The JsonRpcCodec parses Json-RPC messages into RpcResponse objects and serializes
 * RpcRequest objects.
 */
public final class JsonRpcCodec implements MessageCodec {
    @Override
    public RpcResponse parseResponse(String body) {
        // Parse and protocol failures surface as RpcException thrown from RpcResponse.parse, not
        // as a null return.
        return RpcResponse.parse(body);
    }

    @Override
    public String serializeRequest(RpcRequest request) {
        return request.toJson();
    }
}
