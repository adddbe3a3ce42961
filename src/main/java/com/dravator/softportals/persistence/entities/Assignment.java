/*
 * Read-only Gson entity for an assignment tied to a student: title, subject, question text and
 * student details. Values are filled by deserialization only, since no setters exist.
 */
package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;

/**
 * Entity to represent an assignment related to a student
 *
 */
public class Assignment {
	
	/**
	 * Endpoint that this entity belongs to.
	 */
	public static final String SERVICE_ADDRESS = "https://api.schoolapp.example/api/schoolwork/subscriber/assignment";
	@Expose
	private long studentID;
	
	@Expose
	private String studentName;
	
	 @Expose
	private String questions;
	 
	 @Expose
	private String title;
	 
	 @Expose
	private String subjectName ;

	public long getStudentID() {
		return studentID;
	}

	public String getStudentName() {
		return studentName;
	}

	public String getQuestions() {
		return questions;
	}

	public String getTitle() {
		return title;
	}

	public String getSubjectName() {
		return subjectName;
	}

	
}
