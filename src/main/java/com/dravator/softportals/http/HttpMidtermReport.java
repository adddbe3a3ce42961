/*
 * Asks whether a student's midterm report can be downloaded; the answer is its title as a JSON
 * string.
 */
package com.dravator.softportals.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;

public class HttpMidtermReport {

    public static void checkMidtermReportAvailability(Context context, Response.Listener<String> listener,
                                                      Response.ErrorListener errorListener, long studentId, String tag) {
        // The student travels as the StudentID query parameter, so 42 gives
        // .../api/midtermreport/availability?StudentID=42; as a string request, it hands the
        // listener the raw response text, JSON quotes included, to parse.
        OauthRequest request = new OauthRequest(context, Request.Method.GET,
                HttpManager.getBaseUrl(context) + "/api/midtermreport/availability?StudentID=" + studentId,
                listener, errorListener);
        // Volley passes statuses outside 2xx, and a timeout after the one 30 second try, to the
        // error listener.
        request.setRetryPolicy(new AppRetryPolicy());
        HttpManager.addRequest(context, request, tag);
    }
}
