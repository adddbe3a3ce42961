/*
 * Carries a suggestion with its title, send time and timestamp, and turns it into a row for a
 * table that has no unique constraint, so every save adds a new row. All fields are private and
 * the class has no setters or constructor, so values arrive only by reflection, such as Gson
 * deserialization.
 */
package com.dravator.softportals.persistence.entities;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.util.Date;

public class Suggestion {
    public static final String TABLE_NAME = "bngtrwe";
    public static final String TITLE = "nmhy";
    public static final String TIME_SENT = "rtyrte";
    public static final String SUGGESTION = "nhqas";
    public static final String TIMESTAMP = "mnzasq";

    public static final String SERVICE_ADDRESS = "https://portal.example/api/suggestionbox";

    public static final String getTableCreationSQL() {
        String creationSQL = String.format("CREATE TABLE %s (" +
                "%s INTEGER  PRIMARY KEY AUTOINCREMENT," +
                "%s TEXT," +
                "%s TEXT," +
                "%s TEXT," +
                "%s INTEGER) ",
                TABLE_NAME,
                "_id",
                TITLE,
                SUGGESTION,
                TIME_SENT,
                TIMESTAMP
        );

        return creationSQL;
    }

    @Expose
    private Date timeSent;
    @Expose
    private String suggestion;
    @Expose
    private String title;
    @Expose
    private long timeStamp;
    /**
     * Long date and time style in the default locale. The send time is stored as this formatted
     * text, while timeStamp keeps the numeric value.
     */
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

    /**
     * timeSent must be non-null, because it is formatted here.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TIME_SENT, dateFormat.format(getTimeSent()));
        contentValues.put(SUGGESTION, getSuggestion());
        contentValues.put(TIMESTAMP, getTimeStamp());
        contentValues.put(TITLE, getTitle());
        return contentValues;
    }

    public String getTitle() {
        return title;
    }

    public String getSuggestion() {
        return suggestion;
    }


    public Date getTimeSent() {
        return timeSent;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
