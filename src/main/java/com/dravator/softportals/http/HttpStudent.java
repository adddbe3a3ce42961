/*
 * Fetches the parent's students changed after the given last-modified stamp (0 for all).
 */
package com.dravator.softportals.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;

public class HttpStudent {

    public static void getStudents(Context context, Response.Listener<String> listener, Response.ErrorListener errorListener,
                                   long sinceLastModified, String tag) {
        // The decimal stamp ends the path, so 0 gives .../api/student/subscriber/0; since the URL
        // begins with the base address, OauthRequest keeps it unchanged.
        String url = HttpManager.getBaseUrl(context) + "/api/student/subscriber/" + sinceLastModified;
        OauthRequest request = new OauthRequest(context, Request.Method.GET, url, listener, errorListener);
        // A single 30 second try; a failure reaches the error listener without a retry, and the
        // tag can cancel it from any context.
        request.setRetryPolicy(new AppRetryPolicy());
        HttpManager.addRequest(context, request, tag);
    }
}
