/*
 * The rules that the account screens rest on: the checks made before anything is sent (log in, forgot password,
 * register, change password), the server's 400 answers shown, a registration that awaits approval, and the
 * version check's decision for a newer version with a future or no deadline and for the same version.
 */
package com.dravator.softportals.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dravator.softportals.AppHost;
import com.dravator.softportals.AppTestBase;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.persistence.dao.UtilityPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountRulesTest extends AppTestBase {

    @Test
    public void logInRefusesBadEmailAndShortPasswordUnsentAndShowsThe400Text() {
        Activity login = host.launch(LoginActivity.class);
        EditText user = login.findViewById(R.id.autoCompleteUserName);
        EditText password = login.findViewById(R.id.password);
        Button button = login.findViewById(R.id.log_in_button);
        // "parent@example" is refused with the invalid-email error right after the click, with no
        // settle, so the check runs before any request.
        user.setText("parent@example");
        password.setText(PASSWORD);
        button.performClick();
        assertEquals(context.getString(R.string.error_invalid_email), String.valueOf(user.getError()));
        user.setText(PARENT);
        // "secre" has five characters, one short of the six the error names; settling first means
        // a request, had one been sent, would have answered with a toast before the null check.
        password.setText("secre");
        button.performClick();
        AppHost.settle();
        assertEquals("Password cannot be less than 6 characters.", String.valueOf(password.getError()));
        assertTrue(button.isEnabled());
        assertNull("the server's refusal would show", ShadowToast.getTextOfLatestToast());
        // "wrongpass" passes both local checks, so the server is asked and its 400 text appears as
        // a toast; the button then shows its login label again and is enabled, and no session is
        // stored.
        password.setText("wrongpass");
        button.performClick();
        AppHost.settle();
        assertEquals("The user name or password is incorrect.", ShadowToast.getTextOfLatestToast());
        assertEquals(context.getString(R.string.login), button.getText().toString());
        assertTrue(button.isEnabled());
        assertFalse(new SecurityPreference(context).isLoggedIn());
    }

    @Test
    public void forgotPasswordRefusesBadEmailAndShowsFailureToast() {
        // Opened straight from an intent that carries no user name, unlike AccountTest, where the
        // login screen passes one in.
        AppCompatActivity forgot = (AppCompatActivity) host.open(new Intent(context, ForgotPasswordActivity.class));
        EditText user = forgot.findViewById(R.id.autoCompleteUserName);
        Button submit = forgot.findViewById(R.id.btnSubmit);
        // On this screen an invalid address is reported in a dialog tagged "forgotpassword" rather
        // than as a field error, and no toast appears.
        user.setText("nobody@example");
        submit.performClick();
        AppHost.settle();
        assertEquals(context.getString(R.string.error_invalid_email), message(dialog(forgot, "forgotpassword")));
        assertNull(ShadowToast.getTextOfLatestToast());
        // A well-formed address passes the local check; the server's answer ends in the
        // request-unfulfilled toast, and the screen stays open with its button enabled.
        user.setText("nobody@example.com");
        submit.performClick();
        AppHost.settle();
        assertEquals(context.getString(R.string.message_request_unfullfiled), ShadowToast.getTextOfLatestToast());
        assertTrue(submit.isEnabled());
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void registerRefusesEachMissingFieldThenShowsThe400Message() {
        Intent withPin = new Intent(context, RegisterActivity.class).putExtra("pin", "PIN-1001");
        // The intent carries the PIN as the "pin" extra and is opened twice below, first with no
        // server and then with one.
        server.stop(); // the titles cannot be loaded
        host.open(withPin).findViewById(R.id.btnSubmit).performClick();
        // A missing title is reported by toast rather than as a field error.
        assertEquals(context.getString(R.string.message_title_required), ShadowToast.getTextOfLatestToast());
        // useServer restarts the server on the sample data and makes a new AppHost, so the screen
        // opened next can load its titles.
        useServer(SAMPLE_DATA);
        Activity register = host.open(withPin);
        Button submit = register.findViewById(R.id.btnSubmit);
        // The refusals come in field order: last name, first name, then password, confirm, length
        // and match, each cleared by typing before the next one can show.
        refused(register, R.id.editTextLastName, "Last Name is required");
        type(register, R.id.editTextLastName, "Okafor");
        refused(register, R.id.editTextFirstName, "First Name is required");
        type(register, R.id.editTextFirstName, "Grace");
        type(register, R.id.editTextEmail, "grace@example.com");
        refused(register, R.id.editTextPassword, "Password is required");
        // "short" has five characters: while confirm is empty its own error shows first, and once
        // both fields hold "short" the length rule fires on the password field.
        type(register, R.id.editTextPassword, "short");
        refused(register, R.id.editTextConfirmPassword, "You must confirm your password");
        type(register, R.id.editTextConfirmPassword, "short");
        refused(register, R.id.editTextPassword, "Password must be at least 6 characters");
        // "newpass1" and "newpass2" differ in one character, which is enough to trip the match
        // rule.
        type(register, R.id.editTextPassword, "newpass1");
        type(register, R.id.editTextConfirmPassword, "newpass2");
        refused(register, R.id.editTextConfirmPassword, "Password and Confirm Password must match");
        // No field refusal shows a toast, so the latest toast is still the one from the first
        // screen, which had no titles.
        assertEquals(context.getString(R.string.message_title_required), ShadowToast.getTextOfLatestToast());
        type(register, R.id.editTextConfirmPassword, "newpass1");
        // Every local check passes now, so the request is sent; the server refuses "PIN-1001" with
        // a 400 whose text is shown as a toast.
        submit.performClick();
        AppHost.settle();
        assertEquals("The PIN is not valid or has already been used.", ShadowToast.getTextOfLatestToast());
        assertTrue(submit.isEnabled());
        assertFalse(new SecurityPreference(context).isLoggedIn());

        // A PIN whose registration the school has yet to approve: back to the login screen, not logged in
        Activity pending = host.open(new Intent(context, RegisterActivity.class).putExtra("pin", "PIN-5005"));
        ((Spinner) pending.findViewById(R.id.spinnerTitle)).setSelection(1);
        type(pending, R.id.editTextLastName, "Ojo");
        type(pending, R.id.editTextFirstName, "Grace");
        type(pending, R.id.editTextEmail, "grace@example.com");
        type(pending, R.id.editTextPassword, "newpass1");
        type(pending, R.id.editTextConfirmPassword, "newpass1");
        pending.findViewById(R.id.btnSubmit).performClick();
        AppHost.settle();
        // host.next reads the intent that the screen started without opening it, which is enough
        // to check where it leads.
        assertEquals(LoginActivity.class.getName(), host.next(pending).getComponent().getClassName());
        assertTrue(pending.isFinishing());
        assertFalse(new SecurityPreference(context).isLoggedIn());
    }

    @Test
    public void changePasswordRefusesMismatchUnsentAndShowsThe400Message() {
        // The session is needed so that the last checks can show that a failed change leaves it in
        // place.
        logIn();
        Activity change = host.open(new Intent(context, ChangePasswordActivity.class));
        type(change, R.id.editTextCurrentPassword, "wrongpw1");
        type(change, R.id.editTextNewPassword, "newpass1");
        type(change, R.id.editTextConfirmPassword, "newpass9");
        // The mismatch is caught on the screen and no toast follows, so nothing reached the
        // server.
        refused(change, R.id.editTextConfirmPassword, "New Password and Confirm Password must match");
        assertNull(ShadowToast.getTextOfLatestToast());
        // With matching fields the request is sent, but "wrongpw1" is not the parent's password,
        // so the 400 text is shown, the screen stays open and the session is kept.
        type(change, R.id.editTextConfirmPassword, "newpass1");
        Button submit = change.findViewById(R.id.btnSubmit);
        submit.performClick();
        AppHost.settle();
        assertEquals("The current password is incorrect.", ShadowToast.getTextOfLatestToast());
        assertTrue(submit.isEnabled());
        assertTrue(new SecurityPreference(context).isLoggedIn());
        assertFalse(change.isFinishing());
    }

    @Test
    public void newerVersionWithFutureOrNoDeadlineOffersTheUpdate() {
        // Each pair names a data file under src/test/resources/account and the dialog text
        // expected with it; the first text is built with String.format from the app's name.
        String[][] cases = {
                {"version-future.json", String.format("A new version (2.1.0) of %s is available.", context.getString(R.string.app_name))},
                {"version-none.json", "Version 2.1.0 brings report sheets."}};
        for (String[] c : cases) {
            // Each case starts a fresh server on its file, and logIn's sync stores that file's
            // version record before the list opens.
            useServer("src/test/resources/account/" + c[0]);
            logIn();
            AppCompatActivity list = (AppCompatActivity) host.launch(StudentListActivity.class);
            assertEquals(StudentListActivity.class, list.getClass());
            // The offer is a dialog tagged "update" on the list itself: the list stays in front
            // and the expired flag stays false.
            AlertDialog update = dialog(list, "update");
            assertEquals(c[1], message(update));
            assertFalse(new UtilityPreference(context).hasAppVersionExpired());
            // The positive button starts the store page, a market URI built from the package name.
            clickPositive(update);
            Intent store = shadowOf((Application) context).getNextStartedActivity();
            assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
        }
    }

    @Test
    public void sameVersionShowsNothingAndClearsAStaleFlag() {
        UtilityPreference utility = new UtilityPreference(context);
        utility.setAppVersionExpired(true); // left over, with the latest version no newer than this build
        utility.setLatestAppVersionNumber(10);
        // The sync that logIn runs finds nothing newer and clears the stale flag, as the last
        // assertion shows.
        logIn();
        AppCompatActivity list = (AppCompatActivity) host.launch(StudentListActivity.class);
        assertEquals(StudentListActivity.class, list.getClass());
        assertFalse(list.isFinishing());
        // No "update" fragment exists and the list is not finishing, so neither the offer nor the
        // lock appeared.
        assertNull(list.getSupportFragmentManager().findFragmentByTag("update"));
        assertFalse(utility.hasAppVersionExpired());
    }

    /** Taps the screen's submit button and checks that the field shows the error and nothing was sent (sending disables the button). */
    private static void refused(Activity activity, int field, String error) {
        Button submit = activity.findViewById(R.id.btnSubmit);
        // There is no settle after the click: a local refusal shows at once, while a sent request
        // would have disabled the button, which the last assertion rules out.
        submit.performClick();
        assertEquals(error, String.valueOf(((EditText) activity.findViewById(field)).getError()));
        assertTrue(submit.isEnabled());
    }
}
