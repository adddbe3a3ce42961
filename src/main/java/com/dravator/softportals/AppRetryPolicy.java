/*
 * The retry policy of the app's requests: a 30 second timeout by default, or the given one, and
 * never a retry, so a payment is not posted twice.
 */
package com.dravator.softportals;

import com.android.volley.DefaultRetryPolicy;

public class AppRetryPolicy extends DefaultRetryPolicy {

    private static final int DEFAULT_TIMEOUT_MS = 30000;

    public AppRetryPolicy() {
        this(DEFAULT_TIMEOUT_MS);
    }

    public AppRetryPolicy(int timeoutMs) {
        super(timeoutMs, 0, DEFAULT_BACKOFF_MULT);
    }
}
