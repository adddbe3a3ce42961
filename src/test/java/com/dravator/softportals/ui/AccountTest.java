/*
 * The account screens, each from the screen it starts from, against the stand-in server:
 * start, log in, forgot password, register with a student PIN, change password, log out, the version check
 * and the settings.
 */
package com.dravator.softportals.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dravator.softportals.AppHost;
import com.dravator.softportals.AppTestBase;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.service.SchoolFirebaseMessagingService;
import com.dravator.softportals.service.SchoolService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    @Test
    public void startLoggedOutThenLogInShowsChildren() {
        // With no session, launching the list ends on LoginActivity, because AppHost opens each
        // activity the app starts in turn.
        Activity login = host.launch(StudentListActivity.class);
        assertEquals(LoginActivity.class, login.getClass());
        type(login, R.id.autoCompleteUserName, PARENT);
        type(login, R.id.password, PASSWORD);
        login.findViewById(R.id.log_in_button).performClick();
        AppHost.settle();
        SecurityPreference security = new SecurityPreference(context);
        assertTrue(security.isLoggedIn());
        assertEquals(PARENT, security.getUserName());
        // peekNextStartedService reads the sync request that login started without taking it, and
        // runServices then runs it so the children are stored before the list opens.
        Intent sync = shadowOf((Application) context).peekNextStartedService();
        assertEquals(SchoolService.class.getName(), sync.getComponent().getClassName());
        host.runServices();
        Activity list = host.open(host.next(login));
        assertEquals(StudentListActivity.class, list.getClass());
        String shown = String.join("|", AppHost.texts(list));
        // The texts are joined with "|" so that a failure message shows everything on the screen.
        assertTrue(shown, shown.contains("Okafor Ada") && shown.contains("Okafor Ben"));
    }

    @Test
    public void forgotPasswordSendsRequestAndCloses() {
        Activity login = host.launch(LoginActivity.class);
        type(login, R.id.autoCompleteUserName, PARENT);
        // The forgot link carries the typed user name over, and the new screen shows it in a
        // disabled field.
        login.findViewById(R.id.textViewForgotPassword).performClick();
        AppCompatActivity forgot = (AppCompatActivity) host.open(host.next(login));
        EditText user = forgot.findViewById(R.id.autoCompleteUserName);
        assertEquals(PARENT, user.getText().toString());
        assertFalse(user.isEnabled());
        // The "success" dialog closes the screen only once its positive button is tapped.
        forgot.findViewById(R.id.btnSubmit).performClick();
        AppHost.settle();
        AlertDialog success = dialog(forgot, "success");
        assertEquals(context.getString(R.string.message_password_reset_success), message(success));
        clickPositive(success);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void registerWithPinCreatesAccountAndLogsIn() {
        Activity login = host.launch(LoginActivity.class);
        login.findViewById(R.id.textViewRegister).performClick();
        Activity pin = host.open(host.next(login));
        assertEquals(StudentPinActivity.class, pin.getClass());
        type(pin, R.id.txtPin, "PIN-4004");
        pin.findViewById(R.id.btnContinue).performClick();
        // Built with its own controller rather than host.open, so the test can pause and stop it
        // while the answer is pending; the settle after setup lets the four titles load.
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class, host.next(pin)).setup();
        AppHost.settle();
        Activity register = screen.get();
        Spinner titles = register.findViewById(R.id.spinnerTitle);
        assertEquals(4, titles.getCount());
        titles.setSelection(1);
        type(register, R.id.editTextLastName, "Musa");
        type(register, R.id.editTextFirstName, "Hauwa");
        type(register, R.id.editTextEmail, "hauwa@example.com");
        type(register, R.id.editTextPhone, "08030000009");
        type(register, R.id.editTextPassword, "newpass1");
        type(register, R.id.editTextConfirmPassword, "newpass1");
        register.findViewById(R.id.btnSubmit).performClick();
        screen.pause().stop(); // the user leaves the screen before the answer comes: it still arrives
        AppHost.settle();
        // The stored user name shows that the answer was handled and the new user logged in
        // although the screen had stopped; runServices then syncs this parent's child, "Musa
        // Dayo".
        assertEquals("hauwa@example.com", new SecurityPreference(context).getUserName());
        host.runServices();
        Activity list = host.open(host.next(register));
        assertEquals(StudentListActivity.class, list.getClass());
        String shown = String.join("|", AppHost.texts(list));
        assertTrue(shown, shown.contains("Musa Dayo"));
    }

    @Test
    public void changePasswordLogsOutAndNewPasswordWorks() {
        logIn();
        StudentListActivity list = (StudentListActivity) host.launch(StudentListActivity.class);
        Activity change = openFromMenu(list, R.id.action_change_password);
        type(change, R.id.editTextCurrentPassword, PASSWORD);
        type(change, R.id.editTextNewPassword, "newpass1");
        type(change, R.id.editTextConfirmPassword, "newpass1");
        change.findViewById(R.id.btnSubmit).performClick();
        AppHost.settle();
        // A successful change ends the session and starts LoginActivity, which keeps the user
        // name, so only the new password is typed.
        assertEquals(context.getString(R.string.message_password_change_success), ShadowToast.getTextOfLatestToast());
        assertFalse(new SecurityPreference(context).isLoggedIn());
        Activity login = host.open(host.next(change));
        assertEquals(LoginActivity.class, login.getClass());
        type(login, R.id.password, "newpass1");
        login.findViewById(R.id.log_in_button).performClick();
        AppHost.settle();
        assertTrue("the server took the new password", new SecurityPreference(context).isLoggedIn());
    }

    @Test
    public void logOutClearsSessionAndShowsLogin() { // and registering from the list's menu
        logIn();
        StudentListActivity list = (StudentListActivity) host.launch(StudentListActivity.class);
        // The menu item only starts StudentPinActivity, which is not opened, so the list stays in
        // front for the logout.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_register_pin));
        assertEquals(StudentPinActivity.class.getName(), host.next(list).getComponent().getClassName());
        // Logout finishes the list, clears the session and starts LoginActivity with the last user
        // name filled in and locked and the register link hidden.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        assertTrue(list.isFinishing());
        SecurityPreference security = new SecurityPreference(context);
        assertFalse(security.isLoggedIn());
        Activity login = host.open(host.next(list));
        assertEquals(LoginActivity.class, login.getClass());
        EditText user = login.findViewById(R.id.autoCompleteUserName);
        assertEquals(PARENT, user.getText().toString());
        assertFalse(user.isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.textViewRegister).getVisibility());
    }

    @Test
    public void newerVersionPastDeadlineLocksUntilFlagClears() {
        useServer("src/test/resources/account/version-past.json");
        logIn();
        // Built directly rather than with host.launch, so the test sees the list itself finishing
        // and the lock intent it starts, instead of the screen AppHost would move on to.
        Activity list = Robolectric.buildActivity(StudentListActivity.class).setup().get();
        AppHost.settle();
        assertTrue(list.isFinishing());
        Intent lock = host.next(list);
        assertEquals(AppVersionExpiredActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue("started from the application context", (lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        UtilityPreference utility = new UtilityPreference(context);
        assertTrue(utility.hasAppVersionExpired());
        // version-past.json stores 11 as the latest version, and while the flag holds, launching
        // the list ends on the lock screen again.
        assertEquals(11, utility.getLatestAppVersionNumber());
        assertEquals(AppVersionExpiredActivity.class, host.launch(StudentListActivity.class).getClass());
        ActivityController<AppVersionExpiredActivity> expired = Robolectric.buildActivity(AppVersionExpiredActivity.class, lock).setup();
        // The update button opens the store page but leaves the lock in place: after a pause and
        // resume the screen is still open.
        expired.get().findViewById(R.id.btnUpdate).performClick();
        Intent store = shadowOf((Application) context).getNextStartedActivity();
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
        expired.pause().resume();
        assertFalse(expired.get().isFinishing());
        // Clearing the flag releases the lock: the next resume finishes the lock screen and starts
        // the list.
        utility.setAppVersionExpired(false);
        expired.pause().resume();
        assertTrue(expired.get().isFinishing());
        assertEquals(StudentListActivity.class.getName(), host.next(expired.get()).getComponent().getClassName());
    }

    @Test
    public void settingsHideLoginUserNameAndSilencePushes() {
        logIn();
        StudentListActivity list = (StudentListActivity) host.launch(StudentListActivity.class);
        Activity settings = openFromMenu(list, R.id.action_settings);
        assertEquals(SettingsActivity.class, settings.getClass());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications on, one push shows one notification.
        push();
        assertEquals(1, shadowOf(notifications).size());
        // With vibrate turned off, the next notification, id 101, is posted on a channel that does
        // not vibrate; clearing all notifications afterwards makes the count start again at zero.
        tap(settings, "notifications_new_message_vibrate");
        push();
        String channel = shadowOf(notifications).getNotification(101).getChannelId();
        assertFalse("Vibrate off reaches the channel", notifications.getNotificationChannel(channel).shouldVibrate());
        notifications.cancelAll();
        // With new-message notifications turned off, a push shows nothing.
        tap(settings, "notifications_new_message");
        push();
        assertEquals(0, shadowOf(notifications).size());
        // Hiding the login user name takes effect on the login screen that logout opens, where the
        // field is gone.
        tap(settings, "hide_login_username");
        Activity login = openFromMenu(list, R.id.action_logout);
        assertEquals(View.GONE, login.findViewById(R.id.autoCompleteUserName).getVisibility());
    }

    private void push() {
        // Delivers a push of type "message" with a title straight to a new messaging service, and
        // the settle lets any notification be posted.
        Robolectric.buildService(SchoolFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("x").addData("type", "message").addData("title", "Resumption").build());
        AppHost.settle();
    }

    /** Taps the preference of that key in the settings screen's list, as the user does. */
    private static void tap(Activity settings, String key) {
        // The settings fragment sits in the platform fragment manager under android.R.id.content,
        // and its view holds the preferences' ListView.
        ListView list = settings.getFragmentManager().findFragmentById(android.R.id.content).getView()
                .findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // A click with a null view and the position as id acts on the preference as a tap
                // would; list items that are not Preferences are passed over by the instanceof
                // check.
                list.performItemClick(null, i, i);
                AppHost.settle();
                return;
            }
        }
        // A key that is not in the list fails the test.
        fail("no preference " + key);
    }
}
