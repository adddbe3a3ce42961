/*
 * Saves late-arrival records into table bnjutqasd, together with each record's term in poiuqasx.
 * Lists the current student's records for the active term of that student's center. The newest
 * saved timestamp is kept in UtilityPreference as a high-water mark.
 */
package com.dravator.softportals.persistence.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravator.softportals.ApplicationSingleton;
import com.dravator.softportals.persistence.SchoolDb;
import com.dravator.softportals.persistence.entities.LateComer;

import java.util.List;

public class LateComerDao {


    SchoolDb schoolDb;
    SQLiteDatabase wDatabase, rDatabase;
    Context context;
    private UtilityPreference utilityPreference;

    public LateComerDao(Context context) {
        this.context = context;
        schoolDb = new SchoolDb(context);
        wDatabase = schoolDb.getWritableDatabase();
        rDatabase = schoolDb.getReadableDatabase();
        utilityPreference = new UtilityPreference(context);
    }

    public synchronized SchoolDb getDb() {
        return schoolDb;
    }

    public void save(List<LateComer> comers) {
        // Same rising mark as the other DAOs. For example, stored 0 with records at 5 and 3 leaves
        // 5.
        long highestLateComerTimeStamp = utilityPreference.getHighestLateComerTimeStamp();
        for (LateComer comer : comers) {
            if (comer.getTimeStamp() > highestLateComerTimeStamp) {
                highestLateComerTimeStamp = comer.getTimeStamp();
            }
            // The term is inserted before its record, once per record. insert returns -1 instead
            // of throwing when a row is rejected, so a repeated term does not stop the loop.
            wDatabase.insert("poiuqasx", null, comer.getTerm().getContentValues());
            wDatabase.insert("bnjutqasd", null, comer.getContentValues());
        }
        utilityPreference.setHighestLateComerTimeStamp(highestLateComerTimeStamp);
    }

    /**
     * Both filter values are looked up at call time, so the result follows whichever student is
     * current. Rows come sorted by zbgfxcvcx descending.
     */
    public Cursor getLateComers() {
        String[] projection = {
                "_id",
                "eredfe",
                "nmnkjm",
                "poasdpiuy",
                "zbgfxcvcx",
                "nbmncxzasp"};
        // filtered by the current student and the active term of the student's center
        return rDatabase.query("bnjutqasd", projection, "nbmncxzasp=? AND nmnkjm=?",
                new String[]{String.valueOf(utilityPreference.getCurrentStudent().getStudentID()),
                        String.valueOf(ApplicationSingleton.getInstance(context).getActiveTerm(utilityPreference.getCurrentStudent().getCenter()).getTermID())},
                null, null, "zbgfxcvcx DESC");
    }

    /**
     * Returns how many rows were deleted, or 0 for an unknown id.
     */
    public int delete(long lateComerId) {
        return wDatabase.delete("bnjutqasd", "_id=?",
                new String[]{String.valueOf(lateComerId)});
    }

    public long getMostRecentTimeStamp() {
        return utilityPreference.getHighestLateComerTimeStamp();
    }
}
