package com.dravator.softportals.persistence.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dravator.softportals.ApplicationSingleton;
import com.dravator.softportals.persistence.SchoolDb;
import com.dravator.softportals.persistence.entities.SchoolWork;

import java.util.List;

/**
 * School work (homework, classwork, tests, exams) of the current student in the active term,
 * with the terms and subjects it refers to.
 */
public class SchoolDao {

    SchoolDb schoolDb;
    SQLiteDatabase wDatabase, rDatabase;
    Context context;
    private UtilityPreference utilityPreference;

    public SchoolDao(Context context) {
        this.context = context;
        schoolDb = new SchoolDb(context);
        wDatabase = schoolDb.getWritableDatabase();
        rDatabase = schoolDb.getReadableDatabase();
        utilityPreference = new UtilityPreference(context);
    }

    public synchronized SchoolDb getDb() {
        return schoolDb;
    }

    public void save(List<SchoolWork> schoolWorks) {
        long highestSchoolWorkTimeStamp = utilityPreference.getHighestSchoolWorkTimeStamp();
        for (SchoolWork schoolWork : schoolWorks) {
            if (schoolWork.getTimeStamp() > highestSchoolWorkTimeStamp) {
                highestSchoolWorkTimeStamp = schoolWork.getTimeStamp();
            }
            if (schoolWork.getTerm() != null)
                wDatabase.insert("poiuqasx", null, schoolWork.getTerm().getContentValues());
            if (schoolWork.getSubject() != null)
                wDatabase.insert("kiol", null, schoolWork.getSubject().getContentValues());
            wDatabase.insert("mnmntyureq", null, schoolWork.getContentValues());
        }
        utilityPreference.setHighestSchoolWorkTimeStamp(highestSchoolWorkTimeStamp);
    }

    public long getMostRecentTimeStamp() {
        return utilityPreference.getHighestSchoolWorkTimeStamp();
    }

    // Unseen work of a student in the term the student's lists open in (the newest term of the
    // student's center). Runs on a plain thread, so it returns 0 instead of throwing.
    public int getFreshCount(int studentId) {
        try {
            String query = "SELECT SUM(mnbght) FROM mnmntyureq WHERE bnbvcxxzzcvb=? AND mnnhgftrre=" +
                    "(SELECT t.nhjupd FROM poiuqasx t JOIN hyytr s ON t.mnqazxsw=s.mnbgfr" +
                    " WHERE s.hjqawert=? ORDER BY t.nhjupd DESC LIMIT 1)";
            Cursor cursor = rDatabase.rawQuery(query,
                    new String[]{String.valueOf(studentId), String.valueOf(studentId)});
            int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            cursor.close();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    // One row per subject with the number of unseen works, filtered by subject name
    public Cursor getGroupedSubjects(byte type, String query) {
        String sql = "SELECT MIN(w._id) AS _id, w.mnbcvcds, s.vbfrt, SUM(w.mnbght) AS fresh_count" +
                " FROM mnmntyureq w JOIN kiol s ON w.mnbcvcds=s.sbnp" +
                " WHERE w.jkjhgtr=? AND w.bnbvcxxzzcvb=? AND w.mnnhgftrre=? AND s.vbfrt LIKE ?" +
                " GROUP BY w.mnbcvcds, s.vbfrt ORDER BY s.vbfrt";
        return rDatabase.rawQuery(sql, new String[]{String.valueOf(type), getStudentId(), getTermId(),
                "%" + query + "%"});
    }

    // The latest marks of a subject. Runs on a plain thread, so an error gives an empty cursor.
    public Cursor getSubjectMarks(byte type, int subjectId, int limit) {
        String[] projection = {"_id", "iouter", "werwsd", "uitre"};
        try {
            return rDatabase.query("mnmntyureq", projection, getSubjectSelection(), getSubjectArgs(type, subjectId),
                    null, null, "oiutyuyt DESC,lkhyrteswe DESC", String.valueOf(limit));
        } catch (Exception e) {
            return new MatrixCursor(projection);
        }
    }

    public Cursor getForSubject(byte type, int subjectId, String[] columns, String orderBy, String filter) {
        return getForSubject(type, subjectId, "", columns, orderBy, null, filter);
    }

    public Cursor getForSubject(byte type, int subjectId, String[] columns, String orderBy, int limit, String filter) {
        return getForSubject(type, subjectId, "", columns, orderBy, String.valueOf(limit), filter);
    }

    // The subject's work that meets the condition, with titles holding the filter when one is given
    private Cursor getForSubject(byte type, int subjectId, String condition, String[] columns, String orderBy,
                                 String limit, String filter) {
        String selection = getSubjectSelection() + condition;
        String[] args = getSubjectArgs(type, subjectId);
        if (!TextUtils.isEmpty(filter)) {
            selection += " AND mnmbvgg LIKE ?";
            args = new String[]{args[0], args[1], args[2], args[3], "%" + filter + "%"};
        }
        return rDatabase.query("mnmntyureq", columns, selection, args, null, null, orderBy, limit);
    }

    public Cursor getFailedTopics(byte type, int subjectId) {
        return getFailedTopics(type, subjectId, null);
    }

    // Works scored below the pass mark; an absence (score -1) is not a failed topic
    public Cursor getFailedTopics(byte type, int subjectId, String filter) {
        return getForSubject(type, subjectId, " AND iouter>=0 AND iouter<werwsd", new String[]{"_id", "mnmbvgg"},
                "oiutyuyt DESC,lkhyrteswe DESC", null, filter);
    }

    public int delete(long id) {
        return wDatabase.delete("mnmntyureq", "_id=?", new String[]{String.valueOf(id)});
    }

    // Marks the work of a subject as seen
    public void updateFresh(byte type, int subjectId) {
        ContentValues values = new ContentValues();
        values.put("mnbght", 0);
        wDatabase.update("mnmntyureq", values, getSubjectSelection(), getSubjectArgs(type, subjectId));
    }

    private String getSubjectSelection() {
        return "jkjhgtr=? AND mnbcvcds=? AND bnbvcxxzzcvb=? AND mnnhgftrre=?";
    }

    private String[] getSubjectArgs(byte type, int subjectId) {
        return new String[]{String.valueOf(type), String.valueOf(subjectId), getStudentId(), getTermId()};
    }

    private String getStudentId() {
        return String.valueOf(utilityPreference.getCurrentStudent().getStudentID());
    }

    private String getTermId() {
        return String.valueOf(ApplicationSingleton.getInstance(context).getActiveTerm(utilityPreference
                .getCurrentStudent().getCenter()).getTermID());
    }
}
