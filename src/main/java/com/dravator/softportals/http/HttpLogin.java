/*
 * Calls of the account: the log-in (the OAuth password grant on /token), the change of password
 * and the forgotten-password request.
 */
package com.dravator.softportals.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;

public class HttpLogin {

    /**
     * Sent as the client_id form field of each log-in.
     */
    private static final String CLIENT_ID = "android";

    public static void login(Context context, String username, String password, String deviceId,
                             Response.Listener<String> listener, Response.ErrorListener errorListener, String tag) {
        // The token endpoint sits at the server root, not under /api.
        OauthRequest request = new OauthRequest(context, Request.Method.POST,
                HttpManager.getBaseUrl(context) + "/token", listener, errorListener);
        // These five fields go as a form body through getParams, in insertion order because
        // OauthRequest keeps them in a LinkedHashMap; a null value, such as a missing device id,
        // is left out rather than sent empty.
        request.addData("grant_type", "password");
        request.addData("username", username);
        request.addData("password", password);
        request.addData("device_id", deviceId);
        request.addData("client_id", CLIENT_ID);
        // No retry, so a timed-out log-in goes straight to the error listener, which
        // ServerBridge.logIn turns into onError.
        request.setRetryPolicy(new AppRetryPolicy());
        HttpManager.addRequest(context, request, tag);
    }

    public static void changePassword(Context context, String currentPassword, String newPassword, String confirmPassword,
                                      Response.Listener<String> listener, Response.ErrorListener errorListener, String tag) {
        // Runs with the stored bearer token, so it acts on the account logged in on this device;
        // the three passwords go as form fields, and nothing here checks that the new one and its
        // confirmation match.
        OauthRequest request = new OauthRequest(context, Request.Method.POST,
                HttpManager.getBaseUrl(context) + "/api/account/changepassword", listener, errorListener);
        request.addData("OldPassword", currentPassword);
        request.addData("NewPassword", newPassword);
        request.addData("ConfirmPassword", confirmPassword);
        request.setRetryPolicy(new AppRetryPolicy());
        HttpManager.addRequest(context, request, tag);
    }

    public static void forgotPassword(Context context, String username, Response.Listener<String> listener,
                                      Response.ErrorListener errorListener, String tag) {
        // Needs no session, yet OauthRequest still adds the bearer header when a token is stored;
        // the user name is sent under the field Email.
        OauthRequest request = new OauthRequest(context, Request.Method.POST,
                HttpManager.getBaseUrl(context) + "/api/account/forgotpassword", listener, errorListener);
        request.addData("Email", username);
        request.setRetryPolicy(new AppRetryPolicy());
        HttpManager.addRequest(context, request, tag);
    }
}
