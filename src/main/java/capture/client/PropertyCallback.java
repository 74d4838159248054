/*
 * Adapts an RPC response for a property request into exactly one RequestCallback.onResult call.
 * The call has either a CaptureResult built from the result's "property" object or a CaptureError,
 * with the other argument null.
 */
package capture.client;

import capture.CaptureError;
import capture.CaptureResult;
import jsonrpc.callback.RequestCallback;
import jsonrpc.message.RpcRequest;
import jsonrpc.message.RpcResponse;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import util.ExceptionUtil;

/**
 * Handles Property Gets/Sets
 */
class PropertyCallback implements RpcRequest.ResponseCallback {

  private static final Logger logger = Logger.getLogger(PropertyCallback.class.getName());
  private final RequestCallback callback;

  PropertyCallback(RequestCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onResponse(RpcResponse value) {

    if (value.getError() == null) {
      JSONObject result = value.getResult();
      try {
        JSONObject property = result.getJSONObject("property");
        this.callback.onResult(null, CaptureResult.fromJson(property));
      } catch (JSONException e) {
        logger.severe(ExceptionUtil.getStackTrace(e));
        // A missing or malformed "property" object is logged and reported as CaptureError code 123
        // with the parser's message.
        this.callback.onResult(new CaptureError(123, e.getMessage()), null);
      }

    } else {
      // RPC-level errors are wrapped unchanged in a CaptureError and no result is parsed.
      this.callback.onResult(new CaptureError(value.getError()), null);
    }
  }
}
