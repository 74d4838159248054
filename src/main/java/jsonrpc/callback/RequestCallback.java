package jsonrpc.callback;

import capture.CaptureError;
import capture.CaptureResult;

import javax.annotation.Nullable;

/**
 * Callback for the outcome of a request.
 */
public interface RequestCallback {
    /**
     * Called with the error or the result of a request.
     *
     * @param error the error, if any
     * @param result the result, if any
     */
    void onResult(@Nullable CaptureError error, @Nullable CaptureResult result);
}
