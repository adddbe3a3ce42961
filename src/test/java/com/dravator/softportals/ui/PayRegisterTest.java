/*
 * Opens the single-fee payment form for bus fare and follows the whole path. It covers the form's
 * fields, validation, the confirm summary in the content frame, the form-encoded body that is
 * posted, the success or failure dialog, and the history row that follows. openForm sets screen
 * and clears AppHost.posted, submit fills and sends the form, and register presses the summary's
 * button and returns the answering dialog, so tests call them in that order. Two tests switch
 * screen between forms to show each form keeps its own data.
 */
package com.dravator.softportals.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.dravator.softportals.AppHost;
import com.dravator.softportals.R;
import com.dravator.softportals.ui.fragments.PaymentHistoryFragment;
import com.dravator.softportals.ui.fragments.RegisterPaymentConfirmFragment;
import com.dravator.softportals.ui.fragments.UnpaidFeesFragment;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Registering a payment for one unpaid fee (Bus fare of the first child), and the rules it rests on. */
public class PayRegisterTest extends PayTestBase {

    /**
     * The current form; submit and register act on it.
     */
    private RegisterPaymentActivity screen;

    /** Opens the first child's unpaid fees from the list of children and taps "register" on Bus fare. */
    private void openForm() {
        PaymentActivity payments = openFirstChildPayments();
        for (View row : rows(fragment(payments, UnpaidFeesFragment.class).getListView())) {
            if (((TextView) row.findViewById(R.id.textViewFeeName)).getText().toString().equals("Bus fare")) {
                // Taps register on the row whose name is Bus fare.
                row.findViewById(R.id.buttonRegisterPayment).performClick();
            }
        }
        screen = (RegisterPaymentActivity) host.open(host.next(payments));
        // Drops requests recorded while loading, so posted.get(0) is the registration.
        AppHost.posted.clear();
    }

    /** Fills the form (mode by position, the first bank), submits it and lets the answers arrive. */
    private void submit(String amount, int mode, String teller, String date) {
        ((Spinner) screen.findViewById(R.id.spinnerPaymentMode)).setSelection(mode);
        // Settles after picking the mode because the mode can hide the bank spinner, as
        // modeWithoutBankPostsBankIdZero shows.
        AppHost.settle();
        ((EditText) screen.findViewById(R.id.editTextAmount)).setText(amount);
        ((EditText) screen.findViewById(R.id.editTextTellerNumber)).setText(teller);
        ((EditText) screen.findViewById(R.id.editTextPaymentDate)).setText(date);
        screen.findViewById(R.id.btnSubmit).performClick();
        AppHost.settle();
    }

    /** Confirms on the summary screen and returns the dialog that answers. */
    private DialogFragment register() {
        screen.findViewById(R.id.btnRegister).performClick();
        AppHost.settle();
        FragmentManager manager = screen.getSupportFragmentManager();
        Fragment success = manager.findFragmentByTag("success");
        // Prefers the success tag and falls back to the failure tag. The result is null if neither
        // appeared, and message then fails.
        return (DialogFragment) (success != null ? success : manager.findFragmentByTag("registration_failed"));
    }

    private static String body(Request<?> request) {
        try {
            return new String(request.getBody(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // getBody declares a checked exception; wrapping it lets body be called inside
            // assertion messages.
            throw new AssertionError(e);
        }
    }

    private static String message(DialogFragment dialog) {
        assertNotNull("no answer", dialog);
        // Joins the dialog's title and message arguments as "title: message".
        return dialog.requireArguments().getString("title") + ": " + dialog.requireArguments().getString("message");
    }

    @Test
    public void registeredPaymentIsConfirmedPostedAndListedInHistory() {
        openForm();
        // Mode position 0 is bank deposit, and the first bank is preselected.
        assertTrue(AppHost.texts(screen).containsAll(List.of("Bank deposit", "First Bank (0123456789)")));
        submit("10000", 0, "TLR-100", today());
        // A valid submit shows the confirm fragment in the content frame without posting anything
        // yet.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof RegisterPaymentConfirmFragment);
        List<String> summary = AppHost.texts(screen);
        assertTrue(summary.toString(), summary.containsAll(List.of("Bank deposit", "First Bank", "N10,000", "TLR-100")));
        DialogFragment answer = register();
        assertEquals("Successful: Payment registered successfully", message(answer));
        assertEquals(1, AppHost.posted.size());
        // The body is URL-encoded. The date is left open because it follows today()'s locale
        // format, Remarks is empty, FeeID 302 is bus fare, and a trailing & is allowed.
        assertTrue(body(AppHost.posted.get(0)), body(AppHost.posted.get(0)).matches("BankID=1&PaymentDate=.*&PaymentModeID=1&TellerNumber=TLR-100"
                + "&Remarks=&Amount=10000.0&StudentID=1&FeeID=302&?"));
        clickPositive(answer.requireDialog());
        PaymentActivity payments = (PaymentActivity) host.open(host.next(screen));
        // Closing the success dialog opens the payments screen and finishes the form.
        assertTrue(screen.isFinishing());
        View newest = null;
        for (View row : rows(fragment(payments, PaymentHistoryFragment.class).getListView())) {
            if (((TextView) row.findViewById(R.id.textViewAmount)).getText().toString().equals("N10,000")
                    && ((TextView) row.findViewById(R.id.textViewFeeName)).getText().toString().equals("Bus fare")) {
                // Keeps the last matching row, whose status is then checked as Pending.
                newest = row;
            }
        }
        assertNotNull("no Bus fare N10,000 row", newest);
        assertEquals("Pending", ((TextView) newest.findViewById(R.id.textViewStatus)).getText().toString());
    }

    /** Each refusal happens before anything is sent, including an unreadable amount after Back from the summary. */
    @Test
    public void formRefusesBadAmountTellerOrDateBeforeSending() {
        openForm();
        FragmentManager manager = screen.getSupportFragmentManager();
        submit("0", 0, "TLR-100", today());
        assertEquals("Amount is required: Amount is required", message((DialogFragment) manager.findFragmentByTag("invalid_amount")));
        submit("10000", 0, "", today());
        assertEquals("Teller Number Required: Teller Number is required",
                message((DialogFragment) manager.findFragmentByTag("invalid_teller_number")));
        submit("10000", 0, "TLR-100", "someday");
        // A zero amount, an empty teller number and an unparseable date each raise their own
        // tagged dialog.
        assertEquals("Invalid Date: Payment date is invalid", message((DialogFragment) manager.findFragmentByTag("invalid_date")));
        // None of them reached the summary.
        assertFalse(manager.findFragmentById(R.id.contentFrame) instanceof RegisterPaymentConfirmFragment);

        submit("10000", 0, "TLR-100", today());
        screen.findViewById(R.id.btnBack).performClick();
        AppHost.settle();
        submit("", 0, "TLR-100", today());
        // After Back from a valid summary, an empty amount must not reuse the earlier 10,000 and
        // reach the summary again.
        assertFalse("a stale amount went on", manager.findFragmentById(R.id.contentFrame) instanceof RegisterPaymentConfirmFragment);
        // No refusal posted anything.
        assertTrue(AppHost.posted.isEmpty());
    }

    /** A mode that uses no bank hides the bank and posts BankID 0. */
    @Test
    public void modeWithoutBankPostsBankIdZero() {
        openForm();
        ((Spinner) screen.findViewById(R.id.spinnerPaymentMode)).setSelection(1);
        AppHost.settle();
        // Mode position 1 hides the bank spinner.
        assertEquals(View.GONE, screen.findViewById(R.id.spinnerBank).getVisibility());
        submit("10000", 1, "RCPT-7", today());
        assertEquals("Successful: Payment registered successfully", message(register()));
        // That mode posts BankID 0 and PaymentModeID 2.
        assertTrue(body(AppHost.posted.get(0)), body(AppHost.posted.get(0)).startsWith("BankID=0&") && body(AppHost.posted.get(0)).contains("&PaymentModeID=2&"));
    }

    /** Two forms opened one after the other each keep their own fee and amount up to the post. */
    @Test
    public void twoFormsKeepTheirOwnPayment() {
        openForm();
        RegisterPaymentActivity busFare = screen;
        // The second form is opened directly with fee 301, the student id under "hjqawert", and
        // the fee's amount and name.
        RegisterPaymentActivity tuition = (RegisterPaymentActivity) host.open(new Intent(context, RegisterPaymentActivity.class)
                .putExtra("fee_id", 301L).putExtra("hjqawert", 1L).putExtra("amount", 25000.0).putExtra("fee_name", "Tuition"));
        submit("10000", 0, "TLR-100", today());
        screen = tuition;
        submit("20000", 0, "TLR-200", today());
        screen = busFare;
        // Both forms are submitted before the first registers, so any value shared between forms
        // would show as 20,000 or fee 301 in the post.
        register();
        // The post keeps the bus fare form's 10,000 and fee 302.
        assertTrue(body(AppHost.posted.get(0)), body(AppHost.posted.get(0)).contains("&Amount=10000.0&StudentID=1&FeeID=302"));
    }

    @Test
    public void forbiddenAnswerShowsTheServersMessage() {
        openForm();
        submit("10000", 0, "TLR-001", today());
        DialogFragment answer = register();
        // The server refuses this teller number, and the failure dialog shows the server's own
        // message.
        assertEquals("Not registered!: The Teller Number TLR-001 has already been used.", message(answer));
        // The register button stays enabled so the user can try again.
        assertTrue(screen.findViewById(R.id.btnRegister).isEnabled());
    }
}
