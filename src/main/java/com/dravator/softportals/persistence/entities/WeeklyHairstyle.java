/*
 * Holds a week number and a hairstyle name that only Gson fills in, with read-only getters and no
 * database mapping.
 */
package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;

public class WeeklyHairstyle {
    @Expose
    private byte weekNumber;
    @Expose
    private String hairstyleName;

    public byte getWeekNumber() {
        return weekNumber;
    }

    public String getHairstyleName() {
        return hairstyleName;
    }

}
