/*
 * Describes a document available to the subscriber: file name and type, title, description, class
 * name, creation time as a string, and an ID read from the "DocumentID" key. Gson fills the
 * fields, and only getters are provided.
 */
package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Entity that represents a document file for the subscriber
 *
 */
public class Document {

    /**
     * Base endpoint that ends with a slash.
     */
    public static final String SERVICE_ADDRESS = "https://api.schoolapp.example/api/document/";

	@Expose
	private String fileName;
	
	@Expose
	private String fileType;
	
	@Expose
	private String timeCreated;
	
	@Expose
	private String className;
	
	@Expose
	private String description;
	
	@Expose
	private String title;
	
	@Expose
	@SerializedName(value = "DocumentID")
	private long documentId;
	
	@Expose
	private long timeStamp;

	public String getFileName() {
		return fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public String getTimeCreated() {
		return timeCreated;
	}

	public String getClassName() {
		return className;
	}

	public String getDescription() {
		return description;
	}

	public String getTitle() {
		return title;
	}

	public long getDocumentId() {
		return documentId;
	}
}
