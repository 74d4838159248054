/*
 * Models a JSON-RPC 2.0 response holding a version, an id and either an error or a result object.
 * parse turns a raw body into a response: malformed JSON becomes a parse-error RpcException, and
 * missing required fields become an invalid-request one. ResponseBuilder assembles responses
 * locally, as AbstractCaptureClient does for failed sends. toJson writes a response back out, and
 * equality compares the error by code only.
 */
package jsonrpc.message;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.capture.convert.JsonConvertible;
import sdk.capture.json.JsonData;

/** Json-rpc v2.0 response. */

public final class RpcResponse {
    private final String jsonrpc;
    /**
     * Raw id from the body, e.g. an Integer or a String; null when the body had no id.
     */
    private final Object id;

    /**
     * At most one of error and result is set when built through ResponseBuilder.
     */
    private final RpcError error;
    private final JSONObject result;

    private RpcResponse(String jsonrpc, Object id, @Nullable RpcError error, @Nullable JSONObject result) {
        this.jsonrpc = jsonrpc;
        this.id = id;

        this.error = error;
        this.result = result;
    }

    /**
     * Fails in two stages. A body that is not a JSON object throws RpcException with code -32700.
     * A missing or non-string "jsonrpc", or an error object without a numeric code, throws one
     * with -32600.
     */
    public static RpcResponse parse(String body) {
        JSONObject json;

        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            throw RpcException.parseError(e);
        }

        ResponseBuilder builder = new ResponseBuilder();

        try {
            String version = json.getString("jsonrpc");
            Object id = json.opt("id");
            JSONObject error = json.optJSONObject("error");
            JSONObject data = json.optJSONObject("result");

            builder.setJsonrpc(version);
            builder.setId(id);

            // An error object takes precedence: the result is read only when no error is present,
            // and it is wrapped in JsonData even if the body had no result.
            if (error != null) {
                RpcError rpcError = RpcError.fromJson(error);
                builder.setError(rpcError);
            } else {
                JsonData result = new JsonData(data);
                builder.setResult(result);
            }

        } catch (JSONException e) {
            throw RpcException.invalidRequest(e);
        }

        return builder.build();
    }

    public static class ResponseBuilder {
        /**
         * Defaults to "2.0", so locally built responses need not set it.
         */
        private String jsonrpc = "2.0";

        private Object id;
        private RpcError error;

        private JsonConvertible result;

        public RpcResponse build() {
            // The result is converted to JSON at build time.
            JSONObject result = this.result != null ? this.result.toJson() : null;
            return new RpcResponse(jsonrpc, id, error, result);
        }

        /**
         * setError and setResult each clear the other, so the later of the two calls decides what
         * the response carries.
         */
        public ResponseBuilder setError(RpcError error) {
            this.error = error;
            result = null;
            return this;
        }

        public ResponseBuilder setId(Object id) {
            this.id = id;
            return this;
        }

        public ResponseBuilder setResult(JsonConvertible result) {
            this.result = result;
            error = null;
            return this;
        }

        public ResponseBuilder setJsonrpc(String jsonrpc) {
            this.jsonrpc = jsonrpc;
            return this;
        }
    }

    public RpcError getError() {
        return error;
    }

    public Object getId() {
        return id;
    }

    public JSONObject getResult() {
        return result;
    }

    /**
     * org.json's put leaves out a null result, and error is added only when present, so a built
     * response shows at most one of them. Returns null on JSONException.
     */
    public String toJson() {
        String json = null;

        try {
            JSONObject jsonObject = new JSONObject()
                    .put("jsonrpc", jsonrpc)
                    .put("id", id)
                    .put("result", result);

            if (error != null) {
                jsonObject.put("error", error.toJson());
            }

            json = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RpcResponse captureResponse = (RpcResponse) o;

        if (!jsonrpc.equals(captureResponse.jsonrpc)) {
            return false;
        }
        // Errors compare by code alone through RpcError.equals, so responses that differ only in
        // the error message count as equal.
        if (error != null ? !error.equals(captureResponse.error) : captureResponse.error != null) {
            return false;
        }
        if (id != null ? !id.equals(captureResponse.id) : captureResponse.id != null) {
            return false;
        }
        return result != null ? result.equals(captureResponse.result) : captureResponse.result == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, and the error hashes by its code, which keeps
        // the two consistent.
        int result1 = jsonrpc.hashCode();
        result1 = 31 * result1 + (error != null ? error.hashCode() : 0);
        result1 = 31 * result1 + (id != null ? id.hashCode() : 0);
        result1 = 31 * result1 + (result != null ? result.hashCode() : 0);
        return result1;
    }
}
