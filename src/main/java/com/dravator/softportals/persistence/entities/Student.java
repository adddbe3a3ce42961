/*
 * Holds a student record received as JSON through Gson and flattens it into an SQLite row whose
 * student id is unique. getTableCreationSQL and getContentValues share the column constants, and
 * saving a student whose id is already stored replaces that row. The picture column is derived
 * rather than stored directly: getPictureUrl rebuilds it from the student id whenever a picture
 * object is attached, and getContentValues goes through that getter. termId is kept only in
 * memory; it has no column and no JSON exposure.
 */
package com.dravator.softportals.persistence.entities;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

public class Student {
    public static final String TABLE_NAME = "hyytr";
    public static final String STUDENT_ID = "hjqawert";
    public static final String FIRST_NAME = "bnvase";
    public static final String LAST_NAME = "zxtygl";
    public static final String MIDDLE_NAME = "mkjure";
    public static final String CLASS_NAME = "zaqwcx";
    public static final String DEPARTMENT_NAME = "zaqwpou";
    public static final String CENTER_ID = "mnbgfr";
    public static final String STATUS = "lmnqawez";
    public static final String IS_FORMER = "ijkbqwas";
    public static final String IS_ACTIVE = "mnsjqapo";
    public static final String LAST_MODIFIED = "vbcdlm";
    public static final String PICTURE_URL = "vbfrpoy";

    /**
     * Column types follow the order of the arguments. UNIQUE on the student id with ON CONFLICT
     * REPLACE turns a repeated insert into an overwrite, and the separate _id column is filled by
     * AUTOINCREMENT.
     */
    public static final String getTableCreationSQL() {
        String creationSQL = String.format("CREATE TABLE %s (" +
                "%s INTEGER  PRIMARY KEY AUTOINCREMENT," +
                "%s INTEGER," +
                "%s INTEGER(1)," +
                "%s INTEGER(1)," +
                "%s TEXT," +
                "%s TEXT," +
                "%s TEXT," +
                "%s TEXT," +
                "%s INTEGER, " +
                "%s INTEGER, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, UNIQUE(%s) ON CONFLICT REPLACE ) ",
                TABLE_NAME,
                "_id",
                STUDENT_ID,
                IS_ACTIVE,
                IS_FORMER,
                STATUS,
                FIRST_NAME,
                MIDDLE_NAME,
                LAST_NAME,
                LAST_MODIFIED,
                CENTER_ID,
                CLASS_NAME,
                DEPARTMENT_NAME,
                PICTURE_URL,
                STUDENT_ID
        );

        return creationSQL;
    }

    @Expose
    private String status;
    @Expose
    private String firstName;
    @Expose
    private String lastName;
    @Expose
    private String middleName;

    @Expose
    Picture picture;

    @Expose
    private long studentID;
    @Expose
    private long lastModified;
    @Expose
    private short center;
    @Expose
    private String className;
    @Expose
    private String departmentName;
    private String pictureUrl;
    @Expose
    private boolean isFormer;
    @Expose
    private boolean isActive;
    private int termId;

    /**
     * Booleans are written as 1 or 0 for the INTEGER(1) columns. Calling this may overwrite
     * pictureUrl, because getPictureUrl changes that field as a side effect.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(STUDENT_ID, getStudentID());
        contentValues.put(IS_FORMER, isFormer ? 1 : 0);
        contentValues.put(IS_ACTIVE, isActive ? 1 : 0);
        contentValues.put(STATUS, getStatus());
        contentValues.put(FIRST_NAME, getFirstName());
        contentValues.put(LAST_NAME, getLastName());
        contentValues.put(MIDDLE_NAME, getMiddleName());
        contentValues.put(LAST_MODIFIED, getLastModified());
        contentValues.put(DEPARTMENT_NAME, getDepartmentName());
        contentValues.put(CLASS_NAME, getClassName());
        contentValues.put(CENTER_ID, getCenter());
        contentValues.put(PICTURE_URL, getPictureUrl());

        return contentValues;
    }

    public short getCenter() {
        return center;
    }

    public void setCenter(short center) {
        this.center = center;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setStudentID(long studentID) {
        this.studentID = studentID;
    }

    public boolean isFormer() {
        return isFormer;
    }

    public void setIsFormer(boolean isFormer) {
        this.isFormer = isFormer;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isActive() {
        return isActive;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public long getStudentID() {
        return studentID;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getMiddleName() {
        return middleName;
    }

    /**
     * Joins the names with single spaces and skips the middle name when it is null. For example,
     * first "A", middle null and last "C" give "A C", while middle "B" gives "A B C". A null first
     * or last name appears as the text null.
     */
    public String getFullName() {
        return getFirstName() + " " + (getMiddleName() == null ? "" : getMiddleName() + " ") + getLastName();
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public Picture getPicture() {
        return picture;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    /**
     * When a picture is attached, this replaces any earlier value with a name built from the id;
     * for example, id 42 gives student_thumb_42. Otherwise it returns whatever setPictureUrl
     * stored, which may be null.
     */
    public String getPictureUrl() {
        if(getPicture() != null){
            pictureUrl = "student_thumb_"+getStudentID();
        }
        return pictureUrl;
    }

    public void setTermId(int termId) {
        this.termId = termId;
    }

    public int getTermId() {
        return termId;
    }
}
