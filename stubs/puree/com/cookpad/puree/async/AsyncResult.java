/*
 * Stand-in for the Puree logging library (com.cookpad.puree), which no registry serves: only what
 * the logging plugin calls, written from its callers.
 */
package com.cookpad.puree.async;

/** How an output reports that a batch was sent or failed. */
public class AsyncResult {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public AsyncResult(Callback callback) {
        this.callback = callback;
    }

    public void success() {
        callback.onResult(true);
    }

    public void fail() {
        callback.onResult(false);
    }
}
