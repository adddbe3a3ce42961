/*
 * Handles Firebase Cloud Messaging data pushes for the school app and keeps the stored push token
 * current. Each push's data map gives a type, an optional message or student id, and a title used
 * as the notification text. The type picks which activity a tapped notification opens, built with
 * a parent back stack through GetPendingIntent, and which SchoolService sync runs afterwards.
 * Login state and notification toggles from the preference classes decide what is shown or synced,
 * and several types also store the pushed student as the current one.
 */
package com.dravator.softportals.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.AppPreference;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.ui.BallotActivity;
import com.dravator.softportals.ui.DownloadablesActivity;
import com.dravator.softportals.ui.IncidentActivity;
import com.dravator.softportals.ui.LateComerActivity;
import com.dravator.softportals.ui.ListOfBooksActivity;
import com.dravator.softportals.ui.MainActivity;
import com.dravator.softportals.ui.MessageActivity;
import com.dravator.softportals.ui.NewAssignmentsActivity;
import com.dravator.softportals.ui.PaymentActivity;
import com.dravator.softportals.ui.ReportSheetsActivity;
import com.dravator.softportals.ui.TrackerActivity;
import com.dravator.softportals.util.AppUtil;

import java.util.HashMap;
import java.util.Map;

public class SchoolFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Log tag for the ballot failure message, also handed to AppUtil.saveToken.
     */
    final String TAG= SchoolFirebaseMessagingService.class.getSimpleName();
    public SchoolFirebaseMessagingService() {
        //Do nothing
    }

    /**
     * The whole body runs inside one try with an empty catch, so a throw anywhere, for example
     * from sendNotification, silently ends handling of that push and skips any sync that would
     * have followed it.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
            try {


                PendingIntent pendingIntent;
                // Helpers are created afresh for every push; all except UtilityPreference get the
                // application context.
                AppUtil util = new AppUtil(getApplicationContext());
                UtilityPreference utilityDAO = new UtilityPreference(this);
                SecurityPreference auth = new SecurityPreference(getApplicationContext());
                AppPreference pref = new AppPreference(getApplicationContext());
                // Only the data payload is read; any notification block carried by the push is not
                // used here.
                Map<String, String> data = remoteMessage.getData();

                String type = data.get("type");
                String messageId = data.get("messageId");
                // The push's title becomes the notification body text, while each notification's
                // own title is the app name.
                String notificationMessage = data.get("title");

                // Pushes without a type are dropped before login state or any preference is
                // checked.
                if(type==null){
                    return;
                }
                // Logged out, a push shows nothing unless the parent allows it; its sync needs a login anyway
                if (!auth.isLoggedIn() && !pref.isLoggedOutNotificationEnabled()) return;
                // Matching is exact and case sensitive; an unknown type hits no case, so the push
                // is dropped with nothing shown or synced.
                switch (type) {
                    case "message":
                        // The global toggle gates only the visible notification; for message,
                        // tracker, latecomer and schoolwork the sync below still runs when logged
                        // in. Example: toggle off and logged in gives no notification, but
                        // messages are still synced.
                        if (pref.isNotificationEnabled()) {
                            Intent toDoIntent = new Intent(getApplicationContext(), MessageActivity.class);
                            // The message id goes under the extra key "bgfe" and is null when the
                            // push lacks it.
                            toDoIntent.putExtra("bgfe", messageId);
                            // Adding the parent stack of MessageActivity means Back from the
                            // opened screen goes to its declared parent instead of leaving the
                            // app.
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                            stackBuilder.addParentStack(MessageActivity.class);
                            stackBuilder.addNextIntent(toDoIntent);
                            pendingIntent = GetPendingIntent(stackBuilder);
                            // Each case fills the same four keys for AppUtil.sendNotification: the
                            // tap intent, a short info line, the app name as title and the body
                            // text.
                            Map<String, Object> map = new HashMap<>();
                            map.put("intent", pendingIntent);
                            map.put("info", "1 new");
                            map.put("title", getResources().getString(R.string.app_name));
                            map.put("text", notificationMessage);
                            util.sendNotification(SchoolService.NEW_MESSAGE_NOTE_ID, map);
                        }
                        // Checked again because the earlier gate lets a logged-out user through
                        // when logged-out notifications are enabled; the notification may then
                        // show, but the return skips the sync.
                        if (!auth.isLoggedIn()) return;
                        // Runs whether or not a notification was shown above.
                        SchoolService.syncMessages(this);

                        break;
                    // Ballot pushes only notify; no sync follows for this type.
                    case "ballot":
                        if (pref.isNotificationEnabled()) {
                            Intent toDoIntent = new Intent(getApplicationContext(), BallotActivity.class);
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                            stackBuilder.addParentStack(BallotActivity.class);
                            stackBuilder.addNextIntent(toDoIntent);
                            pendingIntent = GetPendingIntent(stackBuilder);
                            Map<String, Object> map = new HashMap<>();
                            map.put("intent", pendingIntent);
                            map.put("info", "Vote");
                            map.put("title", getResources().getString(R.string.app_name));
                            map.put("text", notificationMessage);
                            // Only here is sendNotification wrapped on its own, so a failure is
                            // logged and the switch still breaks out normally.
                            try {
                                util.sendNotification(SchoolService.NEW_BALLOT_NOTE_ID, map);
                            } catch (Exception e) {
                                Log.d(TAG, "Unable to send ballot notification");
                            }
                        }
                        break;
                    case "tracker":
                        if (pref.isNotificationEnabled()) {
                            // Long.parseLong throws NumberFormatException for null as well as for
                            // non-numeric text, so a missing or bad studentId leaves studentId
                            // null.
                            String studentIdText = data.get("studentId");
                            Long studentId = null;
                            try {
                                studentId = Long.parseLong(studentIdText);
                            } catch (NumberFormatException ignored) {
                            }
                            Intent toDoIntent = new Intent(getApplicationContext(), TrackerActivity.class);
                            if (studentId != null) {
                                // The current student is stored when the push arrives, before and
                                // regardless of any tap, so the selected student changes even if
                                // the notification is dismissed.
                                utilityDAO.setCurrentStudent(studentId);
                                // The student id rides under the extra key "hjqawert" as a long;
                                // with no valid id the activity gets no such extra.
                                toDoIntent.putExtra("hjqawert", studentId);
                            }
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                            stackBuilder.addParentStack(TrackerActivity.class);
                            stackBuilder.addNextIntent(toDoIntent);
                            pendingIntent = GetPendingIntent(stackBuilder);
                            Map<String, Object> map = new HashMap<>();
                            map.put("intent", pendingIntent);
                            map.put("info", "Tracker");
                            map.put("title", getResources().getString(R.string.app_name));
                            map.put("text", notificationMessage);
                            util.sendNotification(SchoolService.NEW_TRACK_NOTE_ID, map);
                        }
                        if (!auth.isLoggedIn()) return;
                        SchoolService.syncTrackers(this);

                        break;
                    case "latecomer":
                        if (pref.isNotificationEnabled()) {
                            // Same student handling as the tracker case, opening LateComerActivity
                            // and followed by a late-comer sync when logged in.
                            String studentIdText = data.get("studentId");
                            Long studentId = null;
                            try {
                                studentId = Long.parseLong(studentIdText);
                            } catch (NumberFormatException ignored) {
                            }
                            Intent toDoIntent = new Intent(getApplicationContext(), LateComerActivity.class);
                            if (studentId != null) {
                                utilityDAO.setCurrentStudent(studentId);
                                toDoIntent.putExtra("hjqawert", studentId);
                            }
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                            stackBuilder.addParentStack(LateComerActivity.class);
                            stackBuilder.addNextIntent(toDoIntent);
                            pendingIntent = GetPendingIntent(stackBuilder);
                            Map<String, Object> map = new HashMap<>();
                            map.put("intent", pendingIntent);
                            map.put("info", "Late Comer");
                            map.put("title", getResources().getString(R.string.app_name));
                            map.put("text", notificationMessage);
                            util.sendNotification(SchoolService.NEW_LATE_COMER_NOTE_ID, map);
                        }
                        if (!auth.isLoggedIn()) return;
                        SchoolService.syncLateComers(this);
                        break;
                    case "schoolwork":
                        // workType is read outside the toggle check, and a null becomes an empty
                        // string so the toUpperCase call below cannot throw.
                        String homeworkOrClassWork = data.get("workType");
                        if(homeworkOrClassWork==null)homeworkOrClassWork = "";
                        // Score and student id are read only when a notification will be shown.
                        if (pref.isNotificationEnabled()) {
                            String score = data.get("score");
                            String studentIdText = data.get("studentId");
                            // A primitive defaulting to 0, so the extra is always present and
                            // holds 0 when studentId is missing or invalid; unlike the other
                            // cases, the current student is not changed.
                            long studentId = 0;
                            try {
                                studentId = Long.parseLong(studentIdText);
                            } catch (NumberFormatException ignored) {
                            }
                            Intent toDoIntent = new Intent(getApplicationContext(), MainActivity.class);
                            toDoIntent.putExtra("jkjhgtr", homeworkOrClassWork);
                            toDoIntent.putExtra("hjqawert", studentId);

                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                            stackBuilder.addParentStack(MainActivity.class);
                            stackBuilder.addNextIntent(toDoIntent);
                            pendingIntent = GetPendingIntent(stackBuilder);
                            // Example: workType "homework" and score "8/10" give info
                            // "HOMEWORK(8/10)" and text "HOMEWORK(8/10): " followed by the push
                            // title; a missing score prints as "(null)".
                            String info = homeworkOrClassWork.toUpperCase() + "(" + score + ")";

                            Map<String, Object> map = new HashMap<>();
                            map.put("intent", pendingIntent);
                            map.put("info", info);
                            map.put("title", getResources().getString(R.string.app_name));
                            map.put("text", info + ": " + notificationMessage);
                            util.sendNotification(SchoolService.NEW_WORK_NOTE_ID, map);
                        }
                        if (!auth.isLoggedIn()) return;
                        // Schoolwork then syncs under the same login rule as the message case.
                        SchoolService.syncSchoolWork(this);
                        break;
                    // Fee pushes reuse the tracker's student handling but never trigger a sync.
                    case "fee":
                        if (pref.isNotificationEnabled()) {
                            String studentIdText = data.get("studentId");
                            Long studentId = null;
                            try {
                                studentId = Long.parseLong(studentIdText);
                            } catch (NumberFormatException ignored) {
                            }
                            Intent toDoIntent = new Intent(getApplicationContext(), PaymentActivity.class);
                            if (studentId != null) {
                                utilityDAO.setCurrentStudent(studentId);
                                toDoIntent.putExtra("hjqawert", studentId);
                            }
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                            stackBuilder.addParentStack(PaymentActivity.class);
                            stackBuilder.addNextIntent(toDoIntent);
                            pendingIntent = GetPendingIntent(stackBuilder);
                            Map<String, Object> map = new HashMap<>();
                            map.put("intent", pendingIntent);
                            map.put("info", "New fee available");
                            map.put("title", getResources().getString(R.string.app_name));
                            map.put("text", notificationMessage);
                            util.sendNotification(SchoolService.NEW_FEE_NOTE_ID, map);
                        }
                        break;
                    // Reversed and confirmed payments share one branch and one notification id,
                    // and both use the push title as both info line and text.
                    case "payment_reversed":
                    case "payment_confirmed":
                        if (pref.isNotificationEnabled()) {
                            String studentIdText = data.get("studentId");
                            Long studentId = null;
                            try {
                                studentId = Long.parseLong(studentIdText);
                            } catch (NumberFormatException ignored) {
                            }
                            Intent toDoIntent = new Intent(getApplicationContext(), PaymentActivity.class);
                            if (studentId != null) {
                                utilityDAO.setCurrentStudent(studentId);
                                toDoIntent.putExtra("hjqawert", studentId);
                            }
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                            stackBuilder.addParentStack(PaymentActivity.class);
                            stackBuilder.addNextIntent(toDoIntent);
                            pendingIntent = GetPendingIntent(stackBuilder);
                            Map<String, Object> map = new HashMap<>();
                            map.put("intent", pendingIntent);
                            map.put("info", notificationMessage);
                            map.put("title", getResources().getString(R.string.app_name));
                            map.put("text", notificationMessage);
                            util.sendNotification(SchoolService.PAYMENT_CONFIRMED_NOTE_ID, map);
                        }
                        break;
                    // The list-of-books and documents cases carry no student id and never sync.
                    case "lob":
                        if (pref.isNotificationEnabled()) {
                            Intent toDoIntent = new Intent(getApplicationContext(), ListOfBooksActivity.class);
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                            stackBuilder.addParentStack(ListOfBooksActivity.class);
                            stackBuilder.addNextIntent(toDoIntent);
                            pendingIntent = GetPendingIntent(stackBuilder);
                            Map<String, Object> map = new HashMap<>();
                            map.put("intent", pendingIntent);
                            map.put("info", "List of books");
                            map.put("title", getResources().getString(R.string.app_name));
                            map.put("text", notificationMessage);
                            util.sendNotification(SchoolService.NEW_LOB_NOTE_ID, map);
                        }
                        break;
                    case "docs":
                        if (pref.isNotificationEnabled()) {
                            Intent toDoIntent = new Intent(getApplicationContext(), DownloadablesActivity.class);
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                            stackBuilder.addParentStack(DownloadablesActivity.class);
                            stackBuilder.addNextIntent(toDoIntent);
                            pendingIntent = GetPendingIntent(stackBuilder);
                            Map<String, Object> map = new HashMap<>();
                            map.put("intent", pendingIntent);
                            map.put("info", "Something uploaded");
                            map.put("title", getResources().getString(R.string.app_name));
                            map.put("text", notificationMessage);
                            util.sendNotification(SchoolService.NEW_DOCUMENT_NOTE_ID, map);
                        }
                        break;
                    case "assignment":
                        // Assignment notifications need both the global toggle and the homework
                        // toggle; nothing syncs for this type.
                        if (pref.isNotificationEnabled() &&
                                pref.isHomeworkNotificationEnabled()) {
                            Intent toDoIntent = new Intent(getApplicationContext(), NewAssignmentsActivity.class);
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                            stackBuilder.addParentStack(NewAssignmentsActivity.class);
                            stackBuilder.addNextIntent(toDoIntent);
                            pendingIntent = GetPendingIntent(stackBuilder);
                            Map<String, Object> map = new HashMap<>();
                            map.put("intent", pendingIntent);
                            map.put("info", "New assignment");
                            map.put("title", getResources().getString(R.string.app_name));
                            map.put("text", notificationMessage);
                            util.sendNotification(SchoolService.NEW_ASSIGNMENT_NOTE_ID, map);
                        }
                        break;
                    case "incident":
                        if (pref.isNotificationEnabled()) {
                            Intent toDoIntent = new Intent(getApplicationContext(), IncidentActivity.class);
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                            stackBuilder.addParentStack(IncidentActivity.class);
                            stackBuilder.addNextIntent(toDoIntent);
                            pendingIntent = GetPendingIntent(stackBuilder);
                            Map<String, Object> map = new HashMap<>();
                            map.put("intent", pendingIntent);
                            map.put("info", R.string.notification_title_incident);
                            map.put("title", getResources().getString(R.string.app_name));
                            map.put("text", notificationMessage);
                            util.sendNotification(SchoolService.NEW_INCIDENT_NOTE_ID, map);
                            // This sync sits inside the toggle block, so incidents sync only when
                            // notifications are enabled and the user is logged in.
                            if (!auth.isLoggedIn()) return;
                            SchoolService.syncIncidents(this);
                        }
                        break;
                    case "reportsheet":
                        if (pref.isNotificationEnabled()) {
                            // Report sheet pushes set the current student as in the tracker case,
                            // show the push title as both info and text, and do not sync.
                            String studentIdText = data.get("studentId");
                            Long studentId = null;
                            try {
                                studentId = Long.parseLong(studentIdText);
                            } catch (NumberFormatException ignored) {
                            }
                            Intent toDoIntent = new Intent(getApplicationContext(), ReportSheetsActivity.class);
                            if (studentId != null) {
                                utilityDAO.setCurrentStudent(studentId);
                                toDoIntent.putExtra("hjqawert", studentId);
                            }
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                            stackBuilder.addParentStack(ReportSheetsActivity.class);
                            stackBuilder.addNextIntent(toDoIntent);
                            pendingIntent = GetPendingIntent(stackBuilder);
                            Map<String, Object> map = new HashMap<>();
                            map.put("intent", pendingIntent);
                            map.put("info", notificationMessage);
                            map.put("title", getResources().getString(R.string.app_name));
                            map.put("text", notificationMessage);
                            util.sendNotification(SchoolService.NEW_REPORT_SHEET_NOTE_ID, map);
                        }
                        break;
                }
            }catch(Exception ignored){
            }
    }

    /**
     * Called by FCM when the device token changes; it runs in any login state and passes the new
     * token with whatever username SecurityPreference currently holds.
     */
    @Override
    public void onNewToken(String token) {
        SecurityPreference auth = new SecurityPreference(this);
        Context context = getApplicationContext();
        String username = auth.getUserName();
        AppUtil.saveToken(context, username, token, TAG);
    }

    /**
     * Only delegates to the base class; pushes that FCM reports as dropped are not recovered by a
     * sync here.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Every case uses request code 0 with FLAG_UPDATE_CURRENT, so an existing matching pending
     * intent is kept and its extras are replaced by the newest ones; FLAG_IMMUTABLE supplies the
     * explicit mutability flag that Android 12 and later require.
     */
    private PendingIntent GetPendingIntent(TaskStackBuilder taskStackBuilder) {
        return taskStackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
