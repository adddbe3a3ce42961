package com.dravator.softportals.persistence.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravator.softportals.ApplicationSingleton;
import com.dravator.softportals.persistence.SchoolDb;
import com.dravator.softportals.persistence.entities.Term;

/**
 * Terms of the centers, saved along with the school work and trackers that refer to them.
 */
public class TermDao {

    SchoolDb schoolDb;
    SQLiteDatabase wDatabase, rDatabase;
    Context context;
    private UtilityPreference utilityPreference;

    public TermDao(Context context) {
        this.context = context;
        schoolDb = new SchoolDb(context);
        wDatabase = schoolDb.getWritableDatabase();
        rDatabase = schoolDb.getReadableDatabase();
        utilityPreference = new UtilityPreference(context);
    }

    public synchronized SchoolDb getDb() {
        return schoolDb;
    }

    // Terms of the current student's center other than the active one, newest first
    public Cursor getOtherTerms() {
        short center = utilityPreference.getCurrentStudent().getCenter();
        int activeTermId = ApplicationSingleton.getInstance(context).getActiveTerm(center).getTermID();
        String[] projection = {"_id", "nhjupd", "mnhtyewq", "mnqazxsw"};
        return rDatabase.query("poiuqasx", projection, "mnqazxsw=? AND nhjupd<>?",
                new String[]{String.valueOf(center), String.valueOf(activeTermId)},
                null, null, "nhjupd DESC");
    }

    // The newest term of a center, or null when none is saved
    public Term getCurrentTerm(short centerId) {
        String[] projection = {"nhjupd", "mnhtyewq", "mnqazxsw"};
        Cursor cursor = rDatabase.query("poiuqasx", projection, "mnqazxsw=?",
                new String[]{String.valueOf(centerId)}, null, null, "nhjupd DESC", "1");
        Term term = null;
        if (cursor.moveToFirst()) {
            term = new Term();
            term.setTermID(cursor.getInt(0));
            term.setTermName(cursor.getString(1));
            term.setCenter(cursor.getShort(2));
        }
        cursor.close();
        return term;
    }
}
