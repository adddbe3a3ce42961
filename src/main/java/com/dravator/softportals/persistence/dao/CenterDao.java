/*
 * Stores and queries center rows in table mnffeqoi and keeps the newest lastModified value saved
 * in UtilityPreference as a high-water mark. save inserts each center, writes any base64 logo to
 * disk, then stores the raised mark. Lookups match column juyrt against the short center id. The
 * bursary flag is column uytqwedss, read as true when greater than zero.
 */
package com.dravator.softportals.persistence.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dravator.softportals.persistence.SchoolDb;
import com.dravator.softportals.persistence.entities.Center;
import com.dravator.softportals.util.AppUtil;

import java.util.List;

public class CenterDao {

    private SchoolDb schoolDb;
    private SQLiteDatabase wDatabase;
    private Context context;
    private UtilityPreference utilityPreference;


    public CenterDao(Context context) {
        this.context = context;
        schoolDb = new SchoolDb(context);
        wDatabase = schoolDb.getWritableDatabase();
        utilityPreference = new UtilityPreference(context);
    }

    public synchronized SchoolDb getDb() {
        return schoolDb;
    }

    public void save(List<Center> centers) {
        // The mark starts from the stored value, so it only rises. For example, stored 100 with
        // centers at 90 and 150 ends at 150, and an empty list writes 100 back unchanged.
        long highestCenterTimeStamp = utilityPreference.getHighestCenterTimeStamp();
        for (Center center : centers) {
            if (center.getLastModified() > highestCenterTimeStamp) {
                highestCenterTimeStamp = center.getLastModified();
            }
            wDatabase.insert("mnffeqoi", null, center.getContentValues());
            // The logo is saved only when base64 data came with the center; the logo URL is passed
            // along with it.
            if (!TextUtils.isEmpty(center.getLogo64()))
                AppUtil.savePictureToDisk(context, center.getLogo64(), center.getLogoUrl());
        }
        // Stored once after the loop. If an exception occurs partway, the old mark stays, but rows
        // inserted earlier remain.
        utilityPreference.setHighestCenterTimeStamp(highestCenterTimeStamp);
    }

    /**
     * Returns every center row with a fixed column set; the caller must close the cursor.
     */
    public Cursor getCenters() {
        String[] projection = {
                "_id",
                "juyrt",
                "mjhgfd",
                "mmnnhggfrerere",
                "khjgrr",
                "pouy",
                "website",
                "zawwrer",
                "uytqwedss"};
        return wDatabase.query("mnffeqoi", projection, null, null, null, null, null);
    }

    public Cursor getCenters(String[] projection) {
        return wDatabase.query("mnffeqoi", projection, null, null, null, null, null);
    }

    public Cursor getCenter(short centerId) {

        String[] projection = {
                "_id",
                "mmnnhggfrerere",
                "khjgrr",
                "juyrt",
                "mjhgfd",
                "pouy",
                "zawwrer",
                "website",
                "uytqwedss"};
        String selection = String.format("%s=?", "juyrt");
        return wDatabase.query("mnffeqoi", projection, selection,
                new String[]{String.valueOf(centerId)}, null, null, null);
    }

    /**
     * Builds a Center from the first matching row, copying only email, phone numbers, website and
     * the bursary flag. Returns null when nothing matches, and closes the cursor either way.
     */
    public Center getCenterObj(short centerId) {

        Cursor cursor = getCenter(centerId);
        Center center = null;
        if (cursor.moveToFirst()) {
            center = new Center();
            center.setEmail(cursor.getString(cursor.getColumnIndex("mjhgfd")));
            center.setPhoneNumbers(cursor.getString(cursor.getColumnIndex("pouy")));
            center.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
            center.setUsesBursary(cursor.getInt(cursor.getColumnIndex("uytqwedss")) > 0);
        }
        cursor.close();
        return center;
    }

    /**
     * Starts at true, so a center id with no stored row is reported as using a bursary.
     */
    public boolean isUsesBursary(short centerId) {

        String[] projection = {
                "_id",
                "juyrt",
                "mjhgfd",
                "pouy",
                "zawwrer",
                "website",
                "uytqwedss"};
        String selection = String.format("%s=?", "juyrt");
        Cursor cursor = wDatabase.query("mnffeqoi", projection, selection,
                new String[]{String.valueOf(centerId)}, null, null, null);
        boolean usesBursary = true;
        if (cursor.moveToFirst()) {
            usesBursary = cursor.getInt(cursor.getColumnIndex("uytqwedss")) > 0;
        }
        cursor.close();
        return usesBursary;
    }

    /**
     * True if any stored center has a nonzero uytqwedss. It stops at the first such row, and an
     * empty table gives false.
     */
    public boolean isUsesBursary() {

        String[] projection = {
                "_id",
                "juyrt",
                "mjhgfd",
                "pouy",
                "zawwrer",
                "website",
                "uytqwedss"};
        Cursor cursor = wDatabase.query("mnffeqoi", projection, null, null, null, null, null);
        boolean usesBursary = false;
        while (cursor.moveToNext()) {
            usesBursary = cursor.getInt(cursor.getColumnIndex("uytqwedss")) > 0;
            if (usesBursary) {
                break;
            }
        }
        cursor.close();
        return usesBursary;
    }

    public long getMostRecentTimeStamp() {
        return utilityPreference.getHighestCenterTimeStamp();
    }
}
