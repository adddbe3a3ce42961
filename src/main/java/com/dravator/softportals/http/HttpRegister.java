/*
 * Calls of the registration screen: the titles offered in its spinner and the registration of a
 * new parent account (a JSON RegisterUserDto).
 */
package com.dravator.softportals.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;
import com.dravator.softportals.http.dtos.RegisterUserDto;
import com.dravator.softportals.util.GsonManager;

/**
 * Both calls go to the configured server with the no-retry policy and the caller's tag.
 */
public class HttpRegister {

    public static void register(Context context, RegisterUserDto registerUserDto, Response.Listener<String> listener,
                                Response.ErrorListener errorListener, String tag) {
        // Sent before any log-in, so usually without a bearer header, since OauthRequest adds one
        // only when a token is stored.
        OauthRequest request = new OauthRequest(context, Request.Method.POST,
                HttpManager.getBaseUrl(context) + "/api/account/register", listener, errorListener);
        // Gson turns the DTO into the JSON body and OauthRequest labels it application/json; with
        // no retry, a timeout cannot submit the same registration twice.
        request.setJsonData(GsonManager.getGson().toJson(registerUserDto));
        request.setRetryPolicy(new AppRetryPolicy());
        HttpManager.addRequest(context, request, tag);
    }

    public static void getTitles(Context context, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener, String tag) {
        // A plain GET with no parameters; the raw response text goes to the listener for the
        // caller to parse.
        OauthRequest request = new OauthRequest(context, Request.Method.GET,
                HttpManager.getBaseUrl(context) + "/api/title", listener, errorListener);
        request.setRetryPolicy(new AppRetryPolicy());
        HttpManager.addRequest(context, request, tag);
    }
}
