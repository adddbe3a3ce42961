/*
 * Fetches the trackers changed after the given time stamp (0 for all), of one student when
 * studentId is given, else of all the parent's students.
 */
package com.dravator.softportals.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;

public class HttpTracker {

    public static void getTrackers(Context context, Response.Listener<String> listener, Response.ErrorListener errorListener,
                                   long sinceTimeStamp, Long studentId, String tag) {
        String url = HttpManager.getBaseUrl(context) + "/api/tracker/subscriber/" + sinceTimeStamp
                + (studentId != null ? "?StudentID=" + studentId : "");
        OauthRequest request = new OauthRequest(context, Request.Method.GET, url, listener, errorListener);
        request.setRetryPolicy(new AppRetryPolicy());
        HttpManager.addRequest(context, request, tag);
    }
}
