/*
 * Wraps one private SharedPreferences file that holds a snapshot of the selected student, the
 * selected term, one high-water sync timestamp per record type, and app-version data. Every setter
 * opens an editor, writes, and calls commit(), so the write has finished before the method
 * returns. Getters return fixed defaults when a key was never written. setCurrentStudent(long)
 * loads the row through StudentDao and then copies it via the Cursor overload.
 */
package com.dravator.softportals.persistence.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.dravator.softportals.persistence.entities.AppVersion;
import com.dravator.softportals.persistence.entities.Student;
import com.dravator.softportals.persistence.entities.Term;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class UtilityPreference {

	public static String CURRENT_STUDENT_LAST_NAME = "current_student_last_name";
	public static String CURRENT_STUDENT_FIRST_NAME = "current_student_first_name";

	/**
	 * Keys for the per-type timestamps; each matching getter returns 0 until its setter has run
	 * once.
	 */
	private final String MESSAGE_STAMP =  "message_stamp";
	private final String LATE_COMER_STAMP =  "kjhdyyydyyy";
	private final String SCHOOLWORK_STAMP =  "schoolwork_stamp";
	private final String TRACKER_STAMP =  "tracker_stamp";
	private final String PAYMENT_STAMP = "payment_stamp";
	private final String INCIDENT_STAMP = "incident_stamp";
	private final String SUGGESTION_STAMP = "suggestion_stamp";
	private final String CENTER_STAMP = "center_stamp";
	private final String STUDENT_STAMP ="student_stamp";
	
	private static String CURRENT_STUDENT_ID = "current_student_id";
	private static String CURRENT_STUDENT_MIDDLE_NAME = "current_student_middle_name";
	private static String CURRENT_STUDENT_CENTER = "current_center";
	private static String CURRENT_STUDENT_PIX_URL = "current_student_pix_url";
	/**
	 * Name of the preferences file, opened with MODE_PRIVATE in the constructor.
	 */
	private static String UTILITY_PREFERENCE = "utility_preference";
	private static String CURRENT_TERM_ID ="current_term_id";
	private static String CURRENT_TERM_NAME ="current_term_name";

	private static String LATEST_PLAYSTORE_APP_VERSION ="app_v_latest";

	private static String APP_VERSION_EXPIRED = "app_v_expired";
	
	Context context;
	SharedPreferences preferences;

	public UtilityPreference(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(UTILITY_PREFERENCE, Context.MODE_PRIVATE);
	}
	
	public void setLatestVersion(AppVersion version) {

		SharedPreferences.Editor editor = preferences.edit();

		editor.putFloat("latest_version", version.getLatestVersion());
		editor.putFloat("deadline", version.getMinVersion());

		editor.putString("deadline",
				DateFormat.getDateInstance().format(version.getDeadline()));

		editor.commit();
	}

	public AppVersion setLatestVersion() {

		AppVersion appVersion = new AppVersion();

		appVersion.setMinVersion(preferences.getFloat("deadline", 1));
		appVersion.setLatestVersion(preferences.getFloat("latest_version", 1));

		try {
			Date date = DateFormat.getDateInstance().parse(
					preferences.getString("latest_version", null));
			appVersion.setDeadline(date);
		} catch (ParseException e) {
		}

		return appVersion;
	}
	
	
	/**
	 * Reads from the cursor's current row, so the caller must already have moved it onto a row
	 * that has both term columns.
	 */
	public void setCurrentTerm(Cursor cursor) {
		
		SharedPreferences.Editor editor = preferences.edit();

		editor.putInt(CURRENT_TERM_ID, cursor.getInt(cursor.getColumnIndex("nhjupd")));
		editor.putString(CURRENT_TERM_NAME, cursor.getString(cursor.getColumnIndex("mnhtyewq")));
		editor.commit();
	}
	

	/**
	 * Writes the same two keys as the Cursor overload, so whichever runs last decides the stored
	 * term.
	 */
	public void setCurrentTerm(Term term) {
		
		SharedPreferences.Editor editor = preferences.edit();

		editor.putInt(CURRENT_TERM_ID, term.getTermID());
		editor.putString(CURRENT_TERM_NAME, term.getTermName());
		editor.commit();
	}

	/**
	 * Builds a new Term on each call; when nothing is stored it has ID 0 and a null name.
	 */
	public Term getCurrentTerm() {

		Term term = new Term();
		term.setTermID(preferences.getInt(CURRENT_TERM_ID, 0));
		term.setTermName(preferences.getString(CURRENT_TERM_NAME, null));
		return term;
	}
	
	
	/**
	 * Builds a new Student on each call from the stored snapshot. The defaults differ by field: ID
	 * 0, first name " ", last name null, middle name "", center 0, picture null. The center is
	 * stored as an int and narrowed to short here.
	 */
	public Student getCurrentStudent() {
		
		Student student = new Student();
		student.setStudentID(preferences.getInt(CURRENT_STUDENT_ID, 0));
		student.setFirstName(preferences.getString(CURRENT_STUDENT_FIRST_NAME, " "));
		student.setLastName(preferences.getString(CURRENT_STUDENT_LAST_NAME, null));
		student.setMiddleName(preferences.getString(CURRENT_STUDENT_MIDDLE_NAME, ""));
		student.setCenter((short)preferences.getInt(CURRENT_STUDENT_CENTER, 0));
		student.setPictureUrl(preferences.getString(CURRENT_STUDENT_PIX_URL, null));
		
		return student;
	}

	//Returns student name properly formatted as last name first name and then middle name

    public String getCurrentStudentFullName(boolean appendMiddleName) {

        // Example: last "Ade", first "Bola", middle "Chi" gives "Ade Bola Chi" when
        // appendMiddleName is true and "Ade Bola" when false. An empty middle name is never
        // appended.
        Student student = getCurrentStudent();
        String name =  student.getLastName() + " " + student.getFirstName();

        if(appendMiddleName && !TextUtils.isEmpty(student.getMiddleName())) name +=" " + student.getMiddleName();

        return name;

    }


	
	/**
	 * An ID of 0 returns at once and leaves the stored student untouched. When the lookup finds no
	 * row, moveToFirst() is false and the preferences stay unchanged. The cursor and the
	 * StudentDao's database are closed either way.
	 */
	public void setCurrentStudent(long studentId) {
		if(studentId == 0) return;
		
		StudentDao dao = new StudentDao(context);
		Cursor cursor = dao.getStudentCursor(studentId);
		if(cursor.moveToFirst())
			setCurrentStudent(cursor);
		
		cursor.close();
		dao.getDb().close();
		
	}
	
	
	/**
	 * Copies the cursor's current row into six keys in one commit, so the caller must have
	 * positioned the cursor first.
	 */
	public void setCurrentStudent(Cursor cursor) {
		
		SharedPreferences.Editor editor = preferences.edit();

		editor.putInt(CURRENT_STUDENT_ID, cursor.getInt(cursor.getColumnIndex("hjqawert")));
		editor.putInt(CURRENT_STUDENT_CENTER, cursor.getInt(cursor.getColumnIndex("mnbgfr")));
		editor.putString(CURRENT_STUDENT_FIRST_NAME, cursor.getString(cursor.getColumnIndex("bnvase")));
		editor.putString(CURRENT_STUDENT_LAST_NAME, cursor.getString(cursor.getColumnIndex("zxtygl")));
		editor.putString(CURRENT_STUDENT_MIDDLE_NAME, cursor.getString(cursor.getColumnIndex("mkjure")));
		editor.putString(CURRENT_STUDENT_PIX_URL, cursor.getString(cursor.getColumnIndex("vbfrpoy")));
		
		editor.commit();
		
		
	}
	
	/**
	 * Each set/get pair below stores one timestamp under its own key. Setters overwrite without
	 * comparing, so any maximum must be worked out by the caller, as TrackerDao.save does.
	 */
	public void setHighestSchoolWorkTimeStamp(long last) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(SCHOOLWORK_STAMP, last);
		editor.commit();
	}
	
	public long getHighestSchoolWorkTimeStamp() {
		
		return preferences.getLong(SCHOOLWORK_STAMP, 0);
	}
	
	
	public void setHighestMessageTimeStamp(long last) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(MESSAGE_STAMP, last);
		editor.commit();
	}
	

	public long getHighestMessageTimeStamp() {
		
		return preferences.getLong(MESSAGE_STAMP, 0);
	}
	
	public void setHighestLateComerTimeStamp(long last) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(LATE_COMER_STAMP, last);
		editor.commit();
	}

	public long getHighestLateComerTimeStamp() {
		
		return preferences.getLong(LATE_COMER_STAMP, 0);
	}
	
	public void setHighestSuggestionTimeStamp(long last) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(SUGGESTION_STAMP, last);
		editor.commit();
	}

	public long getHighestSuggestionTimeStamp() {
		
		return preferences.getLong(SUGGESTION_STAMP, 0);
	}
	
	public void setHighestStudentTimeStamp(long last) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(STUDENT_STAMP, last);
		editor.commit();
	}

	public long getHighestStudentTimeStamp() {
		
		return preferences.getLong(STUDENT_STAMP, 0);
	}
	
	public long getHighestTrackerTimeStamp() {
		
		return preferences.getLong(TRACKER_STAMP, 0);
	}

	public void setHighestTrackerTimeStamp(long last) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(TRACKER_STAMP, last);
		editor.commit();
	}
	
	public long getHighestPaymentTimeStamp() {

		return preferences.getLong(PAYMENT_STAMP, 0);
	}
	
	public void setHighestPaymentTimeStamp(long last) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(PAYMENT_STAMP, last);
		editor.commit();
	}


	public long getHighestIncidentTimeStamp() {

		return preferences.getLong(INCIDENT_STAMP, 0);
	}


	public void setHighestIncidentTimeStamp(long last) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(INCIDENT_STAMP, last);
		editor.commit();
	}


	public long getHighestCenterTimeStamp() {

		return preferences.getLong(CENTER_STAMP, 0);
	}


	public void setHighestCenterTimeStamp(long last) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(CENTER_STAMP, last);
		editor.commit();
	}



	/**
	 * Returns 0 until setLatestAppVersionNumber has stored a value.
	 */
	public  int getLatestAppVersionNumber() {
		return preferences.getInt(LATEST_PLAYSTORE_APP_VERSION, 0);
	}


	public void setLatestAppVersionNumber(int latestVersionNumber) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(LATEST_PLAYSTORE_APP_VERSION, latestVersionNumber);
		editor.commit();
	}


	/**
	 * Returns false until setAppVersionExpired has stored a value.
	 */
	public boolean hasAppVersionExpired() {
		return preferences.getBoolean(APP_VERSION_EXPIRED, false);
	}

	public void setAppVersionExpired(boolean hasExpired) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(APP_VERSION_EXPIRED, hasExpired);
		editor.commit();
	}


}
