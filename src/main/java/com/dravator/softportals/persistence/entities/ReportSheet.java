/*
 * A term's report-sheet entry read from JSON by Gson: its title, whether results are available,
 * and the term ID, which Gson takes from the JSON key TermID.
 */
package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReportSheet {

    @Expose
    private String title;

    @Expose
    private boolean isResultAvailable;

    @Expose
    @SerializedName("TermID")
    private int termId;

    public boolean isResultAvailable() {
        return isResultAvailable;
    }

    public int getTermId() {
        return termId;
    }

    public String getTitle() {
        return title;
    }
}
