package com.dravator.softportals.persistence.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dravator.softportals.persistence.entities.AcessToken;

import java.util.UUID;

/**
 * Holds the login session: the OAuth tokens and their expiry, the user name (kept after a log out),
 * the password, this install's device id and the Firebase device token.
 */
public class SecurityPreference {

	private static String SECURITY_PREFERENCE = "security_preference";
	private static String ACCESS_TOKEN = "access_token";
	private static String REFRESH_TOKEN = "refresh_token";
	private static String TOKEN_EXPIRY_TIME = "token_expiry_time";
	private static String REMEMBER_ME = "remember_me";
	private static String USER_NAME = "user_name";
	private static String PASSWORD = "password";
	private static String DEVICE_ID = "device_id";
	private static String FIREBASE_DEVICE_TOKEN = "firebase_device_token";

	Context context;
	SharedPreferences preferences;

	public SecurityPreference(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(SECURITY_PREFERENCE, Context.MODE_PRIVATE);
	}

	public boolean isLoggedIn() {
		return !TextUtils.isEmpty(preferences.getString(ACCESS_TOKEN, null));
	}

	//The expiry is kept as the time the token was received plus its lifetime (expires_in seconds)

	public void saveToken(AcessToken token, boolean rememberMe) {

		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(ACCESS_TOKEN, token.getAccessToken());
		editor.putString(REFRESH_TOKEN, token.getRefreshToken());
		editor.putLong(TOKEN_EXPIRY_TIME, System.currentTimeMillis() + token.getExpiration() * 1000);
		editor.putBoolean(REMEMBER_ME, rememberMe);
		if (!TextUtils.isEmpty(token.getUserName())) editor.putString(USER_NAME, token.getUserName());

		editor.commit();
	}

	public String getToken() {
		return preferences.getString(ACCESS_TOKEN, null);
	}

	public String getRefreshToken() {
		return preferences.getString(REFRESH_TOKEN, null);
	}

	public long getTokenExpiryTime() {
		return preferences.getLong(TOKEN_EXPIRY_TIME, 0);
	}

	public String getUserName() {
		return preferences.getString(USER_NAME, null);
	}

	public void savePassword(String password) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PASSWORD, password);
		editor.commit();
	}

	//Made once and kept for the life of the install

	public String getDeviceId() {

		String deviceId = preferences.getString(DEVICE_ID, null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(DEVICE_ID, deviceId);
			editor.commit();
		}
		return deviceId;
	}

	public String getFirebaseDeviceToken() {
		return preferences.getString(FIREBASE_DEVICE_TOKEN, null);
	}

	public void saveFirebaseDeviceToken(String deviceToken) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(FIREBASE_DEVICE_TOKEN, deviceToken);
		editor.commit();
	}

	//Ends the session; the user name, device id and Firebase token stay

	public void logOut() {

		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(ACCESS_TOKEN);
		editor.remove(REFRESH_TOKEN);
		editor.remove(TOKEN_EXPIRY_TIME);
		editor.remove(PASSWORD);
		editor.commit();
	}

}
