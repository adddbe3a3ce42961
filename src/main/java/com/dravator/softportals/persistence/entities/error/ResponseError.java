/*
 * Parses an error response body into its message and messageDetail fields, using a Gson instance
 * cached lazily from GsonManager in a static field.
 */
package com.dravator.softportals.persistence.entities.error;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.dravator.softportals.util.GsonManager;

public class ResponseError {
    private  static Gson gson;
    @Expose
    private String message;
    @Expose
    private String messageDetail;
    private ResponseError(){}
    public static ResponseError getResponseError(String error){
        if(gson==null){
            gson = GsonManager.getGson();
        }
        return gson.fromJson(error, ResponseError.class);
    }
    public static ResponseError getResponseError(byte[] error){
        if(gson==null){
            gson = GsonManager.getGson();
        }
        // Unlike AuthError there is no fallback: bytes decode with the platform default charset
        // and any parse exception reaches the caller.
        return gson.fromJson(new String(error), ResponseError.class);
    }

    public String getMessage() {
        return message;
    }
    public String getMessageDetail() {
        return messageDetail;
    }
}
