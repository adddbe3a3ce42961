/*
 * Holds the fields of an authentication response as Gson maps them from JSON. Each @SerializedName
 * ties a field to the JSON key shown in it, such as "access_token". There are no setters, so
 * values arrive only through deserialization. @Expose matters only when the Gson instance is
 * configured to require it.
 */
package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Entity to represent a successful authentication 
 *
 */
public class AcessToken {
	
	@Expose
	@SerializedName(value ="access_token" )
	private String accessToken;
	
	@Expose
	@SerializedName(value ="refresh_token" )
	private String refreshToken;
	
	@Expose
	@SerializedName(value ="expires_in" )
	private long expiration;

	@Expose
	@SerializedName(value ="client_id" )
	private String clientId;
	
	@Expose
	@SerializedName(value ="device_id" )
	private String deviceId;
	
	@Expose
	@SerializedName(value ="userName" )
	private String userName;

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public long getExpiration() {
		return expiration;
	}

	public String getClientId() {
		return clientId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getUserName() {
		return userName;
	}

	
}
