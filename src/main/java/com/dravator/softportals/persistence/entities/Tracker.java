/*
 * Records a dated tracking entry for a student within a term and stores it in an SQLite table that
 * allows one row per student per tracked date, replacing the older row when the pair repeats. The
 * details text is saved unchanged and can be split into key and value pairs with the static
 * getDetails(String). getContentValues needs the term and the tracked date set, because it reads
 * the term id and formats the date.
 */
package com.dravator.softportals.persistence.entities;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

public class Tracker {
    public static final String DETAILS = "nmqaoi";
    public static final String TERM = "nmnbg";
    public static final String STUDENT_ID = "nbcxzasp";
    public static final String TIMESTAMP = "zxcvcx";
    public static final String TRACKED_WEEK = "popiuy";
    public static final String TRACKED_DATE = "eredfe";

    public static final String TABLE_NAME = "bntrpoi";

    /**
     * The tracked date is stored as long-format text, so the unique pair compares formatted
     * strings. Two Date values on the same day in the same locale produce the same text, and the
     * second replaces the first.
     */
    public static final String getTableCreationSQL() {
        String creationSQL = String.format("CREATE TABLE %s (" +
                        "%s INTEGER  PRIMARY KEY AUTOINCREMENT," +
                        "%s TEXT," +
                        "%s TEXT," +
                        "%s INTEGER," +
                        "%s INTEGER," +
                        "%s INTEGER," +
                        "%s INTEGER, " +
                //foreign key
                        "FOREIGN KEY (%s) REFERENCES %s(%s)," +
                        " UNIQUE(%s,%s) ON CONFLICT REPLACE) ",

                TABLE_NAME,
                "_id",
                DETAILS,
                TRACKED_DATE,
                TRACKED_WEEK,
                TIMESTAMP,
                TERM,
                STUDENT_ID,
                //foreign key
                TERM,
                Term.TABLE_NAME,
                Term.TERM_ID,
                STUDENT_ID,
                TRACKED_DATE
        );

        return creationSQL;

    }

    @Expose
    private long studentID;
    @Expose
    private long timeStamp;
    @Expose
    private String details;
    @Expose
    private Date trackedDate;
    @Expose
    private short trackedWeek;
    /**
     * Gson maps this under the JSON key term1, the field name, because no other name is given.
     */
    @Expose
    private Term term1;

    public long getStudentID() {
        return studentID;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getDetails() {
        return details;
    }

    public Date getTrackedDate() {
        return trackedDate;
    }

    public short getTrackedWeek() {
        return trackedWeek;
    }

    public Term getTerm() {
        return term1;
    }

    public void setTerm(Term term1) {
        this.term1 = term1;
    }

    /**
     * Splits on commas, then splits each piece at its first colon only; for example, "a:1,b:x:y,c"
     * gives {a=1, b=x:y, c=}. Keys are not trimmed, later duplicates overwrite earlier ones, and
     * the TreeMap returns keys in sorted order. Any exception, including one from a null argument,
     * is swallowed, leaving an empty or partly filled map.
     */
    public static Map<String, String> getDetails(String details) {

        Map<String, String> mappedDetails = new TreeMap<>();
        try {
            Scanner scanner =new Scanner(details);
            String pair;
            scanner.useDelimiter(",");
            while(scanner.hasNext()){
                pair = scanner.next();
                String[] trait = pair.split(":", 2);
                if (trait.length == 2) {
                    mappedDetails.put(trait[0], trait[1]);
                }else if(trait.length == 1){
                    mappedDetails.put(trait[0], "");
                }
            }
        } catch (Exception e) {
            //do nothing
        }

        return mappedDetails;
    }

    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TERM, getTerm().getTermID());
        contentValues.put(STUDENT_ID, getStudentID());
        contentValues.put(DETAILS, getDetails());
        contentValues.put(TIMESTAMP, getTimeStamp());
        contentValues.put(TRACKED_WEEK, getTrackedWeek());
        contentValues.put(TRACKED_DATE, dateFormat.format(getTrackedDate()));
        return contentValues;
    }

}
