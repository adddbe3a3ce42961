/*
 * Persists incidents into table iuinljhgs and reads them back joined with the student table hyytr.
 * The largest incident timestamp saved so far is tracked in UtilityPreference.
 */
package com.dravator.softportals.persistence.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravator.softportals.persistence.SchoolDb;
import com.dravator.softportals.persistence.entities.Incident;

import java.util.List;

public class IncidentDao {


    SchoolDb schoolDb;
    SQLiteDatabase wDatabase, rDatabase;
    Context context;
    private UtilityPreference utilityPreference;

    public IncidentDao(Context context) {
        this.context = context;
        schoolDb = new SchoolDb(context);
        wDatabase = schoolDb.getWritableDatabase();
        rDatabase = schoolDb.getReadableDatabase();
        utilityPreference = new UtilityPreference(context);
    }

    public synchronized SchoolDb getDb() {
        return schoolDb;
    }

    public void save(List<Incident> incidents) {
        // The stored mark only grows. For example, starting at 200, incidents at 150 and 250 leave
        // it at 250.
        long highestIncidentTimeStamp = utilityPreference.getHighestIncidentTimeStamp();
        for(Incident incident : incidents) {
            if (incident.getTimeStamp() > highestIncidentTimeStamp) {
                highestIncidentTimeStamp = incident.getTimeStamp();
            }
            wDatabase.insert("iuinljhgs", null, incident.getContentValues());
        }
        // Written after all inserts; an exception partway skips this update, but rows already
        // inserted remain.
        utilityPreference.setHighestIncidentTimeStamp(highestIncidentTimeStamp);
    }

    /**
     * Formats the eleven column and table names into a SQL template. When currentStudentOnly is
     * true, a WHERE on inc.mngfftrr equal to the current student's id is placed before ORDER BY;
     * otherwise every incident is listed. The inner join drops incidents whose mngfftrr has no
     * matching hjqawert in hyytr. Rows come sorted by kiuyttO descending.
     */
    public Cursor getIncidents(boolean currentStudentOnly) {
        String query = String.format("SELECT inc.%s, inc.%s, %s, %s," +
                        "%s, %s, %s, %s," +
                        "%s,%s,%s" +
                        " FROM %s inc " +
                        "JOIN %s st ON inc.%s=st.%s" +
                        (currentStudentOnly ? " WHERE inc.mngfftrr=" + utilityPreference.getCurrentStudent().getStudentID() : "") +
                        " ORDER BY %s DESC;",
                "_id", "mngfftrr", "ghrtr",
                "mjhggfff", "t_t", "juy_oi",
                "juytrr", "pio_ui",
                "bnvase", "zxtygl", "mkjure",
                "iuinljhgs",
                "hyytr",
                "mngfftrr", "hjqawert",
                "kiuyttO");
        return rDatabase.rawQuery(query, null);
    }

    /**
     * Deletes by the _id row id and returns the number of rows removed, or 0 if none matched.
     */
    public int delete(long incidentId) {
        return wDatabase.delete("iuinljhgs", "_id=?",
                new String[]{String.valueOf(incidentId)});
    }

    public long getMostRecentTimeStamp() {
        return utilityPreference.getHighestIncidentTimeStamp();
    }

}
