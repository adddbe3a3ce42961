/*
 * Background sync: the log-in sync and each SchoolService action pull the account's items newer
 * than the stored stamp into the database, move the stamp to the newest one and keep it; a repeat adds nothing.
 */
package com.dravator.softportals.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dravator.softportals.AppTestBase;
import com.dravator.softportals.persistence.SchoolDb;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.service.SchoolService;

import org.junit.Test;

/**
 * Relies on AppTestBase for context, host and logIn(), and each test starts logged out and empty,
 * as the second test's first checks of zero rows and a zero stamp show.
 */
public class SyncStampTest extends AppTestBase {

    // action, table, the account's item count, the newest stamp, a stamp in between, items newer than it
    private static final Object[][] KINDS = {
            {SchoolService.ACTION_MESSAGE, "kluty", 3, 1704067222000L, 1704067220000L, 2},
            {SchoolService.ACTION_SCHOOL_WORK, "mnmntyureq", 7, 1704067216000L, 1704067213000L, 3},
            {SchoolService.ACTION_TRACKER, "bntrpoi", 3, 1704067232000L, 1704067230000L, 2},
            {SchoolService.ACTION_LATE_COMER, "bnjutqasd", 2, 1704067241000L, 1704067240000L, 1},
            {SchoolService.ACTION_INCIDENT, "iuinljhgs", 2, 1704067251000L, 1704067250000L, 1},
    };

    @Test
    public void logInSyncPullsEveryKindAndStampsTheNewest() {
        logIn();
        for (Object[] kind : KINDS) {
            String action = (String) kind[0];
            // The expected values are boxed from the KINDS literals, so counts there must stay int
            // and stamps must keep their L suffix; an Integer never equals a Long, and the
            // assertion would fail even if the number matched.
            assertEquals(action, kind[2], rows((String) kind[1]));
            // Passing -1 only reads the stamp, which after log-in must equal the newest item's,
            // for messages 1704067222000.
            assertEquals(action, kind[3], stamp(action, -1));
        }
        // A late comer's time-in keeps the time of day of the arrival
        String timeIn = DatabaseUtils.stringForQuery(new SchoolDb(context).getReadableDatabase(),
                "SELECT poasdpiuy FROM bnjutqasd WHERE poasdpiuy IS NOT NULL", null);
        // A substring check, so any date text around the time of day still passes; the stored
        // value is the failure message.
        assertTrue(timeIn, timeIn.contains("8:25"));
    }

    @Test
    public void eachActionPullsOnlyWhatIsNewerThanTheStampAndOnlyWhenLoggedIn() {
        // The sync runs before logIn, and the checks that follow expect it to store no rows and
        // leave the stamp at 0.
        sync(SchoolService.ACTION_MESSAGE);
        assertEquals(0, rows("kluty"));
        assertEquals(0L, stamp(SchoolService.ACTION_MESSAGE, -1));

        logIn();
        // The database is opened once and reused for the delete of every kind.
        SQLiteDatabase db = new SchoolDb(context).getWritableDatabase();
        for (Object[] kind : KINDS) {
            String action = (String) kind[0];
            // Emptying the table and rewinding the stamp to kind[4] makes the next sync pull only
            // the newer items: for messages the stamp 1704067220000 leaves 2 of the 3 items, so 2
            // rows.
            db.delete((String) kind[1], null, null);
            stamp(action, (Long) kind[4]);
            sync(action);
            assertEquals(action, kind[5], rows((String) kind[1]));
            // The stamp must have moved on to the newest item, not stayed at the rewound value.
            assertEquals(action, kind[3], stamp(action, -1));
            // A repeat from the moved stamp must leave the row count as it was, which shows the
            // stamp was kept.
            sync(action);
            assertEquals(action, kind[5], rows((String) kind[1]));
        }
    }

    /**
     * host.runServices() follows each call so that the work the call sets off has run before the
     * test reads the database.
     */
    private void sync(String action) {
        switch (action) {
            case SchoolService.ACTION_MESSAGE: SchoolService.syncMessages(context); break;
            case SchoolService.ACTION_SCHOOL_WORK: SchoolService.syncSchoolWork(context); break;
            case SchoolService.ACTION_TRACKER: SchoolService.syncTrackers(context); break;
            case SchoolService.ACTION_LATE_COMER: SchoolService.syncLateComers(context); break;
            // The default branch takes ACTION_INCIDENT and also any action string not matched
            // above.
            default: SchoolService.syncIncidents(context);
        }
        host.runServices();
    }

    /** Sets the action's stamp when given one (>= 0); returns the stored stamp. */
    private long stamp(String action, long set) {
        // A new UtilityPreference on each call reads what the sync stored, not an earlier value.
        UtilityPreference p = new UtilityPreference(context);
        // The check is >= 0, so 0 is written while only a negative value, such as -1, makes this a
        // read.
        switch (action) {
            case SchoolService.ACTION_MESSAGE:
                if (set >= 0) p.setHighestMessageTimeStamp(set);
                return p.getHighestMessageTimeStamp();
            case SchoolService.ACTION_SCHOOL_WORK:
                if (set >= 0) p.setHighestSchoolWorkTimeStamp(set);
                return p.getHighestSchoolWorkTimeStamp();
            case SchoolService.ACTION_TRACKER:
                if (set >= 0) p.setHighestTrackerTimeStamp(set);
                return p.getHighestTrackerTimeStamp();
            case SchoolService.ACTION_LATE_COMER:
                if (set >= 0) p.setHighestLateComerTimeStamp(set);
                return p.getHighestLateComerTimeStamp();
            default:
                if (set >= 0) p.setHighestIncidentTimeStamp(set);
                return p.getHighestIncidentTimeStamp();
        }
    }

    /**
     * Counts every row of the table, whatever account it belongs to.
     */
    private int rows(String table) {
        return (int) DatabaseUtils.queryNumEntries(new SchoolDb(context).getReadableDatabase(), table);
    }
}
