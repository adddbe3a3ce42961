/*
 * Maps a message received as JSON through Gson onto a local SQLite table keyed by its string
 * message ID. getTableCreationSQL and getContentValues share the column constants, so the table
 * layout and the insert keys change together.
 */
package com.dravator.softportals.persistence.entities;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.util.Date;

public class Message  {

    public static final String CENTER_ID = "jhgffree",
            TITLE = "loyttr",
            BODY = "nhyt",
            MESSAGE_ID = "bgfe",
            TIME_SENT = "ooiyteww",
            TIMESTAMP = "bfgder",
            TABLE_NAME = "kluty",
            FRESH = "nbfeer";

    @Expose
    private String title,body;

    @Expose
    private String messageID;

    @Expose
    private short center;

    @Expose
    private Date timeSent;

    @Expose
    private long timeStamp;

    private boolean fresh = true;

    /**
     * Keeps the time of day, using LONG style for both the date and the time.
     */
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG);
    /**
     * UNIQUE(message ID) ON CONFLICT REPLACE means a message re-sent with the same ID replaces its
     * stored row, which also puts FRESH back to 1.
     */
    public static final String getTableCreationSQL(){

        return String.format("CREATE TABLE %s (%s INTEGER  PRIMARY KEY AUTOINCREMENT,%s TEXT,%s INTEGER,%s TEXT,%s TEXT,%s TEXT,%s INTEGER,%s INTEGER,  UNIQUE(%s) ON CONFLICT REPLACE) ",
                TABLE_NAME,
                "_id",
                MESSAGE_ID,
                CENTER_ID,
                TITLE,
                BODY,
                TIME_SENT,
                TIMESTAMP,
                FRESH,
                MESSAGE_ID);
    }

    public ContentValues getContentValues(){

        ContentValues contentValues = new ContentValues();

        contentValues.put(MESSAGE_ID,getMessageID());
        contentValues.put(CENTER_ID,getCenter());
        contentValues.put(TITLE,getTitle());
        contentValues.put(BODY,getBody());
        // timeSent must be non-null, since it is formatted without a null check.
        contentValues.put(TIME_SENT,dateFormat.format(getTimeSent()));
        contentValues.put(TIMESTAMP,getTimeStamp());
        contentValues.put(FRESH,fresh ? 1 : 0);

        return contentValues;
    }


    public short getCenter() {
        return center;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public Date getTimeSent() {
        return timeSent;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public String getMessageID() {
        return messageID;
    }

}
