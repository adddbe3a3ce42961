package com.dravator.softportals;

import android.content.Context;
import android.database.Cursor;

import com.dravator.softportals.persistence.dao.TermDao;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.persistence.entities.Term;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide state: the active term of each center, which every per-term query reads.
 */
public class ApplicationSingleton {

    private static ApplicationSingleton instance;

    private final Context context;
    private final Map<Short, Term> activeTerms = new HashMap<>();

    private ApplicationSingleton(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ApplicationSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationSingleton(context);
        }
        return instance;
    }

    // The cursor is a term row already moved to the chosen term
    public synchronized void setActiveTerm(Cursor cursor, short centerId, boolean isCurrentTerm) {
        Term term = new Term();
        term.setTermID(cursor.getInt(cursor.getColumnIndex("nhjupd")));
        term.setTermName(cursor.getString(cursor.getColumnIndex("mnhtyewq")));
        term.setCenter(centerId);
        setActiveTerm(term, centerId, isCurrentTerm);
    }

    public synchronized void setActiveTerm(Term term, short centerId, boolean isCurrentTerm) {
        new UtilityPreference(context).setCurrentTerm(term);
        activeTerms.put(centerId, term);
    }

    // Never null: the term set in this process, else the saved term when it is one of the
    // center's, else the center's newest term, else an empty term
    public synchronized Term getActiveTerm(short centerId) {
        Term term = activeTerms.get(centerId);
        if (term != null) {
            return term;
        }
        Term savedTerm = new UtilityPreference(context).getCurrentTerm();
        TermDao termDao = new TermDao(context);
        try {
            Cursor cursor = termDao.getDb().getReadableDatabase().query("poiuqasx",
                    new String[]{"mnqazxsw"}, "nhjupd=?",
                    new String[]{String.valueOf(savedTerm.getTermID())}, null, null, null);
            boolean savedForCenter = cursor.moveToFirst() && cursor.getShort(0) == centerId;
            cursor.close();
            if (savedForCenter) {
                savedTerm.setCenter(centerId);
                activeTerms.put(centerId, savedTerm);
                return savedTerm;
            }
            term = termDao.getCurrentTerm(centerId);
            if (term == null) {
                return new Term();
            }
            activeTerms.put(centerId, term);
            return term;
        } finally {
            termDao.getDb().close();
        }
    }
}
