/*
 * Stand-in for the barcode scanner's Companion service, the separate app that talks to the
 * Bluetooth scanners and serves JSON-RPC 2.0 at http://localhost:18481/capture/v1/api to the
 * capture SDK client bundled in the app (capture.*, app.capture.transport.ApiTransport). It knows
 * one scanner, which arrives for every client that opens, and hands out the scans a run gives it
 * through scan(...). Methods: openclient, waitforcaptureevent (long poll), opendevice,
 * getproperty (friendly name, battery) and close. No scanner or radio is involved.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ScannerCompanionStandIn extends HttpStandIn {
    public static final int PORT = 18481;
    /** The only app id whose keys are accepted: the app's package with its platform. */
    public static final String APP_ID = "android:net.tapgroom";

    // event ids and property ids as the client reads them
    static final int EVENT_DEVICE_ARRIVAL = 1;
    static final int EVENT_DECODED_DATA = 5;
    static final int EVENT_LISTENER_STARTED = 9;
    static final int EVENT_DEVICE_ID = 10;
    static final int PROPERTY_BATTERY = 0x1010B;
    static final int PROPERTY_FRIENDLY_NAME = 0x50100;
    static final int SYMBOLOGY_CODE_128 = 15;

    static final int ERROR_WAIT_TIMEOUT = 1;
    static final int ERROR_INVALID_APPKEY = -93;
    static final int ERROR_INVALID_PARAMS = -32602;
    static final int ERROR_NO_METHOD = -32601;

    /** What the scanner reports; a run may change them. */
    public volatile String friendlyName = "Scanner";
    public volatile int batteryPercent = 80;

    private final String deviceGuid = UUID.randomUUID().toString();
    private final long waitMillis;
    private int nextHandle = 1;
    /** event queue of each open client, by client handle */
    private final Map<Integer, BlockingQueue<JSONObject>> clients = new HashMap<>();
    /** client handle of each opened device, by device handle */
    private final Map<Integer, Integer> devices = new HashMap<>();

    public ScannerCompanionStandIn() throws IOException {
        this(PORT, 3000);
    }

    /** waitMillis: how long a waitforcaptureevent waits for an event before "Wait timeout". */
    public ScannerCompanionStandIn(int port, long waitMillis) throws IOException {
        super(port);
        this.waitMillis = waitMillis;
    }

    /** A Code 128 scan of text; see scan(int, String). */
    public int scan(String text) throws Exception {
        return scan(SYMBOLOGY_CODE_128, text);
    }

    /**
     * The scanner reads text in the given symbology: every client that opened it gets the decoded
     * data. Returns how many clients it went to (0 when none has the scanner open).
     */
    public synchronized int scan(int symbology, String text) throws Exception {
        JSONArray data = new JSONArray();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            data.put(b & 0xFF);
        }
        for (Map.Entry<Integer, Integer> device : devices.entrySet()) {
            queue(device.getValue(), device.getKey(), EVENT_DECODED_DATA,
                    new JSONObject().put("id", symbology).put("data", data));
        }
        return devices.size();
    }

    @Override
    protected void handle(HttpExchange exchange, String path, byte[] body) throws Exception {
        if (!path.equals("/capture/v1/api")) {
            reply(exchange, 404, "text/plain", "not found");
            return;
        }
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        JSONObject params = request.optJSONObject("params");
        JSONObject response = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
        try {
            response.put("result", call(request.optString("method"), params == null ? new JSONObject() : params));
        } catch (Fault f) {
            response.put("error", new JSONObject().put("code", f.code).put("message", f.getMessage()));
        }
        reply(exchange, 200, "application/json", response.toString());
    }

    private JSONObject call(String method, JSONObject params) throws Exception {
        switch (method) {
            case "openclient":
                return openClient(params);
            case "waitforcaptureevent":
                return waitForEvent(params.optInt("handle"));
            case "opendevice":
                return openDevice(params.optInt("handle"), params.optString("guid"));
            case "getproperty":
                return getProperty(params.optInt("handle"), params.optJSONObject("property"));
            case "close":
                return close(params.optInt("handle"));
            default:
                throw new Fault(ERROR_NO_METHOD, "Method not found");
        }
    }

    private synchronized JSONObject openClient(JSONObject key) throws Exception {
        if (key.optString("appKey").isEmpty() || !APP_ID.equals(key.optString("appId"))) {
            throw new Fault(ERROR_INVALID_APPKEY, "Invalid appkey or criteria");
        }
        int handle = nextHandle++;
        clients.put(handle, new LinkedBlockingQueue<>());
        queue(handle, handle, EVENT_LISTENER_STARTED, 0);
        queue(handle, handle, EVENT_DEVICE_ARRIVAL, new JSONObject()
                .put("type", 1).put("guid", deviceGuid).put("name", friendlyName));
        return new JSONObject().put("handle", handle);
    }

    private JSONObject waitForEvent(int handle) throws Exception {
        BlockingQueue<JSONObject> events;
        synchronized (this) {
            events = clients.get(handle);
        }
        if (events == null) {
            throw new Fault(ERROR_INVALID_PARAMS, "Unknown client handle " + handle);
        }
        // waits outside the lock, so scans and other requests go on meanwhile
        JSONObject event = events.poll(waitMillis, TimeUnit.MILLISECONDS);
        if (event == null) {
            throw new Fault(ERROR_WAIT_TIMEOUT, "Wait timeout");
        }
        return event;
    }

    private synchronized JSONObject openDevice(int clientHandle, String guid) throws Exception {
        if (!clients.containsKey(clientHandle) || !deviceGuid.equals(guid)) {
            throw new Fault(ERROR_INVALID_PARAMS, "No device " + guid + " for client " + clientHandle);
        }
        int handle = nextHandle++;
        devices.put(handle, clientHandle);
        queue(clientHandle, handle, EVENT_DEVICE_ID, deviceGuid);
        return new JSONObject().put("handle", handle);
    }

    private synchronized JSONObject getProperty(int deviceHandle, JSONObject property) throws Exception {
        if (!devices.containsKey(deviceHandle) || property == null) {
            throw new Fault(ERROR_INVALID_PARAMS, "No device handle " + deviceHandle);
        }
        int id = property.optInt("id");
        JSONObject value = new JSONObject().put("id", id);
        if (id == PROPERTY_FRIENDLY_NAME) {
            value.put("value", friendlyName);
        } else if (id == PROPERTY_BATTERY) {
            // maximum in bits 24-31, minimum in 16-23, current level in 8-15
            value.put("value", (100 << 24) | (Math.max(0, Math.min(100, batteryPercent)) << 8));
        } else {
            throw new Fault(ERROR_INVALID_PARAMS, "Property " + id + " not supported");
        }
        return new JSONObject().put("property", value);
    }

    private synchronized JSONObject close(int handle) throws Exception {
        if (clients.remove(handle) == null) {
            throw new Fault(ERROR_INVALID_PARAMS, "Unknown client handle " + handle);
        }
        devices.values().removeIf(client -> client == handle);
        return new JSONObject();
    }

    private void queue(int client, int handle, int eventId, Object value) throws Exception {
        BlockingQueue<JSONObject> events = clients.get(client);
        if (events != null) {
            events.add(new JSONObject().put("handle", handle)
                    .put("event", new JSONObject().put("id", eventId).put("value", value)));
        }
    }

    private static final class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
