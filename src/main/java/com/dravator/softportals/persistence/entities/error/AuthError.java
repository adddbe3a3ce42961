/*
 * Turns an OAuth error response body into an object holding its error code and description. It
 * parses with a Gson instance fetched lazily from GsonManager and kept in a static field. The byte
 * overload falls back to a generic message rather than throwing on bad input.
 */
package com.dravator.softportals.persistence.entities.error;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dravator.softportals.util.GsonManager;

public class AuthError {
    private static Gson gson;

    @Expose
    private String error;
    @Expose
    @SerializedName("error_description")
    private String errorDescription;
    private AuthError(){}
    public static AuthError getOauthError(String payload) {
        if (gson == null) {
            gson = GsonManager.getGson();
        }
        return gson.fromJson(payload, AuthError.class);
    }
    public static AuthError getOauthError(byte[] payload) {
        if (gson == null) {
            gson = GsonManager.getGson();
        }
        AuthError res;
        try{
            // Bytes are decoded with the platform default charset, and any exception, including
            // malformed JSON, yields the fallback below with both fields set to the same text.
            res = gson.fromJson(new String(payload), AuthError.class);
        }catch(Exception e){
            res = new AuthError();
            String error_message = "An error occurred";
            res.errorDescription = error_message;
            res.error = error_message;
        }
        return res;
    }
    public String getError() {
        return error;
    }
    public String getErrorDescription() {
        return errorDescription;
    }
}
