/*
 * Holds the minimum version, latest version and deadline for the app. UtilityPreference writes and
 * reads these under literal keys that equal the string constants declared here. Fields carry
 * @Expose for Gson.
 */
package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class AppVersion {

    /**
     * Endpoint that this version data belongs to.
     */
    public static final String SERVICE_ADDRESS = "https://api.schoolapp.example/api/appversion";

	public static final String MIN_VERSION = "min_version";
	public static final String LATEST_VERSION = "latest_version";
	public static final String DEADLINE = "deadline";

	@Expose
	private float minVersion;
	
	@Expose
	private float latestVersion;
	
	@Expose
	private Date deadline;

	
	public float getMinVersion() {
		return minVersion;
	}

	public float getLatestVersion() {
		return latestVersion;
	}

	public Date getDeadline() {
		return deadline;
	}

	public void setMinVersion(float minVersion) {
		this.minVersion = minVersion;
	}

	public void setLatestVersion(float latestVersion) {
		this.latestVersion = latestVersion;
	}

	public void setDeadline(Date deadline) {
		this.deadline = deadline;
	}

	
	
}
