package com.lanviza.network.request;

/**
 * Receives the answer to one call. onSuccess or onFailure comes first, then onComplete, always.
 */
public class Callback {

    /**
     * Every method is a no-op, so a subclass overrides only what it needs.
     */
    public void onSuccess(String body) {
    }

    /**
     * @param error what went wrong
     * @param body  the answer's body, or null when there was none
     */
    public void onFailure(Throwable error, String body) {
    }

    public void onComplete() {
    }
}
