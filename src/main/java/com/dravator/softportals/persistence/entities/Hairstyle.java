/*
 * Pairs the current and next WeeklyHairstyle entries, delivered as one JSON object read through
 * Gson. SERVICE_ADDRESS is the endpoint constant for this data.
 */
package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;

public class Hairstyle {

    public static final String SERVICE_ADDRESS = "https://api.campusnet.example/api/hairstyle/subscriber/";

    @Expose
    private WeeklyHairstyle currentHairstyle;

    @Expose
    private WeeklyHairstyle nextHairstyle;

    public WeeklyHairstyle getCurrentHairstyle() {
        return currentHairstyle;
    }

    public WeeklyHairstyle getNextHairstyle() {
        return nextHairstyle;
    }
}
