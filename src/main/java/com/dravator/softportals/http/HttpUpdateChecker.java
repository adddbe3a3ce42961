/*
 * Asks the server for the latest version of the app. Errors are ignored and nothing is thrown to
 * the caller.
 */
package com.dravator.softportals.http;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;

public class HttpUpdateChecker {

    public static void getLatestVersion(Context context, int versionCode, String versionName,
                                        Response.Listener<String> listener, String tag) {
        // The catch covers only building and queuing the request, such as an exception while
        // reading the base address; failures of the request itself arrive later through the error
        // listener.
        try {
            // The version name is percent-encoded for the query string, so "1.2 beta" becomes
            // 1.2%20beta; the code goes in as plain digits.
            String url = HttpManager.getBaseUrl(context) + "/api/appversion?VersionCode=" + versionCode
                    + "&VersionName=" + Uri.encode(versionName);
            // This error listener does nothing, so a failed check never reaches the caller, and
            // only a successful answer calls listener.
            OauthRequest request = new OauthRequest(context, Request.Method.GET, url, listener,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            request.setRetryPolicy(new AppRetryPolicy());
            HttpManager.addRequest(context, request, tag);
        } catch (Exception ignore) {
        }
    }
}
