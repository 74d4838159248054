/*
 * Carries JSON bodies to one HTTP endpoint by POST and hands replies to callbacks. send posts a
 * single body asynchronously on a shared client. subscribe starts a poll loop: Subscription builds
 * one call, and a single-thread scheduler reruns a clone of it through PollTask 50 ms after each
 * run ends, passing each non-empty reply or each failure to the registered listener. Polling uses
 * its own client and dispatcher, so unsubscribe cancels only poll calls; close maps to
 * unsubscribe.
 */
package app.capture.transport;

import static java.util.concurrent.Executors.newSingleThreadScheduledExecutor;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import capture.client2.MessageTransport;
import app.capture.util.RunnableWrapper;
import app.capture.util.StringChecks;
import app.capture.util.StringFormatter;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public final class ApiTransport implements MessageTransport {
  private static final Logger LOG = Logger.getLogger(ApiTransport.class.getName());

  private static final URL DEFAULT_ENDPOINT = parseUrl("http://localhost:18481/capture/v1/api");
  private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

  /**
   * Used only for the constant endpoint, so a malformed value fails class initialization.
   */
  private static URL parseUrl(String url) {
    try { return new URL(url); }
    catch (MalformedURLException e) { throw new RuntimeException("Invalid DEFAULT_API_ENDPOINT"); }
  }

  private final URL endpoint;
  private final OkHttpClient client;
  private final Subscription subscription;

  private ApiTransport(URL endpoint) {
    this.endpoint = endpoint;

    // A 600 ms connect timeout makes an unreachable service fail fast, while the 60 s read timeout
    // leaves room for slow replies; failed connections are not retried.
    client = new OkHttpClient.Builder()
        .connectTimeout(600L, MILLISECONDS)
        .retryOnConnectionFailure(false)
        .readTimeout(60000L, MILLISECONDS)
        .build();

    // Separate client for the polling subscription, running on its own single thread
    OkHttpClient subscriptionClient = new OkHttpClient.Builder()
        .dispatcher(new Dispatcher(Executors.newSingleThreadExecutor()))
        .connectTimeout(600L, MILLISECONDS)
        .readTimeout(60000L, MILLISECONDS)
        .build();

    this.subscription = new Subscription(endpoint, subscriptionClient);
  }

  @Override public void close() {
    LOG.finer("unsubscribe() called");
    subscription.unsubscribe();
  }

  @Override
  public void subscribe(@Nonnull String waitRequestBody, @Nonnull MessageTransport.NotificationListener listener) {
    LOG.finer("subscribe() called with: waitRequestBody = [" + waitRequestBody + "], listener = [" + listener + "]");
    // A second subscribe while one is active is ignored, keeping the first listener and request
    // body.
    if (!subscription.isSubscribed()) { subscription.subscribe(waitRequestBody, listener); }
  }

  @Override
  public void send(@Nonnull String body, @Nonnull MessageTransport.TransportCallback callback) {
    LOG.finer(StringFormatter.format("\u25b6\ufe0e REQ: %s", body));

    Request request = new Request.Builder()
        .url(endpoint)
        .post(RequestBody.create(JSON_MEDIA_TYPE, body))
        .build();

    // Asynchronous: the callback gets the body only when response.isSuccessful() holds and the
    // body is non-empty; connection errors go to onFailure.
    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        callback.onFailure();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
          String responseBody = HttpBodies.readResponseBody(response);
          LOG.finer(StringFormatter.format("\u25c0\ufe0e RES: %s", responseBody));
          if (!StringChecks.isEmpty(responseBody)) {
            callback.onSuccess(responseBody);
          }
        }
        // Closes the response on every path, releasing the connection to the client's pool.
        response.close();
      }
    });
  }

  private static class Subscription implements PollTask.Listener {
    private final URL endpoint;
    private final OkHttpClient client;

    /**
     * Non-null exactly while a poll loop is scheduled; volatile so the poll thread and callers see
     * the same state.
     */
    private volatile ScheduledFuture<?> pollFuture;
    /**
     * Each callback copies this into a local first, so an unsubscribe that nulls it between check
     * and call cannot cause a NullPointerException.
     */
    private volatile MessageTransport.NotificationListener listener;
    private ScheduledExecutorService executor;

    Subscription(URL endpoint, OkHttpClient client) {
      this.endpoint = endpoint;
      this.client = client;
    }

    @Override public void onFailure() {
      MessageTransport.NotificationListener listener = this.listener;
      if (listener != null) listener.onConnectionFailure();
    }

    @Override public void onResponse(String body) {
      MessageTransport.NotificationListener listener = this.listener;
      if (listener != null) listener.onNotification(body);
    }

    boolean isSubscribed() {
      return pollFuture != null;
    }

    void subscribe(String requestBody, MessageTransport.NotificationListener listener) {
      if (isSubscribed()) { return; }
      this.listener = listener;

      Call call = client.newCall(new Request.Builder()
          .url(endpoint)
          .post(RequestBody.create(JSON_MEDIA_TYPE, requestBody))
          .build());

      // Repeats the same request, 50 ms after each one completes
      executor = newSingleThreadScheduledExecutor();
      pollFuture = executor.scheduleWithFixedDelay(
          new RunnableWrapper(new PollTask(call, this)), 0L, 50L, MILLISECONDS);
    }

    void unsubscribe() {
      listener = null;

      // Also cancels the poll request waiting for a reply, so execute() ends with an IOException
      // instead of blocking until the read timeout; the listener is already null, so that failure
      // is not reported.
      client.dispatcher().cancelAll();

      if (isSubscribed()) {
        // cancel(true) interrupts the poll thread, and shutdown stops further scheduled runs.
        pollFuture.cancel(true);
        pollFuture = null;
        executor.shutdown();
        executor = null;
      }
    }
  }

  private static class PollTask implements Runnable {
    interface Listener {
      void onFailure();
      void onResponse(String body);
    }

    private final Call call;
    private final Listener listener;
    private final String requestBody;

    PollTask(Call call, Listener listener) {
      this.call = call;
      this.listener = listener;
      // The body is read once up front, only for the log line of every poll.
      requestBody = HttpBodies.readRequestBody(call);
    }

    @Override public void run() {
      try {
        LOG.finest(StringFormatter.format("\u25b8 REQ: %s", requestBody));
        // A Call can run only once, so each poll executes a fresh clone of the same request.
        Response response = call.clone().execute();
        if (response.isSuccessful()) {
          String responseBody = HttpBodies.readResponseBody(response);
          LOG.finest(StringFormatter.format("\u25c2 RES: %s", responseBody));
          if (!StringChecks.isEmpty(responseBody)) {
            listener.onResponse(responseBody);
            // Returning skips onFailure; body.string() has already closed the response body.
            return;
          }
        }
        response.close();
      } catch (IOException e) { /* Pass through */ }

      // Reached on an error status, an empty body or an IOException, so the listener sees all
      // three as a connection failure; the next run follows after the fixed delay.
      listener.onFailure();
    }
  }

  private static class HttpBodies {
    static String readRequestBody(Call call) {
      Buffer buffer = new Buffer();
      try {
        RequestBody body = call.request().body();
        if (body != null) {
          body.writeTo(buffer);
          return buffer.readUtf8();
        }
      } catch (IOException ignored) {}
      // An absent body or a write error both give an empty string.
      return "";
    }

    static String readResponseBody(Response response) {
      ResponseBody body = response.body();
      if (body != null) {
        try {
          // string() reads the whole body and closes it; an IOException gives "", which callers
          // treat like an empty reply.
          return body.string();
        } catch (IOException ignored) {}
      }
      return "";
    }
  }

  public static class Builder {
    private URL endpoint;

    public ApiTransport build() {
      // Without an endpoint, the local default endpoint is used.
      if (endpoint == null) { endpoint = DEFAULT_ENDPOINT; }
      return new ApiTransport(endpoint);
    }
  }
}
