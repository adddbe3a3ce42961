/*
 * Stores suggestions in the table "bngtrwe". save inserts them and raises the highest suggestion
 * timestamp kept in UtilityPreference. getSuggestions reads them back newest first, and delete
 * removes one row by _id. getMostRecentTimeStamp returns the stored stamp and never queries the
 * table.
 */
package com.dravator.softportals.persistence.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravator.softportals.persistence.SchoolDb;
import com.dravator.softportals.persistence.entities.Suggestion;

import java.util.List;

/**
 * Suggestions the subscriber has sent to the school.
 */
public class SuggestionDao {

    SchoolDb schoolDb;
    SQLiteDatabase wDatabase, rDatabase;
    Context context;
    private UtilityPreference utilityPreference;

    public SuggestionDao(Context context) {
        this.context = context;
        schoolDb = new SchoolDb(context);
        wDatabase = schoolDb.getWritableDatabase();
        rDatabase = schoolDb.getReadableDatabase();
        utilityPreference = new UtilityPreference(context);
    }

    public synchronized SchoolDb getDb() {
        return schoolDb;
    }

    public void save(List<Suggestion> suggestions) {
        // Starting from the stored stamp keeps it from going down: stored 900 with suggestions at
        // 400 and 1200 saves 1200, and an empty list rewrites 900.
        long highestSuggestionTimeStamp = utilityPreference.getHighestSuggestionTimeStamp();
        for (Suggestion suggestion : suggestions) {
            if (suggestion.getTimeStamp() > highestSuggestionTimeStamp) {
                highestSuggestionTimeStamp = suggestion.getTimeStamp();
            }
            wDatabase.insert("bngtrwe", null, suggestion.getContentValues());
        }
        // Written once after all inserts.
        utilityPreference.setHighestSuggestionTimeStamp(highestSuggestionTimeStamp);
    }

    public Cursor getSuggestions() {
        String[] projection = {
                "_id",
                "nmhy",
                "nhqas",
                "rtyrte",
                "mnzasq"};
        // Sorted on "mnzasq" descending, so the largest values come first; the caller must close
        // the cursor.
        return rDatabase.query("bngtrwe", projection, null, null, null, null, "mnzasq DESC");
    }

    public int delete(long id) {
        // Returns how many rows matched _id, so 0 means nothing was removed.
        return wDatabase.delete("bngtrwe", "_id=?", new String[]{String.valueOf(id)});
    }

    public long getMostRecentTimeStamp() {
        return utilityPreference.getHighestSuggestionTimeStamp();
    }
}
