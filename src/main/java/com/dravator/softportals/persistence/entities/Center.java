/*
 * Represents a center both as a Gson-mapped object and as a row in a SQLite table.
 * getTableCreationSQL() builds the table from the column-name constants, and getContentValues()
 * fills a row using those same constants. Derived values are written instead of some raw fields: a
 * normalized website, a 1/0 bursary flag, and a logo name rather than the base64 data.
 */
package com.dravator.softportals.persistence.entities;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Entity representing a center
 *
 */
public class Center {
	
	@Expose
	@SerializedName(value = "CenterID")
	private short centerId;

	@Expose
	private String name;
	
	@Expose
	private String email;
	
	@Expose
	private String phoneNumbers;
	
	@Expose
	private String website;
	
	@Expose
	private String address;
	
	@Expose
	private long lastModified;

	@Expose
	private boolean usesBursary;
	
	@Expose
	private String logo64;

	/**
	 * Column names used both by the CREATE TABLE statement and by getContentValues; renaming one
	 * changes both.
	 */
	public static final String ADDRESS = "zawwrer";
	public static final String LAST_MODIFIED = "khjyeww";
	public static final String NAME = "mmnnhggfrerere";
	public static final String USES_BURSARY = "uytqwedss";
	public static final String CENTER_ID = "juyrt";
	public static final String EMAIL = "mjhgfd";
	public static final String PHONE_NUMBERS = "pouy";
	public static final String WEBSITE = "website";

	public static final String TABLE_NAME = "mnffeqoi";
	public static final String LOGO_URL = "khjgrr";

	/**
	 * The twelve format arguments fill the twelve placeholders in order, so adding a column needs
	 * a placeholder and an argument in the same position. UNIQUE on the center ID with ON CONFLICT
	 * REPLACE means inserting a center whose ID already exists replaces the old row.
	 */
	public static final String getTableCreationSQL() {

		return String
				.format("CREATE TABLE %s (%s INTEGER  PRIMARY KEY AUTOINCREMENT,%s INTEGER,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s INTEGER,  %s INTEGER(1),%s TEXT , UNIQUE (%s) ON CONFLICT REPLACE) ",
						TABLE_NAME, BaseColumns._ID, CENTER_ID, NAME, PHONE_NUMBERS,
						EMAIL, WEBSITE, ADDRESS, LAST_MODIFIED,  USES_BURSARY, LOGO_URL,
						CENTER_ID);

	}

	/**
	 * _id is left out so SQLite assigns it. The website is read through getWebsite, so the stored
	 * value has a scheme. The logo column receives the name from getLogoUrl, not logo64.
	 */
	public ContentValues getContentValues() {

		ContentValues values = new ContentValues();
		values.put(CENTER_ID, getCenterId());
		values.put(EMAIL, getEmail());
		values.put(PHONE_NUMBERS, getPhoneNumbers());
        values.put(WEBSITE, getWebsite());
		values.put(ADDRESS, getAddress());
        values.put(LAST_MODIFIED, getLastModified());
		values.put(NAME, getName());
		values.put(USES_BURSARY, isUsesBursary() ? 1 : 0);
		values.put(LOGO_URL, getLogoUrl());

		return values;

	}


	public String getWebsite() {
		if(TextUtils.isEmpty(website)) return null;
		if(TextUtils.isEmpty(Uri.parse(website).getScheme()))
			website = "http://" +website;
		return website;
	}

	public short getCenterId() {
		return centerId;
	}

	public String getEmail() {
		return email;
	}

	public String getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(String phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public boolean isUsesBursary() {
		return usesBursary;
	}

	public void setUsesBursary(boolean usesBursary) {
		this.usesBursary = usesBursary;
	}

	public long getLastModified() {
		return lastModified;
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setCenterId(short centerId) {
		this.centerId = centerId;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLogo64() {
		return logo64;
	}

	/**
	 * Example: center 7 with a non-empty logo64 gives "logo_thumb_7"; an empty or null logo64
	 * gives null.
	 */
	public String getLogoUrl() {
		return !TextUtils.isEmpty(getLogo64()) ?
				"logo_thumb_" + getCenterId() : null;
	}


}
