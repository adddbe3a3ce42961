/*
 * Gson target holding an exposed integer id, read from the JSON key TitleID, and a name string.
 */
package com.dravator.softportals.http.dtos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TitleDto {

    @Expose
    @SerializedName("TitleID")
    private int titleId;
    @Expose
    private String name;

    public int getTitleId() {
        return titleId;
    }

    public String getName() {
        return name;
    }

}
