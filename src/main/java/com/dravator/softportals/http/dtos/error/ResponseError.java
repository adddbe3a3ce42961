/*
 * Extracts message and messageDetail from the body of a failed Volley request, but only for HTTP
 * 400 and 403. A null error, a missing response, another status or an unparsable body all yield
 * null.
 */
package com.dravator.softportals.http.dtos.error;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.dravator.softportals.util.GsonManager;

public class ResponseError {

    private static Gson gson;
    @Expose
    private String message;
    @Expose
    private String messageDetail;

    private ResponseError() {
    }

    public static ResponseError getResponseError(VolleyError error) {
        if (error == null) {
            return null;
        }
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse == null) {
            return null;
        }
        // Only 400 and 403 bodies are parsed. For example, a 500 returns null even if its body
        // holds valid JSON.
        if ((networkResponse.statusCode != 400) && (networkResponse.statusCode != 403)) {
            return null;
        }
        return ResponseError.getResponseError(networkResponse.data);
    }

    /**
     * Decodes the bytes with the platform default charset. Gson exceptions are swallowed and
     * reported as null.
     */
    public static ResponseError getResponseError(byte[] data) {
        Gson gson = GsonManager.getGson();
        String json = new String(data);
        try {
            return gson.fromJson(json, ResponseError.class);
        } catch (Exception ignored) {
        }
        return null;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageDetail() {
        return messageDetail;
    }
}
