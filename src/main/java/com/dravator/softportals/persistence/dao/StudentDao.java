/*
 * Stores students in the SQLite table "hyytr" and reads them back, either as cursors or as a map
 * from id to name. Each instance opens its own SchoolDb at construction and keeps a writable and a
 * readable handle to it. save inserts each row and writes any non-empty base64 picture to disk
 * through AppUtil. It then raises the highest last-modified stamp kept in UtilityPreference, which
 * getLastModified returns without querying the table.
 */
package com.dravator.softportals.persistence.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dravator.softportals.persistence.SchoolDb;
import com.dravator.softportals.persistence.entities.Student;
import com.dravator.softportals.util.AppUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The subscriber's students (children) and their photos.
 */
public class StudentDao {

    SchoolDb schoolDb;
    /**
     * Both handles come from the same helper; inserts go through wDatabase and every query through
     * rDatabase.
     */
    SQLiteDatabase wDatabase, rDatabase;
    Context context;
    private UtilityPreference utilityPreference;

    public StudentDao(Context context) {
        this.context = context;
        schoolDb = new SchoolDb(context);
        wDatabase = schoolDb.getWritableDatabase();
        rDatabase = schoolDb.getReadableDatabase();
        utilityPreference = new UtilityPreference(context);
    }

    /**
     * Returns the helper made in the constructor; no new database is opened here.
     */
    public synchronized SchoolDb getDb() {
        return schoolDb;
    }

    public void save(List<Student> students) {
        // Starting from the stored stamp means the saved value never goes down: stored 500 with
        // students stamped 300 and 700 saves 700, and an empty list writes 500 back.
        long highestStudentTimeStamp = utilityPreference.getHighestStudentTimeStamp();
        for (Student student : students) {
            if (student.getLastModified() > highestStudentTimeStamp) {
                highestStudentTimeStamp = student.getLastModified();
            }
            wDatabase.insert("hyytr", null, student.getContentValues());
            // A file is written only when the picture object exists and its base64 text is
            // non-empty; the student's picture URL is passed as where to save it.
            if (student.getPicture() != null && !TextUtils.isEmpty(student.getPicture().getImage64()))
                AppUtil.savePictureToDisk(context, student.getPicture().getImage64(), student.getPictureUrl());
        }
        // Written once after the loop, so the stored stamp is updated a single time per call.
        utilityPreference.setHighestStudentTimeStamp(highestStudentTimeStamp);
    }

    /**
     * Matches "hjqawert" against the given id and returns every column; the caller must close the
     * cursor.
     */
    public Cursor getStudentCursor(long studentId) {
        return rDatabase.query("hyytr", null, "hjqawert=?",
                new String[]{String.valueOf(studentId)}, null, null, null);
    }

    // All students by name; former students are left out when the settings say so
    public Cursor getStudents() {
        // IFNULL keeps the column name "lmnqawez" but turns a null value into 'Normal', so rows
        // with no value still read as 'Normal'.
        String[] projection = {
                "_id",
                "hjqawert",
                "mnsjqapo",
                "ijkbqwas",
                "IFNULL(lmnqawez,'Normal') AS lmnqawez",
                "bnvase",
                "mkjure",
                "zxtygl",
                "vbcdlm",
                "mnbgfr",
                "zaqwcx",
                "zaqwpou",
                "vbfrpoy"};
        // The setting limits the rows to those where "ijkbqwas" is "0"; both branches sort by
        // "zxtygl" and then "bnvase".
        if (new AppPreference(context).shouldHideOldStudents())
            return rDatabase.query("hyytr", projection, "ijkbqwas=?", new String[]{"0"}, null, null, "zxtygl,bnvase");
        return rDatabase.query("hyytr", projection, null, null, null, null, "zxtygl,bnvase");
    }

    public long getLastModified() {
        return utilityPreference.getHighestStudentTimeStamp();
    }

    // Student id to "last first [middle]" name
    public Map<Long, String> getStudentNames() {
        Map<Long, String> names = new HashMap<>();
        String[] projection = {"hjqawert", "zxtygl", "bnvase", "mkjure"};
        // Columns are read by position in projection order: 0 is the id, 1 and 2 the two name
        // parts, 3 the optional middle part.
        Cursor cursor = rDatabase.query("hyytr", projection, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(1) + " " + cursor.getString(2);
            // With parts "A", "B" and "C" the name is "A B C"; an empty or null third part leaves
            // "A B".
            if (!TextUtils.isEmpty(cursor.getString(3))) name += " " + cursor.getString(3);
            // If two rows share an id, the later row read replaces the earlier one in the map.
            names.put(cursor.getLong(0), name);
        }
        cursor.close();
        return names;
    }
}
