/*
 * Subject entity that maps a Gson-loaded id and name to an SQLite table where the subject id is
 * unique, so saving an existing id replaces its row; SchoolWork refers to subjects through that
 * id.
 */
package com.dravator.softportals.persistence.entities;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

public class Subject {
 
    public static final String TABLE_NAME = "kiol";
    public static final String ID = "_id";
    public static final String SUBJECT_ID = "sbnp";
    public static final String SUBJECT_NAME = "vbfrt";

    /**
     * The _id column is AUTOINCREMENT and is left out of getContentValues, so only the subject id
     * identifies a subject across saves.
     */
    public static final String getTableCreationSQL() {
        String creationSQL = String.format("CREATE TABLE %s (" +
                "%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                "%s INTEGER," +
                "%s TEXT, UNIQUE(%s) ON CONFLICT REPLACE)",
                TABLE_NAME,
                ID,
                SUBJECT_ID,
                SUBJECT_NAME,
                SUBJECT_ID);
        return creationSQL;
    }

    @Expose
    private String name;
    @Expose
    private int subjectID;

    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(SUBJECT_ID, getSubjectID());
        contentValues.put(SUBJECT_NAME, getName());

        return contentValues;
    }

    public int getSubjectID() {
        return subjectID;
    }

    public void setSubjectID(int subjectID) {
        this.subjectID = subjectID;
    }

    public String getName() {
         return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
