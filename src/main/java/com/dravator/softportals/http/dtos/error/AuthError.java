/*
 * Turns an OAuth-style error body into an object that exposes error and error_description. Both
 * factories fetch the shared Gson from GsonManager on first use and reuse it after that.
 */
package com.dravator.softportals.http.dtos.error;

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

    private AuthError() {
    }

    /**
     * Unlike the byte-array overload, any Gson parse exception propagates to the caller here.
     */
    public static AuthError getOauthError(String responseString) {
        if (gson == null) {
            gson = GsonManager.getGson();
        }
        return gson.fromJson(responseString, AuthError.class);
    }

    /**
     * A parse exception, or a null array failing inside the try, is swallowed. The result is then
     * an object whose error and description both read "An error occurred".
     */
    public static AuthError getOauthError(byte[] error) {
        if (gson == null) {
            gson = GsonManager.getGson();
        }
        try {
            return gson.fromJson(new String(error), AuthError.class);
        } catch (Exception ignored) {
        }
        AuthError authError = new AuthError();
        authError.error = "An error occurred";
        authError.errorDescription = "An error occurred";
        return authError;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
