/*
 * Holds the one request queue of the whole process, so a request added through one context can be
 * cancelled by its tag through another, and gives the address of the school's server: the default
 * shared preference "server_url" when set, else the string resource server_url, without a trailing
 * slash.
 */
package com.dravator.softportals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class HttpManager {

    private static RequestQueue requestQueue;

    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static void addRequest(Context context, Request<?> request) {
        getRequestQueue(context).add(request);
    }

    public static void addRequest(Context context, Request<?> request, String tag) {
        request.setTag(tag);
        addRequest(context, request);
    }

    public static String getBaseUrl(Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("server_url", context.getString(R.string.server_url));
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
