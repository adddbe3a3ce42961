/*
 * Reads user settings from the app's default SharedPreferences, with a fallback when a key is
 * absent. The four notification toggles default to true and the two hide options default to false.
 * initPreferences fills in the defaults declared in root_preferences.
 */
package com.dravator.softportals.persistence.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dravator.softportals.R;

public class AppPreference {

    SharedPreferences preference;
    Context context;

    public AppPreference(Context context) {
        this.context = context;
        preference = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean shouldHideOldStudents() {
        return preference.getBoolean("hide_old_students", false);
    }

    public boolean isNotificationEnabled() {
        return preference.getBoolean("notifications_new_message", true);
    }

    public boolean isLoggedOutNotificationEnabled() {
        return preference.getBoolean("notifications_logged_out", true);
    }

    public boolean isHomeworkNotificationEnabled() {
        return preference.getBoolean("notifications_new_homework", true);
    }

    public boolean isNotificationVibrateEnabled() {
        return preference.getBoolean("notifications_new_message_vibrate", true);
    }

    public boolean shouldHideLoginUsername() {
        return preference.getBoolean("hide_login_username", false);
    }

    public String getNotificationRingTone() {
        // With no stored choice, returns only the path part of the system default notification
        // sound URI, not the full URI.
        return preference.getString("notifications_new_message_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.getPath());
    }

    public void setNotificationRingTone(String ringTone) {
        // commit writes synchronously before returning, so a read right after this sees the new
        // value.
        preference.edit().putString("notifications_new_message_ringtone", ringTone).commit();
    }

    public final void initPreferences() {
        // With readAgain false, the XML defaults are applied only if they have not been applied
        // before, so values the user changed are not overwritten.
        PreferenceManager.setDefaultValues(context, R.xml.root_preferences, false);
    }
}
