/*
 * Push notifications: each data message type gives its notification, whose tap opens its screen
 * with its extras, switches the child where the code does and starts the sync the code asks for; the
 * rules around it (notifications off, none while logged out if so set, the sync only when logged in) and a
 * new device token.
 */
package com.dravator.softportals.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dravator.softportals.AppHost;
import com.dravator.softportals.AppTestBase;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.service.SchoolFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PushNotificationTest extends AppTestBase {

    private static final String MESSAGE_ID = "6f1c2a4e-0b1d-4c1e-9a51-000000000002";

    private final SchoolFirebaseMessagingService service =
            Robolectric.buildService(SchoolFirebaseMessagingService.class).create().get();

    @Test
    public void eachTypeNotifiesAndOpensItsScreenWithItsExtras() {
        logIn();
        host.launch(StudentListActivity.class); // stores the children, so a push can switch to one
        UtilityPreference utility = new UtilityPreference(context);
        // type, notification id, screen, sync action (or null), switches to child 2, then extras
        Object[][] cases = {
                {"message", 101, MessageActivity.class, "message", false, "bgfe", MESSAGE_ID},
                {"ballot", 103, BallotActivity.class, null, false},
                {"tracker", 102, TrackerActivity.class, "tracker", true, "hjqawert", 2L},
                {"latecomer", 111, LateComerActivity.class, "late_comer", true, "hjqawert", 2L},
                {"schoolwork", 100, MainActivity.class, "schoolwork", false, "jkjhgtr", "Homework", "hjqawert", 2L},
                {"fee", 104, PaymentActivity.class, null, true, "hjqawert", 2L},
                {"payment_confirmed", 109, PaymentActivity.class, null, true, "hjqawert", 2L},
                {"lob", 105, ListOfBooksActivity.class, null, false},
                {"docs", 106, DownloadablesActivity.class, null, false},
                {"assignment", 107, NewAssignmentsActivity.class, null, false},
                {"incident", 110, IncidentActivity.class, "incident", false},
                {"reportsheet", 108, ReportSheetsActivity.class, null, true, "hjqawert", 2L},
        };
        Intent messageIntent = null;
        for (Object[] c : cases) {
            String type = (String) c[0];
            utility.setCurrentStudent(1L);
            receive(type);
            Notification notification = notifications().getNotification((Integer) c[1]);
            assertNotNull(type, notification);
            assertTrue(type, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("News " + type));
            Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
            Intent opens = stack[stack.length - 1];
            assertEquals(type, ((Class<?>) c[2]).getName(), opens.getComponent().getClassName());
            Map<String, Object> extras = new HashMap<>();
            for (int i = 5; i < c.length; i += 2) {
                extras.put((String) c[i], c[i + 1]);
            }
            Bundle bundle = opens.getExtras();
            assertEquals(type, extras.keySet(), bundle == null ? Collections.emptySet() : bundle.keySet());
            for (String key : extras.keySet()) {
                assertEquals(type + " " + key, extras.get(key), bundle.get(key));
            }
            assertEquals(type, (Boolean) c[4] ? 2 : 1, utility.getCurrentStudent().getStudentID());
            Intent sync = shadowOf((Application) context).getNextStartedService();
            assertEquals(type, c[3], sync == null ? null : sync.getAction());
            assertNull(type, shadowOf((Application) context).getNextStartedService());
            if (type.equals("message")) {
                messageIntent = opens;
            }
        }
        // Tapping the message notification shows that message
        Activity message = host.open(messageIntent);
        assertEquals(MessageActivity.class, message.getClass());
        assertTrue(AppHost.texts(message).toString(), AppHost.texts(message).contains("Inter-house sports"));
    }

    @Test
    public void notificationsOffSuppressAndThePushSyncsOnlyWhenLoggedIn() {
        // Logged out: the notification shows, but no sync starts
        receive("message");
        assertNotNull(notifications().getNotification(101));
        receive("schoolwork");
        assertNotNull(notifications().getNotification(100));
        assertNull(shadowOf((Application) context).getNextStartedService());

        // Homework notifications off: no assignment notification
        preference("notifications_new_homework", false);
        receive("assignment");
        assertNull(notifications().getNotification(107));

        // Notifications when logged out off: none shows until the parent logs in
        preference("notifications_logged_out", false);
        receive("ballot");
        assertNull(notifications().getNotification(103));
        logIn();
        receive("ballot");
        assertNotNull(notifications().getNotification(103));

        // All notifications off: none shows, while a logged-in push still syncs its messages
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        preference("notifications_new_message", false);
        for (String type : new String[]{"message", "ballot", "tracker", "fee", "lob", "docs", "reportsheet"}) {
            receive(type);
        }
        assertEquals(0, notifications().size());
        assertEquals("message", shadowOf((Application) context).getNextStartedService().getAction());
    }

    @Test
    public void newTokenIsStoredAndSentToTheServer() {
        // Logged out, the token is kept and sent when the parent logs in
        service.onNewToken("token-before-login");
        AppHost.settle();
        assertEquals("token-before-login", new SecurityPreference(context).getFirebaseDeviceToken());
        logIn();
        assertEquals(Arrays.asList("token-before-login"), server.getDeviceTokens(PARENT));

        // Logged in, a new token goes to the server at once
        service.onNewToken("token-after-login");
        AppHost.settle();
        assertEquals("token-after-login", new SecurityPreference(context).getFirebaseDeviceToken());
        assertEquals(Arrays.asList("token-before-login", "token-after-login"), server.getDeviceTokens(PARENT));
    }

    private void receive(String type) {
        service.onMessageReceived(new RemoteMessage.Builder("school").addData("type", type)
                .addData("title", "News " + type).addData("messageId", MESSAGE_ID).addData("studentId", "2")
                .addData("workType", "Homework").addData("score", "7/10").build());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void preference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }
}
