/*
 * Carries an incident record with its type, description, punishment and remarks, read from JSON
 * through Gson and written to a local SQLite table. getTableCreationSQL and getContentValues both
 * build on the column constants, so the schema and the insert keys must stay matched. The literal
 * values of those constants are the actual column names. Gson reads studentId from the JSON key
 * StudentID.
 */
package com.dravator.softportals.persistence.entities;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.util.Date;

public class Incident {

    public static final String TERM_TITLE = "t_t",
            DESCRIPTION = "ghrtr",
            INCIDENT_DATE = "mjhggfff",
            STUDENT_ID = "mngfftrr",
            STUDENT_NAME = "zxxsaqqwew",
            TIMESTAMP = "kiuyttO",
            INCIDENT_TYPE = "juytrr",
            PUNISHMENT = "pio_ui",
            REMARKS = "juy_oi",
            TABLE_NAME = "iuinljhgs";

    @Expose
    @SerializedName("StudentID")
    private long studentId;

    @Expose
    private String studentName;

    @Expose
    private Date incidentDate;

    @Expose
    private long timeStamp;

    @Expose
    private String incidentType,
            description,
            termTitle,
            punishment,
            remarks;

    /**
     * LONG date formatter in the default locale, one per instance. DateFormat objects are not
     * thread-safe, so one instance should not format from several threads at once.
     */
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

    public long getStudentId() {
        return studentId;
    }

    public String getStudentName() {
        return studentName;
    }

    public Date getIncidentDate() {
        return incidentDate;
    }

    public String getIncidentType() {
        return incidentType;
    }

    public String getDescription() {
        return description;
    }

    public String getTermTitle() {
        return termTitle;
    }

    public String getPunishment() {
        return punishment;
    }

    public String getRemarks() {
        return remarks;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Puts all nine data columns. The incident date must be non-null, since it is formatted
     * without a null check.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(STUDENT_ID, getStudentId());
        contentValues.put(TERM_TITLE, getTermTitle());
        contentValues.put(DESCRIPTION, getDescription());
        contentValues.put(INCIDENT_DATE, dateFormat.format(getIncidentDate()));
        contentValues.put(STUDENT_NAME, getStudentName());
        contentValues.put(INCIDENT_TYPE, getIncidentType());
        contentValues.put(PUNISHMENT, getPunishment());
        contentValues.put(REMARKS, getRemarks());
        contentValues.put(TIMESTAMP, getTimeStamp());

        return contentValues;
    }

    /**
     * Declares no UNIQUE constraint, so every insert adds a row, even when the same incident
     * arrives again. The foreign key on the student ID column names the same table and column as
     * the one in Payment. SQLite checks it only when foreign-key enforcement is turned on for the
     * connection.
     */
    public static final String getTableCreationSQL() {
        return String.format("CREATE TABLE %s (%s INTEGER  PRIMARY KEY AUTOINCREMENT" +
                        ",%s INTEGER" +
                        ",%s TEXT" +
                        ",%s TEXT" +
                        ",%s TEXT" +
                        ",  %s TEXT" +
                        ", %s TEXT" +
                        ",%s TEXT" +
                        ", %s TEXT" +
                        ",%s INTEGER" +
                        ",  FOREIGN KEY (%s) REFERENCES %s(%s) ) ",
                TABLE_NAME,
                "_id",

                STUDENT_ID,
                STUDENT_NAME,
                INCIDENT_DATE,
                INCIDENT_TYPE,
                DESCRIPTION,
                PUNISHMENT,
                REMARKS,
                TERM_TITLE,
                TIMESTAMP,

                STUDENT_ID, "hyytr", "hjqawert"
        );
    }
}
