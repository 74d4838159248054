/*
 * Implements the client side of the Capture service's JSON-RPC protocol on top of an injected
 * MessageTransport and MessageCodec, and reports state changes to a Listener. connect sends
 * openclient with the appkey. On a reply carrying a result, it stores the returned handle,
 * subscribes a waitforcaptureevent request with this object as the notification listener, and then
 * calls onConnected. Notification bodies come back through onNotification and become Event objects
 * or notification errors. getProperty and openDevice send requests with increasing integer ids and
 * pass each parsed reply to the caller's ResponseCallback. disconnect sends close and then,
 * whatever the outcome, resets the handle, closes the transport and calls onDisconnected.
 */
package capture.client2;

import capture.AppKey;
import capture.CaptureResult;
import capture.Event;
import capture.EventParser;
import capture.transport.RpcClient;
import jsonrpc.message.MessageCodec;
import jsonrpc.message.RpcError;
import jsonrpc.message.RpcRequest;
import jsonrpc.message.RpcRequest.RequestBuilder;
import jsonrpc.message.RpcResponse;
import sdk.capture.json.JsonData;
import sdk.capture.util.StringFormat;

import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Low level API that maps the JSON-RPC methods supported by the Capture service. Returning data is
 * handled by callbacks while asynchronous success communicate is handled through the
 * Listener interface.
 */
public abstract class AbstractCaptureClient implements RpcClient,
        MessageTransport.NotificationListener {

  private static final Logger LOGGER = Logger.getLogger(AbstractCaptureClient.class.getName());

  /**
   * Fixed string id of the openclient request; the reply's id is compared against it. Per-call
   * requests use integer ids from nextId, so the two kinds never collide.
   */
  private static final String RSP_OPEN_ID = "transport-open";

  private final Listener listener;
  private final MessageTransport transport;
  private final MessageCodec codec;

  /**
   * Set from the openclient result and used in the waitforcaptureevent and close params;
   * onTransportClosed does not reset it.
   */
  private int transportHandle;

  /**
   * Client handle sent with opendevice. It is copied from transportHandle only after subscribing
   * and set back to 0 on close, so it alone drives isConnected.
   */
  private int handle;
  /**
   * Last id handed out by nextId; starts at 0.
   */
  private int requestId;

  protected AbstractCaptureClient(MessageTransport transport, MessageCodec codec,
                                  Listener listener) {
    this.listener = listener;
    this.transport = transport;
    this.codec = codec;
  }

  /**
   * Every connection-level failure goes through here to the listener's onConnectionFailure.
   */
  private void reportError(RpcError captureError) {
    listener.onConnectionFailure(captureError);
  }

  /**
   * Wraps the handle and the property's JSON into the params object, e.g. handle 5 gives params
   * {"handle":5,"property":{...}}, sent under the given method and integer id.
   */
  private String buildPropertyRequest(String method, int requestId, int handle,
                                      CaptureResult captureProperty) {
    JSONObject params = new JSONObject();

    try {
      params.put("handle", handle);
      params.put("property", captureProperty.toJson());
    } catch (JSONException ignored) {
    }

    RpcRequest request = new RpcRequest.RequestBuilder()
            .setId(requestId)
            .setMethod(method)
            .setParams(new JsonData(params))
            .build();

    return codec.serializeRequest(request);
  }

  @Override
  public void connect(AppKey appKey) {
    LOGGER.fine(String.format("connect() called with: appKey = [%s]", appKey));
    // An empty appkey fails on the calling thread: the banner is logged at SEVERE and
    // IllegalArgumentException is thrown before anything is sent.
    if (appKey.isEmpty()) {
      String insult = ""
              + "\uD83D\uDE2F\n"
              + "****************************************************************************\n"
              + "******************       __  ____             __    __    ******************\n"
              + "******************      / / / / /_     ____  / /_  / /    ******************\n"
              + "******************     / / / / __ \\   / __ \\/ __ \\/ /     ******************\n"
              + "******************    / /_/ / / / /  / /_/ / / / /_/      ******************\n"
              + "******************    \\____/_/ /_/   \\____/_/ /_(_)       ******************\n"
              + "****************************************************************************\n"
              + "*                                                                          *\n"
              + "* Action required!                                                         *\n"
              + "*                                                                          *\n"
              + "* The Capture client needs a valid appkey to connect to the service.       *\n"
              + "* Please visit https://www.vendor.example/appkey to generate an appkey     *\n"
              + "* for your app.                                                            *\n"
              + "*                                                                          *\n"
              + "*                              End of message                              *\n"
              + "****************************************************************************";

      LOGGER.severe(insult);
      throw new IllegalArgumentException("Missing appkey");
    }

    // The appkey object itself becomes the params, and the string id is the one the reply check
    // below compares against.
    String request = codec.serializeRequest(new RequestBuilder()
            .setMethod("openclient")
            .setId("transport-open")
            .setParams(appKey)
            .build());

    transport.send(request, new MessageTransport.TransportCallback() {
      @Override
      public void onFailure() {
        // A failed send is reported as RSPTIMEOUT through the listener, and onConnected is not
        // called.
        reportError(new RpcError(RpcError.RSPTIMEOUT));
      }

      @Override
      public void onSuccess(@Nonnull String ret) {
        try {
          RpcResponse response = codec.parseResponse(ret);
          // A reply with another id is reported as a connection error, and onConnected is not
          // called.
          if (response != null && RSP_OPEN_ID.equals(response.getId())) {
            LOGGER.fine(String.format("Received %s response", RSP_OPEN_ID.toUpperCase()));
            if (response.getResult() != null) {
              JSONObject json = response.getResult();
              // optInt yields 0 when the result holds no numeric handle.
              transportHandle = json.optInt("handle");
              // The handle is spliced into a JSON string, e.g. handle 7 gives params {"handle":7}.
              // new JSONObject(String) can throw JSONException, which is rethrown unchecked at the
              // end of this method.
              String waitForEvent = codec.serializeRequest(new RequestBuilder()
                      .setId("transport-wait")
                      .setMethod("waitforcaptureevent")
                      .setParams(new JsonData(new JSONObject("{" +
                              "\"handle\":" + transportHandle +
                              "}")))
                      .build());

              // Registers this object with the transport, so later bodies reach onNotification and
              // transport failures reach onConnectionFailure.
              transport.subscribe(waitForEvent, AbstractCaptureClient.this);
            } else {
              RpcError error = response.getError();
              LOGGER.severe(StringFormat.format(
                      "Unable to open Capture client. Caused by error %d: %s",
                      error.getCode(), error.getMessage()));

              // A rejected appkey throws from inside the transport callback, on whatever thread
              // runs onSuccess, instead of going to onConnectionFailure.
              if (error.getCode() == RpcError.OPEN_CLIENT_INVALID_APPKEY_OR_CRITERIA) {
                String insult = "" +
                        "\uD83D\uDE2F\n" +
                        "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n" +
                        ":::::::::::::::::::::::::::::::              :::::::::::::::::::::::::::::::\n" +
                        ":::::::::::::::::::::::::::::::  Attention!  :::::::::::::::::::::::::::::::\n" +
                        "::::::::::::::::::::::::::::::: ^^^^^^^^^^^^ :::::::::::::::::::::::::::::::\n" +
                        "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n";
                LOGGER.severe(insult);
                LOGGER.severe("Please make sure the following matches your appkey from the " +
                        "developer portal:");
                // Logs the appkey as JSON indented by two spaces, so it can be compared field by
                // field with the portal value.
                LOGGER.severe(StringFormat.format("%s", appKey.toJson().toString(2)));
                // An appId without a colon gets an extra hint about the expected prefix form.
                if (!appKey.getAppId().contains(":")) {
                  LOGGER.severe("Is your appId missing its platform prefix? The value should match " +
                          "the\npattern \"<platform>:<applicationId>\"");
                }
                throw new IllegalArgumentException(error.getMessage());
              }

              // Any other error code goes to onConnectionFailure carrying the service's own error
              // object.
              reportError(error);
              return;
            }
          } else {
            reportError(new RpcError(RpcError.RSPTIMEOUT));
            return;
          }

          // Reached only for the open reply with a result.
          handle = transportHandle;
          listener.onConnected();
        } catch (JSONException e) {
          // sneakyThrow lets the checked JSONException leave the callback without being wrapped.
          throw sneakyThrow(e);
        }
      }
    });
  }

  /**
   * Both outcomes of the close send end in onTransportClosed, and when not connected it is called
   * directly, so onDisconnected fires on every disconnect call, even one made before connect.
   */
  @Override
  public void disconnect() {
    try {
      LOGGER.fine("disconnect() called");

      if (isConnected()) {

        // close is addressed with transportHandle, e.g. params {"handle":7}, using the same
        // string-built JSON as the wait request.
        String request = codec.serializeRequest(new RequestBuilder()
                .setMethod("close")
                .setId("transport-close")
                .setParams(new JsonData(new JSONObject("{" +
                        "\"handle\":" + transportHandle +
                        "}")))
                .build());

        transport.send(request, new MessageTransport.TransportCallback() {
          @Override
          public void onFailure() {
            onTransportClosed();
          }

          @Override
          public void onSuccess(@Nonnull String ret) {
            onTransportClosed();
          }
        });
      } else {
        onTransportClosed();
      }
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public boolean isConnected() {
    return handle != 0;
  }

  /**
   * Resets the client handle, closes the related transport and notifies the listener.
   */
  private void onTransportClosed() {
    LOGGER.fine("onTransportClosed() called");
    // Resetting handle first makes isConnected false before the listener learns of the disconnect.
    handle = 0;
    transport.close();
    this.listener.onDisconnected();
  }

  @Override
  public void onConnectionFailure() {
    // A transport-level connection failure is reported the same way as a failed openclient send,
    // as RSPTIMEOUT.
    LOGGER.fine("transportConnectionFailure() called");
    reportError(new RpcError(RpcError.RSPTIMEOUT));
  }

  @Override
  public void onNotification(String body) {
    try {
      LOGGER.finest(String.format(
              "transportReceivedNotification() called with: notificationBody = [%s]", body));

      RpcResponse response = codec.parseResponse(body);
      if (response == null) {
        return;
      }
      RpcError error = response.getError();
      JSONObject result = response.getResult();
      if (error != null) {
        // EVENT_WAITTIMEOUT only means a wait ended without an event, so it is dropped without
        // telling the listener; every other error code goes to onNotificationError.
        if (error.getCode() == RpcError.EVENT_WAITTIMEOUT) {
          return;
        } else {
          LOGGER.severe("\u2757\ufe0f ERR: " + error);
          this.listener.onNotificationError(error);
        }
      } else if (result != null) {
        LOGGER.fine("Notification received from transport");
        Event event = Event.create(
                result.getInt("handle"),
                EventParser.parse(result.getJSONObject("event")));
        this.listener.onNotification(event);
      }
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public void getProperty(
          int deviceHandle, CaptureResult captureProperty, RpcRequest.ResponseCallback callback) {
    LOGGER.fine(String.format(
            "getProperty() called with: handle = [%s], property = [%s], callback = [%s]",
            deviceHandle, captureProperty, callback));
    // The device handle, not the client handle, goes in the params, and each call takes a fresh id
    // from nextId.
    String request =
            buildPropertyRequest("getproperty", nextId(), deviceHandle, captureProperty);
    transport.send(request, createCallback(callback));
  }

  /**
   * A send failure becomes a locally built response that carries only an RSPTIMEOUT error and no
   * id. A success is parsed by the codec and passed on unchanged, so the caller always receives an
   * RpcResponse.
   */
  private MessageTransport.TransportCallback createCallback(
          final RpcRequest.ResponseCallback callback) {
    return new MessageTransport.TransportCallback() {
      @Override
      public void onFailure() {
        RpcError error = new RpcError(RpcError.RSPTIMEOUT);
        callback.onResponse(new RpcResponse.ResponseBuilder().setError(error).build());
      }

      @Override
      public void onSuccess(String body) {
        RpcResponse response = codec.parseResponse(body);
        // toJson is evaluated even when FINER logging is off.
        LOGGER.finer(response.toJson());
        callback.onResponse(response);
      }
    };
  }

  @Override
  public void openDevice(String deviceId, RpcRequest.ResponseCallback callback) {
    LOGGER.fine(String.format("openDevice() called with: guid = [%s], callback = [%s]",
            deviceId, callback));
    int requestId = nextId();
    JSONObject params = new JSONObject();

    try {
      // opendevice is addressed with the client handle, which is 0 while not connected, plus the
      // device id under "guid".
      params.put("handle", handle);
      params.put("guid", deviceId);
    } catch (JSONException ignored) {
    }

    String request = codec.serializeRequest(new RequestBuilder()
            .setId(requestId)
            .setMethod("opendevice")
            .setParams(new JsonData(params))
            .build());

    transport.send(request, createCallback(callback));
  }

  /**
   * Pre-increments, so the first id is 1, then 2, and so on; past Integer.MAX_VALUE it wraps to
   * negative values.
   */
  private int nextId() {
    requestId++;
    return requestId;
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call sites and the cast is erased at run time, so
    // the checked exception is thrown without a throws clause. The RuntimeException return type
    // only lets callers write "throw sneakyThrow(e)" so the compiler sees that path end.
    throw (T) thrown;
  }
}
