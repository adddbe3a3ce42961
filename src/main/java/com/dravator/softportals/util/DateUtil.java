/*
 * Converts timestamp strings in the form yyyy-MM-dd'T'HH:mm:ss. formatDate shifts a UTC value into
 * the device time zone, and parseExact reads a value as device-local time. toTimeStamp chains
 * formatDate into a local parse to get epoch milliseconds. Failures come back as an empty string,
 * null or 0 instead of an exception.
 */
package com.dravator.softportals.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    // Converts a UTC timestamp string into the same format in the device's time zone.
    public static String formatDate(Context context, String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        try {
            // The output formatter keeps the default zone, so on a UTC+2 device
            // "2020-01-01T12:00:00" becomes "2020-01-01T14:00:00".
            return outputFormatter.format(sdf.parse(date));
        } catch (Exception e) {
            // Any failure, including null or malformed input, yields an empty string.
            return "";
        }
    }

    public static Date parseExact(String date) {
        // No zone is set, so the text is read as device-local time.
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            return input.parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    public static long toTimeStamp(Context context, String date) {
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            // Reading the local text back in the local zone gives the epoch millis of the original
            // UTC instant. An empty string from formatDate throws ParseException here and ends as
            // 0.
            Date d = input.parse(formatDate(context, date));
            return d.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
