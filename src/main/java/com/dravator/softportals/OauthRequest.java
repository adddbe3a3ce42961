/*
 * A string request to the school's server. It sends the stored access token as a bearer token,
 * the form fields given to addData or the JSON body given to setJsonData, and sends whatever
 * scheme://host[:port] its URL names to the one configured server (HttpManager.getBaseUrl), so
 * only the path and query of the URL count.
 */
package com.dravator.softportals;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.dravator.softportals.persistence.dao.SecurityPreference;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class OauthRequest extends StringRequest {

    private Context context;
    private Map<String, String> data = new LinkedHashMap<>();
    private String jsonData;

    public OauthRequest(Context context, int method, String url, Response.Listener<String> listener,
                        Response.ErrorListener errorListener) {
        super(method, toServerUrl(context, url), listener, errorListener);
        this.context = context.getApplicationContext();
    }

    private static String toServerUrl(Context context, String url) {
        String baseUrl = HttpManager.getBaseUrl(context);
        int hostStart = url.indexOf("://");
        if (url.startsWith(baseUrl) || hostStart < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', hostStart + 3);
        return baseUrl + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    public void addData(String key, String value) {
        if (value != null) {
            data.put(key, value);
        }
    }

    public void setJsonData(String json) {
        jsonData = json;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        String token = new SecurityPreference(context).getToken();
        if (!TextUtils.isEmpty(token)) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return data;
    }

    @Override
    public String getBodyContentType() {
        if (jsonData != null) {
            return "application/json; charset=utf-8";
        }
        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (jsonData != null) {
            return jsonData.getBytes(StandardCharsets.UTF_8);
        }
        return super.getBody();
    }
}
