/*
 * Records a student's arrival on one school date, read from JSON by Gson and stored in a local
 * SQLite table. Both the schema and the row keys come from the column constants. trackedWeek is
 * parsed but not written to the table.
 */
package com.dravator.softportals.persistence.entities;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.util.Date;

public class LateComer {

    public static final String STUDENT_ID = "nbmncxzasp",
            TERM = "nmnkjm",
            TABLE_NAME = "bnjutqasd",
            SCHOOL_DATE = "eredfe",
            TIMESTAMP = "zbgfxcvcx",
            TIME_IN = "poasdpiuy";

    @Expose
    private long studentID;

    /**
     * Gson reads this field from the JSON key term1, the field's own name.
     */
    @Expose
    private Term term1;

    @Expose
    private short trackedWeek;

    @Expose
    private long timeStamp;

    @Expose
    private Date timeIn, schoolDate;

    /**
     * Date-only formatter for the school date. The arrival time uses a separate date-and-time
     * formatter, built again on each call.
     */
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

    public long getStudentID() {
        return studentID;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public Date getSchoolDate() {
        return schoolDate;
    }

    public Date getTimeIn() {
        return timeIn;
    }

    public short getTrackedWeek() {
        return trackedWeek;
    }

    public Term getTerm() {
        return term1;
    }

    /**
     * UNIQUE(student ID, school date) ON CONFLICT REPLACE keeps one row per student per day. If
     * student 12 gets a second record for the same date, it replaces the first. The foreign key on
     * the term column is checked only when SQLite enforcement is on.
     */
    public static final String getTableCreationSQL() {
        return String.format("CREATE TABLE %s (%s INTEGER  PRIMARY KEY AUTOINCREMENT" +
                        ",%s TEXT" +
                        ",%s TEXT" +
                        ",%s INTEGER" +
                        ",%s INTEGER" +
                        ",%s INTEGER" +
                        ", FOREIGN KEY (%s) REFERENCES %s(%s), UNIQUE(%s,%s) ON CONFLICT REPLACE) ",
                TABLE_NAME,
                "_id",
                SCHOOL_DATE,
                TIME_IN,
                TIMESTAMP,
                TERM,
                STUDENT_ID,
                TERM, "poiuqasx", "nhjupd",
                STUDENT_ID,SCHOOL_DATE);
    }

    public ContentValues getContentValues(){
        ContentValues contentValues = new ContentValues();
        // getTerm() must return a non-null Term, or this line throws NullPointerException before
        // any value is put.
        contentValues.put(TERM,getTerm().getTermID());
        contentValues.put(STUDENT_ID,getStudentID());
        contentValues.put(TIMESTAMP,getTimeStamp());
        // A missing arrival time is stored as SQL NULL instead of being formatted. The school date
        // on the next line has no such check, so it must be set.
        contentValues.put(TIME_IN,getTimeIn() != null ? DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(getTimeIn()) : null);
        contentValues.put(SCHOOL_DATE,dateFormat.format(getSchoolDate()));

        return contentValues;
    }
}
