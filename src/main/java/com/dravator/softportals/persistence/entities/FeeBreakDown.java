/*
 * One named amount, possibly optional, within a student's fee, filled from JSON by Gson.
 */
package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;

public class FeeBreakDown {

    @Expose
    private double amount;

    @Expose
    private String name;

    /**
     * Gson uses the field's own name, isOptional, as the JSON key, and the getter has the same
     * name.
     */
    @Expose
    private boolean isOptional;

    @Expose
    private long studentID;

    public long getStudentID() {
        return studentID;
    }

    public double getAmount() {
        return amount;
    }

    public String getName() {
        return name;
    }

    public boolean isOptional() {
        return isOptional;
    }

    public static final String SERVICE_ADDRESS = "https://api.campusnet.example/api/feeitem/subscriber/student/";
}
