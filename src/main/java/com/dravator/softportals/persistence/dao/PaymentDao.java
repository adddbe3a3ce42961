/*
 * Persists payments into table jhyttre and lists them joined with the student table hyytr,
 * optionally limited to the current student. As in the other DAOs, save raises a stored high-water
 * timestamp that getMostRecentTimeStamp returns.
 */
package com.dravator.softportals.persistence.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravator.softportals.persistence.SchoolDb;
import com.dravator.softportals.persistence.entities.Payment;

import java.util.List;

public class PaymentDao {


    SchoolDb schoolDb;
    SQLiteDatabase wDatabase, rDatabase;
    Context context;
    private UtilityPreference utilityPreference;

    public PaymentDao(Context context) {
        this.context = context;
        schoolDb = new SchoolDb(context);
        wDatabase = schoolDb.getWritableDatabase();
        rDatabase = schoolDb.getReadableDatabase();
        utilityPreference = new UtilityPreference(context);
    }

    public synchronized SchoolDb getDb() {
        return schoolDb;
    }

    public void save(List<Payment> payments) {
        // The mark starts from the stored value. For example, stored 500 with payments at 400 and
        // 600 ends at 600, and an empty list leaves 500.
        long highestPaymentTimeStamp = utilityPreference.getHighestPaymentTimeStamp();
        for (Payment payment : payments) {
            if (payment.getTimeStamp() > highestPaymentTimeStamp) {
                highestPaymentTimeStamp = payment.getTimeStamp();
            }
            wDatabase.insert("jhyttre", null, payment.getContentValues());
        }
        utilityPreference.setHighestPaymentTimeStamp(highestPaymentTimeStamp);
    }

    /**
     * Twelve names fill the SELECT list. The join on pa.bgxzass=st.hjqawert drops payments with no
     * matching student, and the current-student filter is added only when currentStudentOnly is
     * true. Rows come sorted by oiuytthgg descending.
     */
    public Cursor getPayments(boolean currentStudentOnly) {
        String query = String.format("SELECT pa.%s,pa.%s, %s, %s, %s," +
                        "%s, %s, %s,%s," +
                        "%s,%s,%s" +
                        " FROM %s pa " +
                        "JOIN %s st ON pa.%s=st.%s" +
                        (currentStudentOnly ? " WHERE pa.bgxzass=" + utilityPreference.getCurrentStudent().getStudentID() : "") +
                        " ORDER BY %s DESC;",
                "_id",
                "nbgrew",
                "jkkhgggg",
                "nmhhgfr",
                "mnbbvbbgg",
                "bnvase",
                "zxtygl",
                "mkjure",
                "nbbvfde",
                "mnbbvggf",
                "mnbhgf",
                "remarks",
                "jhyttre",
                "hyytr", "bgxzass", "hjqawert",
                "oiuytthgg");
        return rDatabase.rawQuery(query, null);
    }

    /**
     * Returns the number of rows removed, or 0 if no payment has that row id.
     */
    public int delete(long paymentID) {
        return wDatabase.delete("jhyttre", "_id=?",
                new String[]{String.valueOf(paymentID)});
    }

    public long getMostRecentTimeStamp() {
        return utilityPreference.getHighestPaymentTimeStamp();
    }
}
