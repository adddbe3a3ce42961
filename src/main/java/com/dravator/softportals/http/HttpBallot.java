/*
 * Calls of the ballots: the open ballots of the parent and the casting of a vote (a JSON
 * VoteCastDto).
 */
package com.dravator.softportals.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;
import com.dravator.softportals.http.dtos.VoteCastDto;
import com.dravator.softportals.util.GsonManager;

/**
 * Each call builds one OauthRequest on the configured server's address, gives it the no-retry
 * policy and queues it under the caller's tag on the shared queue, where that tag can later cancel
 * it.
 */
public class HttpBallot {

    public static void loadQuestions(Context context, Response.Listener<String> listener,
                                     Response.ErrorListener errorListener, String tag) {
        OauthRequest request = new OauthRequest(context, Request.Method.GET,
                HttpManager.getBaseUrl(context) + "/api/ballot/subscriber", listener, errorListener);
        request.setRetryPolicy(new AppRetryPolicy());
        HttpManager.addRequest(context, request, tag);
    }

    public static void vote(Context context, Response.Listener<String> listener, Response.ErrorListener errorListener,
                            VoteCastDto voteCastDto, String tag) {
        OauthRequest request = new OauthRequest(context, Request.Method.POST,
                HttpManager.getBaseUrl(context) + "/api/ballot/subscriber/vote", listener, errorListener);
        // The vote travels as a JSON body, so OauthRequest sends it as application/json instead of
        // form fields; with no retries, a slow answer reaches the error listener rather than the
        // vote being sent again.
        request.setJsonData(GsonManager.getGson().toJson(voteCastDto));
        request.setRetryPolicy(new AppRetryPolicy());
        HttpManager.addRequest(context, request, tag);
    }
}
