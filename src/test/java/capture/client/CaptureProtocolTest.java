/*
 * Tests the capture client's JSON-RPC exchange. The anonymous MessageTransport records each
 * request as parsed JSON and queues its callback in pending. reply answers the oldest pending
 * callback, so replies must be scripted in the order the requests were sent. subscribe keeps the
 * listener through which tests push events as the answer to the wait request, and the listener
 * from setUp appends every outcome to received in arrival order. The last test instead talks over
 * HTTP to ScannerCompanionStandIn and collects results on a blocking queue.
 */
package capture.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.barcode.BarcodeData;
import app.barcode.ComponentInfo;
import capture.AppKey;
import capture.CaptureError;
import capture.CaptureResult;
import capture.Event;
import capture.client2.AbstractCaptureClient;
import capture.client2.MessageTransport;
import capture.transport.RpcClient;
import jsonrpc.callback.RequestCallback;
import jsonrpc.message.JsonRpcCodec;
import jsonrpc.message.RpcError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import standin.ScannerCompanionStandIn;

/**
 * The bundled capture client against a scripted Companion service: each request it sends is
 * answered with the JSON-RPC text the service would send back.
 */
public class CaptureProtocolTest {

  /**
   * Requests are kept in send order, the subscribe request included, so after connect index 0
   * holds openclient and index 1 holds waitforcaptureevent.
   */
  private final List<JSONObject> requests = new ArrayList<>();
  /**
   * Callbacks still waiting for an answer, oldest first; reply takes them from the front.
   */
  private final List<MessageTransport.TransportCallback> pending = new ArrayList<>();
  private final List<Object> received = new ArrayList<>();
  /**
   * Set by subscribe and cleared by close; it stays null when no wait request is open.
   */
  private MessageTransport.NotificationListener subscriber;
  private Client client;

  /** The service side: keeps what the client sends, answers when the test says. */
  private final MessageTransport transport = new MessageTransport() {
    @Override public void send(String request, TransportCallback callback) {
      requests.add(parse(request));
      pending.add(callback);
    }

    @Override public void subscribe(String waitRequest, NotificationListener listener) {
      requests.add(parse(waitRequest));
      subscriber = listener;
    }

    @Override public void close() {
      subscriber = null;
    }
  };

  /**
   * AbstractCaptureClient is extended here to bind the scripted transport to a JsonRpcCodec and
   * the recording listener.
   */
  private static final class Client extends AbstractCaptureClient {
    Client(MessageTransport transport, RpcClient.Listener listener) {
      super(transport, new JsonRpcCodec(), listener);
    }
  }

  @Before
  public void setUp() {
    client = new Client(transport, new RpcClient.Listener() {
      @Override public void onConnectionFailure(RpcError error) { received.add(error); }
      @Override public void onConnected() { received.add("connected"); }
      @Override public void onDisconnected() { received.add("disconnected"); }
      @Override public void onNotification(Event event) { received.add(event); }
      @Override public void onNotificationError(RpcError error) { received.add(error); }
    });
  }

  /**
   * Malformed JSON from the client fails the test with an AssertionError rather than a checked
   * exception.
   */
  private static JSONObject parse(String json) {
    try {
      return new JSONObject(json);
    } catch (JSONException e) {
      throw new AssertionError(e);
    }
  }

  private void reply(String body) {
    // remove(0) throws when nothing is waiting, which fails the test if the client sent fewer
    // requests than the script expects.
    pending.remove(0).onSuccess(body);
  }

  private void connect() {
    client.connect(new AppKey("key", "android:net.tapgroom", "dev"));
    // The id "transport-open" marks this as the answer to the open request, and handle 7 becomes
    // the handle the following wait request carries.
    reply("{\"jsonrpc\":\"2.0\",\"id\":\"transport-open\",\"result\":{\"handle\":7}}");
  }

  @Test
  public void scanEventReachesTheListener() throws Exception {
    connect();
    JSONObject open = requests.get(0);
    assertEquals("openclient", open.getString("method"));
    assertEquals("key", open.getJSONObject("params").getString("appKey"));
    JSONObject wait = requests.get(1);
    assertEquals("waitforcaptureevent", wait.getString("method"));
    assertEquals(7, wait.getJSONObject("params").getInt("handle"));
    assertTrue(client.isConnected());
    assertEquals("connected", received.remove(0));

    // "Hi" from a QR code (symbology 38) on device handle 3
    subscriber.onNotification("{\"jsonrpc\":\"2.0\",\"id\":\"transport-wait\",\"result\":"
        + "{\"handle\":3,\"event\":{\"id\":5,\"type\":4,"
        + "\"value\":{\"id\":38,\"name\":\"QR Code\",\"data\":[72,105]}}}}");
    // The notification reaches the listener before onNotification returns, so the event is already
    // in received.
    Event event = (Event) received.remove(0);
    assertEquals(3, event.handle);
    assertEquals(5, event.parser.getId());
    BarcodeData data = event.parser.getData();
    assertEquals("Hi", data.getText());
    assertEquals("QR Code", data.getType().getName());

    // a device arrival carries its component
    subscriber.onNotification("{\"jsonrpc\":\"2.0\",\"id\":\"transport-wait\",\"result\":"
        + "{\"handle\":7,\"event\":{\"id\":1,\"type\":7,"
        + "\"value\":{\"type\":2,\"guid\":\"g-1\",\"name\":\"Scanner\"}}}}");
    // ComponentInfo is compared with equals, so its type, guid and name must all match.
    assertEquals(new ComponentInfo(2, "g-1", "Scanner"), ((Event) received.remove(0)).parser.component);
  }

  @Test
  public void waitTimeoutIsDroppedAndOtherErrorsReported() {
    connect();
    received.clear();
    subscriber.onNotification(
        "{\"jsonrpc\":\"2.0\",\"id\":\"transport-wait\",\"error\":{\"code\":1,\"message\":\"Wait timeout\"}}");
    // Error code 1 with "Wait timeout" produces no callback, while the -47 error below reaches
    // onNotificationError.
    assertTrue(received.isEmpty());
    subscriber.onNotification(
        "{\"jsonrpc\":\"2.0\",\"id\":\"transport-wait\",\"error\":{\"code\":-47,\"message\":\"Gone\"}}");
    assertEquals(-47, ((RpcError) received.remove(0)).getCode());
  }

  @Test
  public void devicePropertyRoundTrip() throws Exception {
    connect();
    CaptureDevice device = new CaptureDevice(new ComponentInfo(2, "g-1", "Scanner"), client,
        new CaptureDevice.DeviceStateListener() {
          @Override public void onDeviceStateChanged(CaptureDevice d, DeviceStatus state) { }
        });
    device.fetchHandle();
    // Index 2 follows the two requests sent by connect.
    JSONObject openDevice = requests.get(2);
    assertEquals("opendevice", openDevice.getString("method"));
    assertEquals("g-1", openDevice.getJSONObject("params").getString("guid"));
    // Handle 12 from this reply must appear in the getproperty requests that follow.
    reply("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"handle\":12}}");

    final Object[] outcome = new Object[2];
    RequestCallback callback = new RequestCallback() {
      @Override public void onResult(CaptureError error, CaptureResult result) {
        outcome[0] = error;
        outcome[1] = result;
      }
    };
    device.queryInfo(callback);
    JSONObject get = requests.get(3);
    assertEquals("getproperty", get.getString("method"));
    assertEquals(12, get.getJSONObject("params").getInt("handle"));
    assertEquals(65803, get.getJSONObject("params").getJSONObject("property").getInt("id"));
    reply("{\"jsonrpc\":\"2.0\",\"id\":2,\"result\":{\"property\":"
        + "{\"id\":65803,\"type\":3,\"value\":1677742080}}}");
    assertNull(outcome[0]);
    assertEquals(65803, ((CaptureResult) outcome[1]).getId());
    // The reply's decimal value 1677742080 is the same int as 0x64005000; getInt reads it through
    // Number.intValue.
    assertEquals(0x64005000, ((CaptureResult) outcome[1]).getInt());

    // a reply without a property is error 123; a service error keeps its code
    device.queryInfo(callback);
    // The same callback is reused, so each reply overwrites outcome. A result holding no property
    // yields error 123.
    reply("{\"jsonrpc\":\"2.0\",\"id\":3,\"result\":{}}");
    assertEquals(123, ((CaptureError) outcome[0]).getCode());
    device.queryInfo(callback);
    reply("{\"jsonrpc\":\"2.0\",\"id\":4,\"error\":{\"code\":-18,\"message\":\"Not supported\"}}");
    assertEquals(-18, ((CaptureError) outcome[0]).getCode());
    // The callback gets a null result alongside the service error.
    assertNull(outcome[1]);
  }

  @Test
  public void missingAppKeyIsRefusedBeforeSending() {
    try {
      // AppKey.DEFAULT has an empty appKey, so connect throws before anything reaches
      // transport.send.
      client.connect(AppKey.DEFAULT);
      fail("an empty app key must be refused");
    } catch (IllegalArgumentException expected) {
      assertTrue(requests.isEmpty());
    }
  }

  /** An open that fails, or a reply to another request, is reported and never counts as connected. */
  @Test
  public void failedOpenIsReportedWithoutConnecting() {
    client.connect(new AppKey("key", "android:net.tapgroom", "dev"));
    reply("{\"jsonrpc\":\"2.0\",\"id\":\"transport-open\",\"error\":{\"code\":-32,\"message\":\"Busy\"}}");
    client.connect(new AppKey("key", "android:net.tapgroom", "dev"));
    // A reply whose id is not "transport-open" is not taken as the open result; it is reported as
    // RSPTIMEOUT.
    reply("{\"jsonrpc\":\"2.0\",\"id\":\"other\",\"result\":{\"handle\":7}}");
    assertEquals(2, received.size());
    assertEquals(-32, ((RpcError) received.get(0)).getCode());
    assertEquals(RpcError.RSPTIMEOUT, ((RpcError) received.get(1)).getCode());
    // subscriber stays null because neither attempt got far enough to send a wait request.
    assertTrue(!client.isConnected() && subscriber == null);
  }

  /** The app's own client, over HTTP, against the Companion service stand-in on localhost:18481. */
  @Test
  public void scanReachesTheClientThroughTheCompanionService() throws Exception {
    // Listener callbacks come from other threads here, so results pass through a thread-safe
    // queue.
    final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();
    try (ScannerCompanionStandIn companion = new ScannerCompanionStandIn()) {
      CaptureClient capture = new CaptureClient(
          new ClientConfig().setAppConfig(new AppKey("key", "android:net.tapgroom", "dev")));
      capture.setListener(new CaptureClient.CaptureListener() {
        @Override public void onEvent(DevicePropertyEvent event) { seen.add(event); }
        @Override public void onError(CaptureError error) { seen.add(error); }
        @Override public void onDeviceStatus(DeviceStatusEvent event) {
          // as CaptureManager does: a device that arrives is opened
          if (event.getStatus().getCode() == 2) {
            event.getDevice().fetchHandle();
          }
          seen.add(event);
        }
      });
      capture.connectOnce(new ConnectionCallback() {
        @Override public void onConnectionState(ConnectionState state) { }
      });
      DeviceStatusEvent ready;
      // Status events are read until one with code 8 arrives, skipping others such as the arrival.
      // The device from that event is the one used below.
      do {
        ready = await(seen, DeviceStatusEvent.class);
      } while (ready.getStatus().getCode() != 8);
      CaptureDevice device = ready.getDevice();

      // The command's outcome is queued whether it is an error or a result. If an error comes,
      // await discards it and fails at its timeout.
      device.sendCommand(CaptureResult.create(0x50100), new RequestCallback() {
        @Override public void onResult(CaptureError error, CaptureResult result) {
          seen.add(error != null ? error : result);
        }
      });
      assertEquals("Scanner", await(seen, CaptureResult.class).getString());

      assertEquals(1, companion.scan("4901234567894"));
      DevicePropertyEvent scan = await(seen, DevicePropertyEvent.class);
      // assertSame requires the scan event to carry the very CaptureDevice object that was opened.
      assertSame(device, scan.getDevice());
      assertEquals("4901234567894", scan.getProperty().getText());
      capture.disconnect();
    }
  }

  /**
   * Waits up to 10 seconds for each queued item and returns the first one of the given type. Items
   * of other types are discarded rather than put back, so callers must await types in the order
   * they arrive. An AssertionError is thrown once the queue stays empty for 10 seconds.
   */
  private static <T> T await(BlockingQueue<Object> seen, Class<T> type) throws InterruptedException {
    Object next;
    while ((next = seen.poll(10, TimeUnit.SECONDS)) != null) {
      if (type.isInstance(next)) {
        return type.cast(next);
      }
    }
    throw new AssertionError("no " + type.getSimpleName() + " within 10 s");
  }
}
