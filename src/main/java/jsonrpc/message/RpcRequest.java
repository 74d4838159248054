/*
 * Models a JSON-RPC 2.0 request with an id, a method and params held either as an array or as an
 * object. Requests are assembled through RequestBuilder and serialized by toJson. The constructor
 * keeps at most one params form, preferring the array, and getParamsKind reports which form toJson
 * writes.
 */
package jsonrpc.message;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.capture.convert.JsonArrayConvertible;
import sdk.capture.convert.JsonConvertible;

/**
 * Instances come only from RequestBuilder, since the constructor is private.
 */
public final class RpcRequest {

    /** Callback interface for responses to requests. */
    public interface ResponseCallback {
        /**
         * Callback fired with the response to a request.
         *
         * @param captureResponse the received response
         */
        void onResponse(RpcResponse captureResponse);
    }

    /** Parameters kind of a request holding an array of parameters. */
    private static final int ARRAY_PRM = 1;
    /** Parameters kind of a request holding an object of parameters. */
    private static final int OBJECT_PRM = 2;

    /**
     * At most one of the two params fields is non-null; the constructor enforces this.
     */
    private final JSONArray arrayParams;
    private final JSONObject objectParams;
    /**
     * Holds an Integer or a String, depending on which setId overload was used, so id 1 and id "1"
     * make requests that equals treats as different.
     */
    private final Object id;
    private final String jsonrpc;
    private final String method;

    public JSONArray getArrayParams() {
        return arrayParams;
    }

    public JSONObject getObjectParams() {
        return objectParams;
    }

    /**
     * When neither params form was given, the kind is OBJECT_PRM with a null value, and org.json
     * then omits "params", just as it omits "id" when none was set. For example, id 3, method
     * "opendevice" and params {"handle":7} serialize with keys id, jsonrpc "2.0", method and
     * params. Returns null on JSONException.
     */
    public String toJson() {
        String json = null;
        Object params =
                getParamsKind() == ARRAY_PRM ? getArrayParams() : getObjectParams();

        try {
            json = new JSONObject()
                    .put("id", id)
                    .put("jsonrpc", jsonrpc)
                    .put("method", method)
                    .put("params", params)
            .toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public int getParamsKind() {
        // A null array means the object form, so a request with no params at all also reports
        // OBJECT_PRM.
        return arrayParams != null ? ARRAY_PRM : OBJECT_PRM;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RpcRequest that = (RpcRequest) o;

        // id, version and method must all be set here, and params are compared with their own
        // equals methods.
        if (!id.equals(that.id)) {
            return false;
        }
        if (!jsonrpc.equals(that.jsonrpc)) {
            return false;
        }
        if (!method.equals(that.method)) {
            return false;
        }
        if (arrayParams != null ? !arrayParams.equals(that.arrayParams) :
                that.arrayParams != null) {
            return false;
        }
        return objectParams != null ? objectParams.equals(that.objectParams) :
                that.objectParams == null;

    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals with the usual multiply-by-31 scheme, so equal requests
        // hash alike.
        int result = id.hashCode();
        result = 31 * result + jsonrpc.hashCode();
        result = 31 * result + method.hashCode();
        result = 31 * result + (arrayParams != null ? arrayParams.hashCode() : 0);
        result = 31 * result + (objectParams != null ? objectParams.hashCode() : 0);
        return result;
    }

    public static class RequestBuilder {
        /**
         * Every built request carries version "2.0", since no setter changes it.
         */
        private String jsonrpc = "2.0";
        private Object id;
        private String method;
        /**
         * The shown setters never set the array form; setParams only clears it.
         */
        private JsonArrayConvertible params;
        private JsonConvertible paramsObject;

        /**
         * Params are converted to JSON at build time, and the constructor keeps the array form if
         * both are present.
         */
        public RpcRequest build() {
            JSONArray paramsArray = params == null ? null : params.toJsonArray();
            JSONObject paramsObject = this.paramsObject == null ? null : this.paramsObject.toJson();

            return new RpcRequest(jsonrpc, id, method, paramsArray, paramsObject);
        }

        public RequestBuilder setId(int id) {
            this.id = id;
            return this;
        }

        public RequestBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public RequestBuilder setMethod(String method) {
            this.method = method;
            return this;
        }

        /**
         * Sets the object form and clears the array form, so the last setParams call decides the
         * params.
         */
        public RequestBuilder setParams(JsonConvertible params) {
            this.params = null;
            this.paramsObject = params;
            return this;
        }
    }

    private RpcRequest(String jsonrpc,
                        Object id,
                        String method,
                        @Nullable JSONArray arrayParams,
                        @Nullable JSONObject objectParams) {

        this.id = id;
        this.jsonrpc = jsonrpc;
        this.method = method;

        // If both forms arrive, the array is kept and the object dropped.
        if (arrayParams != null) {
            this.arrayParams = arrayParams;
            this.objectParams = null;
        } else {
            this.arrayParams = null;
            this.objectParams = objectParams;
        }
    }
}
