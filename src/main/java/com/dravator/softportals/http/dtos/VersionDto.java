/*
 * Gson target for version details: code, name, update message, and a deadline kept as raw text.
 */
package com.dravator.softportals.http.dtos;

import com.google.gson.annotations.Expose;
import com.dravator.softportals.util.DateUtil;

import java.util.Date;

public class VersionDto {

    @Expose
    private int versionCode;
    @Expose
    private String versionName;
    @Expose
    private String updateMessage;
    @Expose
    private String updateDeadline;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    /**
     * Parses the stored text on every call through DateUtil.parseExact instead of keeping a Date.
     */
    public Date getUpdateDeadline() {
        return DateUtil.parseExact(updateDeadline);
    }
}
