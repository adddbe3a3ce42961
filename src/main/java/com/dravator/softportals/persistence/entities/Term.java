/*
 * Describes a school term loaded through Gson and stored in an SQLite table where the term id is
 * unique, so saving a known id replaces its row; SchoolWork and Tracker rows point at terms
 * through this id.
 */
package com.dravator.softportals.persistence.entities;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Term {
    public static final String TABLE_NAME = "poiuqasx";
    public static final String ID = "_id";
    public static final String TERM_ID = "nhjupd";
    public static final String TERM_NAME = "mnhtyewq";
    public static final String CENTER_ID = "mnqazxsw";

    public static final String getTableCreationSQL() {
        String creationSQL =  String.format("CREATE TABLE %s (" +
                "%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                "%s INTEGER," +
                "%s TEXT," +
                "%s INTEGER, UNIQUE(%s) ON CONFLICT REPLACE)",
                TABLE_NAME,
                ID,
                TERM_ID,
                TERM_NAME,
                CENTER_ID,
                TERM_ID);
         return creationSQL;
    }

    @Expose
    private int termID;
    /**
     * Gson reads and writes the name under the JSON key Title rather than termName, so renaming
     * the field does not change the key.
     */
    @Expose @SerializedName("Title")
    private String termName;
    @Expose
    private short center;

    /**
     * Writes only the term id, name and center; the _id column is left to AUTOINCREMENT.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TERM_ID, getTermID());
        contentValues.put(TERM_NAME, getTermName());
        contentValues.put(CENTER_ID, getCenter());
       return contentValues;

    }

    public int getTermID() {
        return termID;
    }

    public void setTermID(int termID) {
        this.termID = termID;
    }

    public String getTermName() {
        return termName;
    }

    public void setTermName(String termName) {
        this.termName = termName;
    }

    public short getCenter() {
        return center;
    }

    public void setCenter(short center) {
        this.center = center;
    }
}
