/*
 * SQLiteOpenHelper for the local database named school at schema version 2. On first open it
 * creates eleven tables, each from the SQL text supplied by its entity class. Each DAO here builds
 * its own helper on this database and opens it.
 */
package com.dravator.softportals.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravator.softportals.persistence.entities.Center;
import com.dravator.softportals.persistence.entities.Incident;
import com.dravator.softportals.persistence.entities.LateComer;
import com.dravator.softportals.persistence.entities.Message;
import com.dravator.softportals.persistence.entities.Payment;
import com.dravator.softportals.persistence.entities.SchoolWork;
import com.dravator.softportals.persistence.entities.Student;
import com.dravator.softportals.persistence.entities.Subject;
import com.dravator.softportals.persistence.entities.Suggestion;
import com.dravator.softportals.persistence.entities.Term;
import com.dravator.softportals.persistence.entities.Tracker;

public class SchoolDb extends SQLiteOpenHelper {

    /**
     * Raising this makes Android call onUpgrade on devices that already have the database.
     * onCreate runs only when no database file exists yet.
     */
    public static final int DB_VERSION = 2;
    public static final String DB_NAME = "school";

    public SchoolDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper wraps onCreate in a transaction, so if one statement throws, none of
        // the eleven tables is kept.
        db.execSQL(Student.getTableCreationSQL());
        db.execSQL(Subject.getTableCreationSQL());
        db.execSQL(Term.getTableCreationSQL());
        db.execSQL(SchoolWork.getTableCreationSQL());
        db.execSQL(Message.getTableCreationSQL());
        db.execSQL(Tracker.getTableCreationSQL());
        db.execSQL(Payment.getTableCreationSQL());
        db.execSQL(Suggestion.getTableCreationSQL());
        db.execSQL(Center.getTableCreationSQL());
        db.execSQL(Incident.getTableCreationSQL());
        db.execSQL(LateComer.getTableCreationSQL());

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
