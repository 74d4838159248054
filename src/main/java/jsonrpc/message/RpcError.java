/*
 * Represents a JSON-RPC error with an integer code, a message and an optional data object, and
 * converts it to and from JSON. Codes given without a message take one from a fixed table.
 * Equality and hashing depend on the code alone.
 */
package jsonrpc.message;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.capture.convert.JsonConvertible;
import sdk.capture.json.JsonData;
import sdk.capture.util.MapLookup;

/** Json-rpc v2.0 error object. */
public final class RpcError implements JsonConvertible {
    /**
     * Returned by the service when openclient rejects the appkey; AbstractCaptureClient throws
     * IllegalArgumentException on it. It has no entry in the default message table.
     */
    public static final int OPEN_CLIENT_INVALID_APPKEY_OR_CRITERIA = -93;

    /**
     * Also built locally when the transport fails to send or loses its connection, or the open
     * request gets a reply with another id, with default message "Connection error".
     */
    public static final int RSPTIMEOUT = -32500;

    /**
     * Code 1 in a notification means a wait ended without an event; AbstractCaptureClient discards
     * it.
     */
    public static final int EVENT_WAITTIMEOUT = 0x01;

    /**
     * Built once at class initialization and wrapped as unmodifiable. The codes it uses are
     * compile-time constants, so declaring them above it in any order works.
     */
    private static final Map<Integer, String> ERROR_MESSAGES = getErrorMessages();

    private static Map<Integer, String> getErrorMessages() {
        Map<Integer, String> errors = new HashMap<>();
        errors.put(EVENT_WAITTIMEOUT, "Wait timeout");
        errors.put(-32700, "Parse error");
        errors.put(-32600, "Invalid request");
        errors.put(-32601, "Method not found");
        errors.put(-32602, "Invalid method parameter(s)");
        errors.put(-32603, "Internal error");
        errors.put(RSPTIMEOUT, "Connection error");

        return Collections.unmodifiableMap(errors);
    }



    private final int code;
    private final String message;
    private final JSONObject data;

    /**
     * Takes the message from the table, e.g. -32601 gives "Method not found", while an unlisted
     * code such as OPEN_CLIENT_INVALID_APPKEY_OR_CRITERIA gets the empty-string fallback.
     */
    public RpcError(int code) {
        this(code, getDefaultMessage(code));
    }

    public RpcError(int code, String message) {
        this(code, message, null);
    }

    public RpcError(int code, String message, @Nullable JsonConvertible data) {
        this.code = code;
        this.message = message;
        // data is converted to JSON here, once, and only that JSONObject is kept.
        this.data = data != null ? data.toJson() : null;
    }

    /**
     * code is required, and getInt throws JSONException when it is absent or not numeric. A
     * missing message gets placeholder text, and data is optional.
     */
    public static RpcError fromJson(JSONObject json) throws JSONException {
        int code = json.getInt("code");
        String message = json.optString("message", "Unknown - no message provided");
        JSONObject data = json.optJSONObject("data");

        return new RpcError(code, message, new JsonData(data));
    }

    private static String getDefaultMessage(int code) {
        return MapLookup.getOrDefault(ERROR_MESSAGES, code, "");
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = null;

        try {
            // org.json drops a key whose value is null, so data is left out when absent; on
            // JSONException the method returns null.
            json = new JSONObject()
                    .put("code", code)
                    .put("message", message)
                    .put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only code is compared, so errors with different messages or data are equal, and hashCode
     * matches this by returning the code.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RpcError rpcError = (RpcError) o;

        if (code != rpcError.code) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return code;
    }
}
