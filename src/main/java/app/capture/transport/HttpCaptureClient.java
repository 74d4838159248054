/*
 * Assembles an HTTP capture client by passing an ApiTransport, a message codec and an optional RPC
 * listener to the AbstractCaptureClient base. The builder fills in a JsonRpcCodec and a
 * default-endpoint transport for anything not set.
 */
package app.capture.transport;

import capture.client2.AbstractCaptureClient;
import capture.transport.RpcClient;
import jsonrpc.message.JsonRpcCodec;
import jsonrpc.message.MessageCodec;

public final class HttpCaptureClient extends AbstractCaptureClient {
  private HttpCaptureClient(ApiTransport transport, MessageCodec codec, RpcClient.Listener listener) {
    super(transport, codec, listener);
  }

  public static class Builder {
    private ApiTransport transport;
    private MessageCodec client;
    private RpcClient.Listener listener;

    public HttpCaptureClient build() {
      // Defaults are created per build() call, so two builds yield separate transports with their
      // own HTTP clients.
      if (client == null)    { client = new JsonRpcCodec(); }
      if (transport == null) { transport = new ApiTransport.Builder().build(); }
      return new HttpCaptureClient(transport, client, listener);
    }

    public Builder setListener(RpcClient.Listener listener) {
      this.listener = listener;
      return this;
    }
  }
}
