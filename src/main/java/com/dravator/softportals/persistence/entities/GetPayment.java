/*
 * Maps a payment onto a local SQLite table. getTableCreationSQL builds the CREATE TABLE statement
 * from the column constants, and getContentValues turns an instance into row values for an insert.
 * Both read the same constants, so renaming one changes the schema and the insert keys together.
 */
package com.dravator.softportals.persistence.entities;

import android.content.ContentValues;

import java.text.DateFormat;
import java.util.Date;

public class GetPayment {

    public static final String AMOUNT = "amount",
            BANK_NAME = "bank_name",
            PAYMENT_ID = "payment_id",
            PAYMENT_NAME = "payment_name",
            TIMESTAMP = "timestamp",
            STUDENT_NAME = "student_name",
            IS_CONFIRMED = "is_confirmed",
            PAYMENT_DATE = "payment_date",
            TERM_NAME = "term_name",
            REMARKS = "remarks",
            TABLE_NAME = "payments";


    private long paymentID;
    private double amount;
    private Date paymentDate;
    private String paymentName;
    private String studentName;
    private String remarks;
    private String termName;
    private boolean isConfirmed;
    private String bankName;

    /**
     * LONG date formatter in the default locale, one per instance. Payment dates are stored as its
     * text, with no time of day.
     */
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

    /**
     * Lays out _id, then ten data columns. UNIQUE(payment_id) ON CONFLICT REPLACE means that
     * inserting a second row with payment ID 7 deletes the first row with ID 7 and stores the new
     * one under a fresh _id.
     */
    public static final String getTableCreationSQL(){
        return String.format("CREATE TABLE %s (%s INTEGER  PRIMARY KEY AUTOINCREMENT" +
                        ",%s INTEGER" +
                        ",%s FLOAT" +
                        ",%s TEXT" +
                        ",%s TEXT" +
                        ",%s INTEGER" +
                        ", %s TEXT" +
                        ",%s TEXT" +
                        ", %s INTEGER " +
                        ",%s TEXT" +
                        ",%s TEXT, " +
                        " UNIQUE(%s) ON CONFLICT REPLACE) ",
                TABLE_NAME,
                "_id",
                PAYMENT_ID,
                AMOUNT,
                PAYMENT_DATE,
                REMARKS,
                TIMESTAMP,
                PAYMENT_NAME,
                BANK_NAME,
                IS_CONFIRMED,
                TERM_NAME,
                STUDENT_NAME,
                PAYMENT_ID);
    }

    /**
     * Fills six of the ten data columns. timestamp, bank_name, term_name and student_name are not
     * put here, so they stay NULL on insert because the schema declares no defaults.
     */
    public ContentValues getContentValues(){
        ContentValues contentValues = new ContentValues();
        contentValues.put(PAYMENT_ID,getPaymentID());
        contentValues.put(AMOUNT,getAmount());
        contentValues.put(REMARKS,getRemarks());
        // Needs a non-null payment date, since the date is formatted without a null check.
        contentValues.put(PAYMENT_DATE,dateFormat.format(getPaymentDate()));
        contentValues.put(PAYMENT_NAME,getPaymentName());
        // SQLite has no boolean type, so confirmation is stored as the integer 1 or 0.
        contentValues.put(IS_CONFIRMED,isConfirmed() ? 1 : 0);

        return contentValues;
    }


    public long getPaymentID() {
        return paymentID;
    }

    public String getPaymentName() {
        return paymentName;
    }

    public String getStudentName() {
        return studentName;
    }

    public double getAmount() {
        return amount;
    }

    public String getRemarks() {
        return remarks;
    }

    public boolean isConfirmed() {
        return isConfirmed;
    }

    public String getBankName() {
        return bankName;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public String getTermName() {
        return termName;
    }
}
