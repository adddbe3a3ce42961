/*
 * Stores messages in table kluty, keeps the newest saved timestamp in UtilityPreference, and
 * serves list and detail queries keyed by the bgfe guid. Column nbfeer drives the fresh count:
 * getFreshCount sums it, updateFresh sets it to 0 for one guid, and deleteRead removes rows where
 * it is 0.
 */
package com.dravator.softportals.persistence.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravator.softportals.persistence.SchoolDb;
import com.dravator.softportals.persistence.entities.Message;

import java.util.List;

public class MessageDao {


    SchoolDb schoolDb;
    SQLiteDatabase wDatabase, rDatabase;
    Context context;
    private UtilityPreference utilityPreference;

    public MessageDao(Context context) {
        this.context = context;
        schoolDb = new SchoolDb(context);
        wDatabase = schoolDb.getWritableDatabase();
        rDatabase = schoolDb.getReadableDatabase();
        utilityPreference = new UtilityPreference(context);
    }

    public synchronized SchoolDb getDb() {
        return schoolDb;
    }

    public void save(List<Message> messages) {
        long highestMessageTimeStamp = utilityPreference.getHighestMessageTimeStamp();
        for (Message message : messages) {
            if (message.getTimeStamp() > highestMessageTimeStamp) {
                highestMessageTimeStamp = message.getTimeStamp();
            }
            wDatabase.insert("kluty", null, message.getContentValues());
        }
        utilityPreference.setHighestMessageTimeStamp(highestMessageTimeStamp);
    }

    /**
     * SUM gives NULL on an empty table, which getInt reads as 0. For example, rows with nbfeer 1,
     * 0 and 1 give 2.
     */
    public int getFreshCount() {
        String query = String.format("SELECT SUM(%s) AS fresh_count FROM %s", "nbfeer", "kluty");
        Cursor cursor = rDatabase.rawQuery(query, null);
        cursor.moveToFirst();
        return cursor.getInt(0);
    }



    /**
     * List projection without the jhgffree column, ordered by bfgder descending.
     */
    public Cursor getTitles() {
        String[] projection = {
                "_id",
                "bgfe",
                "nhyt",
                "loyttr",
                "ooiyteww",
                "bfgder",
                "nbfeer"};
        return rDatabase.query("kluty", projection, null, null, null, null, "bfgder DESC");
    }

    /**
     * Unlike getTitles, this includes jhgffree; the guid is bound as a parameter.
     */
    public Cursor getMessage(String guid) {

        String[] projection = {
                "_id",
                "bgfe",
                "jhgffree",
                "loyttr",
                "bfgder",
                "ooiyteww",
                "nhyt",
                "nbfeer"};
        String selection = String.format("%s=?", "bgfe");
        return rDatabase.query("kluty", projection, selection,
                new String[]{guid}, null, null, null);
    }

    /**
     * Sets nbfeer to 0 on every row with that guid. Returns how many rows changed, which is 0 for
     * an unknown guid.
     */
    public int updateFresh(String guid) {
        ContentValues values = new ContentValues();
        values.put("nbfeer", 0);

        return wDatabase.update("kluty", values, "bgfe= ?", new String[]{guid});
    }

    public int delete(long autoGenMessageID) {
        return wDatabase.delete("kluty", "_id=?",
                new String[]{String.valueOf(autoGenMessageID)});
    }

    /**
     * Removes only rows whose nbfeer is 0, such as those already passed through updateFresh.
     */
    public int deleteRead() {
        return wDatabase.delete("kluty", "nbfeer=?",
                new String[]{String.valueOf(0)});
    }

    /**
     * A null where clause deletes every row and returns the count. The timestamp mark in
     * UtilityPreference is left as it was.
     */
    public int deleteAll() {
        return wDatabase.delete("kluty", null, null);
    }

    public long getMostRecentTimeStamp() {
        return utilityPreference.getHighestMessageTimeStamp();
    }
}
