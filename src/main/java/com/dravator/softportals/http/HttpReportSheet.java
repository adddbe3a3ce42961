/*
 * Calls of the report sheets: the report sheets of a student, and whether the result of one term
 * can be downloaded (any 2xx answer means it can).
 */
package com.dravator.softportals.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;

public class HttpReportSheet {

    public static void getReportSheets(Context context, Response.Listener<String> listener,
                                       Response.ErrorListener errorListener, long studentId, String tag) {
        // The student id is a query parameter, so 42 gives
        // .../api/reportsheet/subscriber?StudentID=42; the response text reaches the listener
        // unparsed.
        OauthRequest request = new OauthRequest(context, Request.Method.GET,
                HttpManager.getBaseUrl(context) + "/api/reportsheet/subscriber?StudentID=" + studentId,
                listener, errorListener);
        request.setRetryPolicy(new AppRetryPolicy());
        HttpManager.addRequest(context, request, tag);
    }

    public static void checkReportSheetAvailability(Context context, Response.Listener<String> listener,
                                                    Response.ErrorListener errorListener, long studentId, int termId,
                                                    String tag) {
        // Both ids travel as query parameters, so student 42 and term 3 give
        // ...?StudentID=42&TermID=3. The body is not what answers: Volley calls the listener only
        // on a 2xx status and sends other statuses and timeouts to the error listener, so which
        // listener runs is the availability.
        OauthRequest request = new OauthRequest(context, Request.Method.GET,
                HttpManager.getBaseUrl(context) + "/api/reportsheet/availability?StudentID=" + studentId
                        + "&TermID=" + termId, listener, errorListener);
        // A single 30 second try.
        request.setRetryPolicy(new AppRetryPolicy());
        HttpManager.addRequest(context, request, tag);
    }
}
