/*
 * Pulls new incidents, messages, trackers, late-comer records and school work from the server and
 * writes them to the local database through one DAO per kind. Callers use the static sync methods,
 * which start the service with one action string. onHandleIntent passes that action to sync, which
 * runs the matching save method, or all five in turn for an action it doesn't recognise. Each save
 * method returns at once unless the user is logged in; otherwise it reads the newest stored
 * timestamp from its DAO and hands it, with a success and an error listener, to an HTTP helper.
 * Both listeners close that DAO's database, so the database stays open from the timestamp read
 * until the reply arrives.
 */
package com.dravator.softportals.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dravator.softportals.http.HttpBallot;
import com.dravator.softportals.http.HttpIncident;
import com.dravator.softportals.http.HttpLateComer;
import com.dravator.softportals.http.HttpMessage;
import com.dravator.softportals.http.HttpSchoolWork;
import com.dravator.softportals.http.HttpTracker;
import com.dravator.softportals.persistence.dao.AppPreference;
import com.dravator.softportals.persistence.dao.IncidentDao;
import com.dravator.softportals.persistence.dao.LateComerDao;
import com.dravator.softportals.persistence.dao.MessageDao;
import com.dravator.softportals.persistence.dao.SchoolDao;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.persistence.dao.TrackerDao;
import com.dravator.softportals.persistence.entities.Ballot;
import com.dravator.softportals.persistence.entities.Incident;
import com.dravator.softportals.persistence.entities.LateComer;
import com.dravator.softportals.persistence.entities.Message;
import com.dravator.softportals.persistence.entities.SchoolWork;
import com.dravator.softportals.persistence.entities.Tracker;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

import java.util.Arrays;
import java.util.List;

/**
 * This class runs in the background to load data from the school server.
 * It retrieves any updates that are made on the server since the most recent
 * locally stored item and saves them to the local database.
 * */
public class SchoolService extends IntentService {

    /**
     * Serves as both the log tag and the worker thread name passed to IntentService in the
     * constructor.
     */
    private static final String TAG =  SchoolService.class.getSimpleName();

    public static final int NEW_WORK_NOTE_ID = 100;
    public static final int NEW_MESSAGE_NOTE_ID = 101;
    public static final int NEW_TRACK_NOTE_ID = 102;
    public static final int NEW_BALLOT_NOTE_ID = 103;
    public static final int NEW_FEE_NOTE_ID = 104;
    public static final int NEW_LOB_NOTE_ID = 105;
    public static final int NEW_DOCUMENT_NOTE_ID = 106;
    public static final int NEW_ASSIGNMENT_NOTE_ID = 107;
    public static final int NEW_REPORT_SHEET_NOTE_ID = 108;
    public static final int PAYMENT_CONFIRMED_NOTE_ID = 109;
    public static final int NEW_INCIDENT_NOTE_ID = 110;
    public static final int NEW_LATE_COMER_NOTE_ID = 111;

    private Gson mGson;

    private AppUtil mAppUtil;
    private SecurityPreference mSecurityPreference;
    private AppPreference mAppPreference;

    /**
     * Intent action strings that sync compares against; any other action takes its default branch
     * and syncs every kind.
     */
    public static final String ACTION_TRACKER = "tracker";
    public static final String ACTION_MESSAGE = "message";
    public static final String ACTION_INCIDENT = "incident";
    public static final String ACTION_LATE_COMER = "late_comer";
    public static final String ACTION_SCHOOL_WORK = "schoolwork";

    /**
     * The system creates the service through this no-argument constructor; IntentService uses the
     * name for its worker thread.
     */
    public SchoolService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAppUtil = new AppUtil(this);
        mSecurityPreference = new SecurityPreference(this);
        mGson = GsonManager.getGson();
        mAppPreference = new AppPreference(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time; a null
        // intent is ignored.
        if (intent != null)
            sync(intent.getAction());
    }

    /**
     * The five static helpers each start the service with one action, so callers never build the
     * Intent themselves.
     */
    public static void syncIncidents(Context context) {
        startSchoolService(context, ACTION_INCIDENT);
    }

    public static void syncMessages(Context context) {
        startSchoolService(context, ACTION_MESSAGE);
    }

    public static void syncTrackers(Context context) {
        startSchoolService(context, ACTION_TRACKER);
    }

    public static void syncLateComers(Context context) {
        startSchoolService(context, ACTION_LATE_COMER);
    }

    public static void syncSchoolWork(Context context) {
        startSchoolService(context, ACTION_SCHOOL_WORK);
    }

    /**
     * Picks the work from the action; for example, ACTION_TRACKER runs only saveTrackers, while an
     * unknown action runs messages, school work, trackers, late comers and incidents in that
     * order.
     */
    private void sync(String what) {
        switch (what) {
            case ACTION_INCIDENT:
                saveIncidents();
                break;
            case ACTION_MESSAGE:
                saveMessages();
                break;
            case ACTION_TRACKER:
                saveTrackers();
                break;
            case ACTION_LATE_COMER:
                saveLateComers();
                break;
            case ACTION_SCHOOL_WORK:
                saveSchoolWorks();
                break;
            default:
                saveMessages();
                saveSchoolWorks();
                saveTrackers();
                saveLateComers();
                saveIncidents();
        }
    }

    /**
     * Uses an explicit intent to this class, so the action only selects the work and is not used
     * to resolve the component; repeated calls queue and run one after another.
     */
    private static void startSchoolService(Context context, String action) {
        Intent intent = new Intent(context, SchoolService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * The other save methods follow the same steps for their own entity and DAO.
     */
    public void saveIncidents() {
        if (!mSecurityPreference.isLoggedIn()) {
            return;
        }

        try {
            // The DAO is final because both anonymous listeners capture it, and each must close
            // its database when the request ends.
            final IncidentDao incidentDao = new IncidentDao(this);

            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // A reply of "[]" becomes an empty list that is passed to save; a body
                        // Gson cannot turn into an array throws here and is only logged.
                        Incident[] incidents = mGson.fromJson(response, Incident[].class);
                        List<Incident> incidentList = Arrays.asList(incidents);
                        incidentDao.save(incidentList);
                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    } finally {
                        // The finally block closes the database whether saving succeeds or throws.
                        incidentDao.getDb().close();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a failed request no data is saved, but the database is still closed.
                    incidentDao.getDb().close();
                }
            };


            // This is read before the request is sent, and the value travels with it so the server
            // can limit the reply to items newer than this.
            long lastIncidentDate = incidentDao.getMostRecentTimeStamp();

            // Results arrive later through the two listeners, not as a return value.
            HttpIncident.getIncidents(getApplicationContext(),listener,errorListener,lastIncidentDate,"Incident");
        } catch (Exception e) {
            // Errors from creating the DAO, reading the timestamp or issuing the request are
            // logged and not rethrown.
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Same steps as saveIncidents, for trackers; the helper takes one more argument, passed here
     * as null.
     */
    public void saveTrackers() {
        if (!mSecurityPreference.isLoggedIn()) {
            return;
        }

        try {
            final TrackerDao trackerDao = new TrackerDao(this);

            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        Tracker[] trackers = mGson.fromJson(response, Tracker[].class);
                        List<Tracker> trackerList = Arrays.asList(trackers);
                        trackerDao.save(trackerList);
                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    } finally {
                        trackerDao.getDb().close();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    trackerDao.getDb().close();
                }
            };


            long lastTrackerDate = trackerDao.getMostRecentTimeStamp();

            HttpTracker.getTrackers(getApplicationContext(), listener, errorListener, lastTrackerDate, null, "Tracker");
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Same steps as saveIncidents, for late-comer records.
     */
    public void saveLateComers() {
        if (!mSecurityPreference.isLoggedIn()) {
            return;
        }

        try {
            final LateComerDao lateComerDao = new LateComerDao(this);

            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        LateComer[] lateComers = mGson.fromJson(response, LateComer[].class);
                        List<LateComer> lateComerList = Arrays.asList(lateComers);
                        lateComerDao.save(lateComerList);
                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    } finally {
                        lateComerDao.getDb().close();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    lateComerDao.getDb().close();
                }
            };


            long lastLateComerDate = lateComerDao.getMostRecentTimeStamp();

            HttpLateComer.getLateComers(getApplicationContext(),listener,errorListener,lastLateComerDate,"LateComer");
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Same steps as saveIncidents, for school work; it parses with GsonManager.getGson() directly
     * rather than the mGson field that onCreate sets from the same call.
     */
    public void saveSchoolWorks() {
        if (!mSecurityPreference.isLoggedIn()) {
            return;
        }

        try {
            final SchoolDao schoolDao = new SchoolDao(this);

            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        SchoolWork[] schoolWorks = GsonManager.getGson().fromJson(response, SchoolWork[].class);
                        List<SchoolWork> schoolWorkList = Arrays.asList(schoolWorks);
                        schoolDao.save(schoolWorkList);
                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    } finally {
                        schoolDao.getDb().close();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    schoolDao.getDb().close();
                }
            };


            long lastSchoolWorkDate = schoolDao.getMostRecentTimeStamp();

            HttpSchoolWork.getSchoolWorks(getApplicationContext(), listener, errorListener, lastSchoolWorkDate, null, "SchoolWork");
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Same flow as the other save methods, for messages, written without an outer try block.
     */
    public void saveMessages() {
        if (!mSecurityPreference.isLoggedIn()) {
            return;
        }

        final MessageDao messageDao = new MessageDao(this);

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Message[] messages = mGson.fromJson(response, Message[].class);
                    List<Message> messageList = Arrays.asList(messages);
                    messageDao.save(messageList);
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                } finally {
                    if (messageDao != null)
                        messageDao.getDb().close();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                messageDao.getDb().close();
            }
        };


        long lastMessageDate = messageDao.getMostRecentTimeStamp();

        HttpMessage.getMessages(getApplicationContext(),listener,errorListener,lastMessageDate,"Message");
    }


    /**
     * Fetches ballot questions without a timestamp and opens no DAO, so neither listener has a
     * database to close; parse errors are logged.
     */
    public void checkBallot() {
        if (!mSecurityPreference.isLoggedIn()) {
            return;
        }

        try {

            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        Ballot[] questions = mGson.fromJson(response, Ballot[].class);

                        List<Ballot> questionList = Arrays.asList(questions);

                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            };

            HttpBallot.loadQuestions(getApplicationContext(), listener, errorListener, "Ballot");
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

}
