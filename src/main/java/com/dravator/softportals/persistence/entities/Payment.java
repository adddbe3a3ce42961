/*
 * Maps a fee payment read from JSON by Gson onto a local SQLite table. getTableCreationSQL
 * declares the columns from the constants, and getContentValues fills all ten data columns from
 * the getters. Both read the same constants, so renaming a constant changes the schema and the
 * insert keys together. REFERENCE_SERVICE_ADDRESS is an endpoint constant ending in a slash and
 * takes no part in the table.
 */
package com.dravator.softportals.persistence.entities;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.util.Date;

public class Payment {

    public static final String AMOUNT = "jkkhgggg",
            TIMESTAMP = "oiuytthgg",
            FEE_NAME = "nmhhgfr",
            PAYMENT_ID = "nbgrew",
            STUDENT_ID = "bgxzass",
            STATUS = "nbbvfde",
            PAYMENT_DATE = "mnbbvbbgg",
            REFERENCE_SERVICE_ADDRESS = "https://api.campusnet.example/api/payment/transactionref/",
            TERM_TITLE = "mnbhgf",
            STATUS_NAME = "mnbbvggf",
            REMARKS = "remarks",
            TABLE_NAME = "jhyttre";

    @Expose
    private long studentID;

    @Expose
    private String termTitle;

    @Expose
    private long paymentID, timeStamp;

    @Expose
    private String feeName,statusName,remarks;

    /**
     * Stored as a number in STATUS, while statusName keeps the readable label in its own TEXT
     * column.
     */
    @Expose
    private short status;

    @Expose
    private Date paymentDate;

    @Expose
    private double amount;

    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

    /**
     * The column order here differs from the put order in getContentValues, which does not matter
     * because ContentValues is keyed by name. UNIQUE(payment ID) ON CONFLICT REPLACE means a
     * second insert for payment 42 deletes the old row and stores the new one. The student ID
     * foreign key names the same table and column as Incident's, and SQLite checks it only when
     * enforcement is on.
     */
    public static final String getTableCreationSQL(){
        return String.format("CREATE TABLE %s (%s INTEGER  PRIMARY KEY AUTOINCREMENT" +
                        ",%s INTEGER" +
                        ",%s FLOAT" +
                        ",%s TEXT" +
                        ",%s INTEGER" +
                        ",  %s TEXT" +
                        ", %s INTEGER" +
                        ",%s TEXT" +
                        ",%s TEXT" +
                        ",%s INTEGER," +
                        " %s TEXT," +
                        "  FOREIGN KEY (%s) REFERENCES %s(%s), " +
                        " UNIQUE(%s) ON CONFLICT REPLACE) ",
                TABLE_NAME,
                "_id",
                PAYMENT_ID,
                AMOUNT,
                PAYMENT_DATE,
                TIMESTAMP,
                FEE_NAME,
                STATUS,
                STATUS_NAME,
                TERM_TITLE,
                STUDENT_ID,
                REMARKS,
                STUDENT_ID, "hyytr", "hjqawert",
                PAYMENT_ID
        );
    }

    public ContentValues getContentValues(){
        ContentValues contentValues = new ContentValues();

        contentValues.put(STUDENT_ID,getStudentID());
        contentValues.put(TERM_TITLE,getTermTitle());
        contentValues.put(PAYMENT_ID,getPaymentID());
        contentValues.put(AMOUNT,getAmount());
        // The payment date must be non-null here. It becomes LONG date text with no time of day.
        contentValues.put(PAYMENT_DATE,dateFormat.format(getPaymentDate()));
        contentValues.put(FEE_NAME,getFeeName());
        contentValues.put(STATUS,getStatus());
        contentValues.put(STATUS_NAME,getStatusName());
        contentValues.put(TIMESTAMP,getTimeStamp());
        contentValues.put(REMARKS,getRemarks());

        return contentValues;
    }

    public short getStatus() {
        return status;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getFeeName() {
        return feeName;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public long getPaymentID() {
        return paymentID;
    }

    public double getAmount() {
        return amount;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public String getTermTitle() {
        return termTitle;
    }

    public String getRemarks() {
        return remarks;
    }

    public long getStudentID() {
        return studentID;
    }
}
