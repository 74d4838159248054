package capture.client2;

import java.util.EventListener;

/** Handle communication with the Capture service. */
public interface MessageTransport {

    /**
     * Send a message to the transport.
     *
     * <p>The call accepts a request as its String argument and asynchronously notifies through the
     * callback instance below the response or the failure to send.
     *
     * @param request The request to send
     * @param callback the callback receiving the response or the failure
     */
    void send(String request, TransportCallback callback);

    /**
     * Delivers replies to the waitforcaptureevent request to the listener; lost connections arrive
     * through onConnectionFailure.
     */
    void subscribe(String waitForEventRequest, NotificationListener transportListener);

    /**
     * AbstractCaptureClient calls this after the close request completes either way, and on
     * disconnect when never connected.
     */
    void close();

    /** Callback interface for transport events. */
    interface TransportCallback {
        /**
         * Called by the transport upon failure to send the request.
         */
        void onFailure();

        /**
         * Called by the transport when the request has been successfully delivered.
         *
         * @param ret the response body
         */
        void onSuccess(String ret);
    }

    /* Listener for transport events */
    interface TransportListener extends EventListener {
        void onConnectionFailure();
    }

    interface NotificationListener extends TransportListener {
        void onNotification(String notificationBody);
    }
}
