/*
 * Persists tracker records for students into SQLite and reads back those that belong to the
 * current student and the active term. save() inserts each tracker, plus its term when one is set,
 * and advances a high-water timestamp kept in UtilityPreference, which getMostRecentTimeStamp()
 * returns. getTrackers() and delete() work on the same table that save() fills.
 */
package com.dravator.softportals.persistence.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravator.softportals.ApplicationSingleton;
import com.dravator.softportals.persistence.SchoolDb;
import com.dravator.softportals.persistence.entities.Tracker;

import java.util.List;

public class TrackerDao  	{
	
	Context context;
	SQLiteDatabase wDatabase, rDatabase;
	SchoolDb schoolDb;
	private UtilityPreference utilityPreference;
	

	/**
	 * Both database handles are opened here, so building the DAO already opens the database file.
	 */
	public TrackerDao(Context context) {
		this.context = context;
		this.schoolDb = new SchoolDb(context);
		wDatabase = schoolDb.getWritableDatabase();
		rDatabase = schoolDb.getReadableDatabase();
		this.utilityPreference = new UtilityPreference(context);
	}

	public synchronized SchoolDb getDb() {
		return schoolDb;
	}
	
	public void save(List<Tracker> trackers) {
		
		// Starts from the stored mark and keeps the largest stamp seen. For example, stored 100
		// with trackers stamped 90, 150 and 120 ends at 150, which is saved; an empty list writes
		// 100 back unchanged.
		long lastModified = utilityPreference.getHighestTrackerTimeStamp();

		//Save all trackers
		for(Tracker tracker : trackers) {
			
			if(tracker.getTimeStamp() > lastModified) lastModified = tracker.getTimeStamp();
			
			if(tracker.getTerm() != null)wDatabase.insert("poiuqasx", null, tracker.getTerm().getContentValues()); 
			wDatabase.insert("bntrpoi", null, tracker.getContentValues());
		}
		
		utilityPreference.setHighestTrackerTimeStamp(lastModified);
	}
	
	public Cursor getTrackers() {
		
		String []projection = {"_id", "eredfe", "popiuy", "nmqaoi"};
		// Filters by the stored current student's ID and by the term ID that ApplicationSingleton
		// reports as active for that student's center, newest first. The caller owns the returned
		// cursor and must close it.
		return rDatabase.query("bntrpoi", projection, "nbcxzasp=? AND " +
				"nmnbg=?", new String[]{ String.valueOf(utilityPreference.getCurrentStudent()
						.getStudentID()), String.valueOf(ApplicationSingleton.getInstance(context).getActiveTerm(utilityPreference
								.getCurrentStudent().getCenter()).getTermID())},
				null, null, "zxcvcx DESC");
	}
	
	/**
	 * Returns the number of rows removed, which is 0 when no row has that _id.
	 */
	public int delete(long id) {
		
		return wDatabase.delete("bntrpoi", "_id=?", new String[]{String.valueOf(id)});
	}
	
	public long getMostRecentTimeStamp() {
		return utilityPreference.getHighestTrackerTimeStamp();
	}
	
	
	
}
