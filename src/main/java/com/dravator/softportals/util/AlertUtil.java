package com.dravator.softportals.util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.dravator.softportals.R;

/**
 * Alerts shown to the user about the state of the connection.
 */
public class AlertUtil {

    public static void notifyInternetUnavailable(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_network_failure)
                .setMessage(R.string.message_network_failure)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
