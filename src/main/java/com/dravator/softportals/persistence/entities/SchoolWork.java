/*
 * Maps one graded piece of school work for a student between Gson JSON and an SQLite row.
 * getTableCreationSQL builds the table from the column-name constants, and getContentValues fills
 * the same columns from the fields. The table's unique pair of work id and student id makes a
 * repeated insert replace the earlier row. Several statistic getters turn a null field into -1 and
 * store that -1 back, so getContentValues writes -1 rather than NULL for any statistic that was
 * never set. Term, subject and workDate must be set before getContentValues is called, because the
 * term and subject ids are read from those objects and the date is formatted.
 */
package com.dravator.softportals.persistence.entities;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.util.Date;

public class SchoolWork {
    /**
     * Values meant for the type field; nothing in this class checks that type holds one of them.
     */
    public static final byte HOMEWORK = 1;
    public static final byte CLASSWORK = 2;
    public static final byte TEST = 3;
    public static final byte EXAM = 4;

    /**
     * Table and column names shared by the CREATE statement and by the ContentValues keys, so both
     * sides always agree on a column's name.
     */
    public static final String TABLE_NAME = "mnmntyureq";
    public static final String ID = "_id";
    public static final String SCHOOL_WORK_ID = "skljnmzxq";
    public static final String TYPE = "jkjhgtr";
    public static final String SUBJECT_ID = "mnbcvcds";
    public static final String SCORE = "iouter";
    public static final String WORK_DATE = "lkhyrteswe";
    public static final String TITLE = "mnmbvgg";
    public static final String TOTAL_MARKS = "uitre";
    public static final String AVERAGE_SCORE = "mkjhgnq";
    public static final String HIGHEST_SCORE = "kjhgty";
    public static final String PASS_MARK = "werwsd";
    public static final String POSITION = "mnhyter";
    public static final String TOTAL_STUDENTS = "poiiokjyui";
    public static final String PASSED_COUNT = "mnbvcvbn";
    public static final String SCORES_ABOVE = "qaswqas";
    public static final String SCORES_BELOW = "qazxsdc";
    public static final String SCORES_AT_PAR = "snmbbgtre";
    public static final String SESSION = "mnbghtre";
    public static final String FRESH = "mnbght";
    public static final String STUDENT_ID = "bnbvcxxzzcvb";
    public static final String TERM_ID = "mnnhgftrre";
    public static final String TIMESTAMP = "oiutyuyt";

    /**
     * Builds the CREATE TABLE statement by substituting the constants in order. Each column's SQL
     * type is decided by its position in the format string, so moving one argument retypes every
     * column after it. The unique pair of work id and student id uses ON CONFLICT REPLACE, so
     * saving the same work for the same student again overwrites that row. The foreign keys to the
     * subject, term and student tables declare cascading deletes.
     */
    public static String getTableCreationSQL() {
        String creationSQL = String.format(
                "CREATE TABLE  %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s INTEGER," +
                        "%s INTEGER,  " +
                        //foreign keys
                        "%s INTEGER, " +

                        "%s FLOAT, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s INTEGER, " +
                        "%s TEXT, " +
                        "%s FLOAT, " +
                        "%s FLOAT, " +
                        "%s FLOAT," +
                        "%s INTEGER," +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s FLOAT, " +
                        "%s INTEGER," +
                        "%s INTEGER," +
                        "%s INTEGER, " +
                        "%s INTEGER," +
                        "%s INTEGER(1)," +
                        "%s INTEGER, " +
                        "  FOREIGN KEY(%s) REFERENCES %s (%s) ON DELETE CASCADE, " +
                        " FOREIGN KEY(%s) REFERENCES %s (%s) ON DELETE CASCADE "
                        + " FOREIGN KEY(%s) REFERENCES %s (%s) ON DELETE CASCADE, UNIQUE(%s,%s) ON CONFLICT REPLACE)",
                TABLE_NAME,
                ID,
                SCHOOL_WORK_ID,
                TYPE,
                //foreign keys
                SUBJECT_ID,
                SCORE,
                WORK_DATE,
                TITLE,
                TERM_ID,
                SESSION,
                HIGHEST_SCORE,
                AVERAGE_SCORE,
                PASS_MARK,
                POSITION,
                TOTAL_STUDENTS,
                SCORES_AT_PAR,
                TOTAL_MARKS,
                SCORES_BELOW,
                SCORES_ABOVE,
                PASSED_COUNT,
                TIMESTAMP,
                FRESH,
                STUDENT_ID,
                SUBJECT_ID,
                Subject.TABLE_NAME,
                Subject.SUBJECT_ID,
                TERM_ID,
                Term.TABLE_NAME,
                Term.TERM_ID,
                STUDENT_ID,
                Student.TABLE_NAME,
                Student.STUDENT_ID,
                SCHOOL_WORK_ID,
                STUDENT_ID);



        return creationSQL;
    }

    @Expose
    private long schoolWorkID;
    @Expose
    private byte type;
    @Expose
    private int studentID;
    @Expose
    private Subject subject;
    /**
     * Boxed, so a statistic absent from the JSON stays null until its getter replaces it with -1.
     */
    @Expose
    private Double score;
    @Expose
    private Date workDate;
    @Expose
    private String title;
    /**
     * Not exposed to JSON; it starts true for each new object and is saved as 1 or 0.
     */
    private boolean fresh=true;
    @Expose
    private Term term;
    @Expose
    private String session;
    @Expose
    private Double totalMarks;
    @Expose
    private Double passMark;
    @Expose
    private Double averageScore;
    @Expose
    private Double highestScore;
    @Expose
    private Integer position;
    @Expose
    private Integer totalStudents;
    @Expose
    private Integer passedCount;
    @Expose
    private Integer scoresAbove;
    @Expose
    private Integer scoresBelow;
    @Expose
    private Integer scoresAtPar;
    @Expose
    private long timeStamp;
    /**
     * Long date style in the default locale, used to turn workDate into the TEXT column; the time
     * of day is not kept.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

    /**
     * Precondition: term, subject and workDate must be non-null, because they are dereferenced
     * here. totalMarks and passMark are put as their boxed fields, so a missing value is stored as
     * NULL, while the statistics go through getters that substitute -1. The _id column is not set,
     * which leaves it to AUTOINCREMENT.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(SCHOOL_WORK_ID, getSchoolWorkID());
        contentValues.put(TYPE, getType());
        contentValues.put(TERM_ID, term.getTermID());
        contentValues.put(STUDENT_ID, getStudentID());
        contentValues.put(TITLE, title);
        contentValues.put(WORK_DATE, dateFormat.format(workDate));
        contentValues.put(SESSION, session);
        contentValues.put(SCORE, getScore());
        contentValues.put(SUBJECT_ID, subject.getSubjectID());
        contentValues.put(TOTAL_MARKS, totalMarks);
        contentValues.put(PASS_MARK, passMark);
        contentValues.put(AVERAGE_SCORE, getAverageScore());
        contentValues.put(SCORES_AT_PAR, getScoresAtPar());
        contentValues.put(SCORES_ABOVE, getScoresAbove());
        contentValues.put(SCORES_BELOW, getScoresBelow());
        contentValues.put(TOTAL_STUDENTS, getTotalStudents());
        contentValues.put(POSITION, getPosition());
        contentValues.put(PASSED_COUNT, getPassedCount());
        contentValues.put(HIGHEST_SCORE, getHighestScore());
        contentValues.put(TIMESTAMP, timeStamp);
        contentValues.put(FRESH, isFresh() ? 1 : 0);
        return contentValues;
    }

    public long getSchoolWorkID() {
        return schoolWorkID;
    }

    public byte getType() {
        return type;
    }

    public int getStudentID() {
        return studentID;
    }

    public void setStudentID(int studentID) {
        this.studentID = studentID;
    }

    /**
     * Returns -1 when unset and also stores that -1 in the field, so later reads and
     * getContentValues see -1 instead of null. The getters for scores below, scores at par, total
     * students, passed count, position, score, highest score and average score follow the same
     * rule.
     */
    public Integer getScoresAbove() {
        return this.scoresAbove = (this.scoresAbove != null) ? this.scoresAbove : -1;
    }

    public void setScoresAbove(Integer scoresAbove) {
        this.scoresAbove = scoresAbove;
    }

    public Integer getScoresBelow() {
        return this.scoresBelow = (this.scoresBelow != null) ? this.scoresBelow : -1;
    }

    public void setScoresBelow(Integer scoresBelow) {
        this.scoresBelow = scoresBelow;
    }

    public Integer getScoresAtPar() {
        return this.scoresAtPar = (this.scoresAtPar != null) ? this.scoresAtPar : -1;
    }

    public void setScoresAtPar(Integer scoresAtPar) {
        this.scoresAtPar = scoresAtPar;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isFresh() {
        return fresh;
    }

    /**
     * Returns a primitive int, so the boxed field is unboxed after -1 is substituted; a null
     * position reads as -1.
     */
    public int getPosition() {
        return this.position = (this.position != null) ? this.position : -1;
    }

    public Integer getTotalStudents() {
        return totalStudents = (totalStudents != null) ? totalStudents : -1;
    }

    public void setTotalStudents(Integer totalStudents) {
        this.totalStudents = totalStudents;
    }

    public Integer getPassedCount() {
        this.passedCount = (this.passedCount != null) ? this.passedCount : -1;
        return this.passedCount;
    }

    public void setPassedCount(Integer passedCount) {
        this.passedCount = passedCount;
    }

    public void setFresh(boolean fresh) {
        this.fresh = fresh;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    /**
     * setScore takes a primitive, so once -1 has been stored, this class offers no way to set the
     * score back to null.
     */
    public double getScore() {
        return this.score = (this.score != null) ? this.score : -1;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public Subject getSubject() {

        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    /**
     * Unboxes totalMarks with no -1 fallback, so the field has to be set before this is called;
     * getPassMark works the same way.
     */
    public double getTotalMarks() {
        return totalMarks;
    }

    public void setTotalMarks(double totalMarks) {
        this.totalMarks = totalMarks;
    }

    public double getHighestScore() {
        return highestScore = (highestScore != null) ? highestScore : -1;
    }

    public void setHighestScore(double highestScore) {
        this.highestScore = highestScore;
    }

    public double getAverageScore() {
        return this.averageScore = (this.averageScore != null) ? this.averageScore : -1.0D;
    }

    public void setAverageScore(double averageScore) {
        this.averageScore = averageScore;
    }

    public double getPassMark() {
        return passMark;
    }

    public void setPassMark(double passMark) {
        this.passMark = passMark;
    }

    public Date getWorkDate() {
        return workDate;
    }

    /**
     * Setter for workDate, though it is named setDate.
     */
    public void setDate(Date workDate) {
        this.workDate = workDate;
    }

    public Term getTerm() {
        return term;
    }

    public void setTerm(Term term) {
        this.term = term;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
