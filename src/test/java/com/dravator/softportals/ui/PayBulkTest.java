/*
 * Drives the bulk payment form opened from the first child's unpaid fees. It checks how a typed
 * amount is spread over the fees in the server's order, with any excess shown as a deposit, and
 * what the submit posts. openBulkForm sets screen, which amountField, spread and deposit all read,
 * and clears AppHost.posted so later checks see only the form's own requests. The last two tests
 * also build forms straight from bulkIntent, to cover fees arriving after the amount is typed and
 * a second form opened for another child.
 */
package com.dravator.softportals.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.dravator.softportals.AppHost;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.R;
import com.dravator.softportals.ui.fragments.PaymentHistoryFragment;
import com.dravator.softportals.ui.fragments.UnpaidFeesFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** One bulk payment over the first child's unpaid fees (Tuition 25,000 then Bus fare 10,000). */
public class PayBulkTest extends PayTestBase {

    /**
     * The form under test. Every helper reads it, so a test that opens a second form must point it
     * back before using them.
     */
    private RegisterPaymentActivity screen;

    /** Opens the first child's unpaid fees from the list of children and taps the bulk button. */
    private void openBulkForm() {
        PaymentActivity payments = openFirstChildPayments();
        // The bulk button belongs to the unpaid-fees fragment, so it is found through that
        // fragment's view; host.next then yields the activity the click started.
        fragment(payments, UnpaidFeesFragment.class).getView().findViewById(R.id.btnBulk).performClick();
        screen = (RegisterPaymentActivity) host.open(host.next(payments));
        // Drops anything recorded while the screens loaded, so the posting test counts only the
        // submit's single request.
        AppHost.posted.clear();
    }

    /** The amount field of the form (the fee rows have fields with the same id). */
    private EditText amountField() {
        // Searches only the direct children of the deposit text's parent, the form itself, because
        // a findViewById on the whole screen could reach a fee row's field with the same id.
        ViewGroup form = (ViewGroup) deposit().getParent();
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i).getId() == R.id.editTextAmount) {
                return (EditText) form.getChildAt(i);
            }
        }
        // Reached only if the amount field is no longer a sibling of the deposit text.
        throw new AssertionError("no amount field");
    }

    private void enterAmount(String amount) {
        amountField().setText(amount);
        // Settling after setText lets the form redo the spread and the deposit line before the
        // caller asserts on them.
        AppHost.settle();
    }

    /** The amounts shown for the fees, in the server's order; "-" for a row left out. */
    private List<String> spread() {
        List<String> amounts = new ArrayList<>();
        for (View row : rows((ListView) screen.findViewById(R.id.listView))) {
            // A fee the amount does not reach is hidden with GONE and recorded as "-", so the list
            // keeps one entry per fee in position. For example, 20000 against 25000 then 10000
            // gives [N20000.0, -].
            amounts.add(row.getVisibility() == View.GONE ? "-"
                    : ((TextView) row.findViewById(R.id.editTextAmount)).getText().toString());
        }
        return amounts;
    }

    private View deposit() {
        return screen.findViewById(R.id.textViewDeposit);
    }

    private Intent bulkIntent(long studentId) {
        // Builds a bulk-type form directly for a given student id under the key "hjqawert",
        // skipping the fee list, so a test controls when and for whom it opens.
        return new Intent(context, RegisterPaymentActivity.class).putExtra("hjqawert", studentId).putExtra("type", "bulk");
    }

    @Test
    public void amountIsSpreadOverTheFeesInOrderWithTheRestAsDeposit() {
        openBulkForm();
        // The form starts with the whole debt: 25,000 + 10,000 = 35,000.
        assertEquals("35000.0", amountField().getText().toString());
        enterAmount("20000");
        // 20,000 fits inside the first fee, so tuition takes all of it and bus fare gets nothing.
        assertEquals(List.of("N20000.0", "-"), spread());
        assertEquals(View.GONE, deposit().getVisibility());
        enterAmount("35000");
        // Exactly the total fills both fees and leaves nothing over, so the deposit line stays
        // hidden.
        assertEquals(List.of("N25000.0", "N10000.0"), spread());
        assertEquals(View.GONE, deposit().getVisibility());
        // 40,000 - 35,000 = 5,000 is left after both fees and is shown as a deposit, written with
        // a thousands separator.
        enterAmount("40000");
        assertEquals(List.of("N25000.0", "N10000.0"), spread());
        assertEquals(View.VISIBLE, deposit().getVisibility());
        assertEquals("Amount that will go into Ada Okafor's deposit account: 5,000",
                ((TextView) deposit()).getText().toString());
    }

    @Test
    public void bulkPaymentIsPostedAsJsonAndListedInHistory() throws Exception {
        openBulkForm();
        enterAmount("40000");
        ((EditText) screen.findViewById(R.id.editTextTellerNumber)).setText("TLR-200");
        ((EditText) screen.findViewById(R.id.editTextPaymentDate)).setText(today());
        screen.findViewById(R.id.btnSubmit).performClick();
        AppHost.settle();

        assertEquals(1, AppHost.posted.size());
        // The bulk form posts JSON, unlike the single-fee form in PayRegisterTest, which posts
        // form fields.
        assertEquals("application/json; charset=utf-8", AppHost.posted.get(0).getBodyContentType());
        JsonObject json = JsonParser.parseString(new String(AppHost.posted.get(0).getBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(40000, json.get("Amount").getAsDouble(), 0);
        assertEquals(1, json.get("StudentID").getAsLong());
        assertEquals(1, json.get("BankID").getAsLong());
        assertEquals(1, json.get("PaymentModeID").getAsLong());
        // FeeAmounts holds each fee's share in fee order (301 then 302). The 5,000 excess appears
        // only in Amount.
        assertEquals("[{\"FeeID\":301,\"Amount\":25000.0},{\"FeeID\":302,\"Amount\":10000.0}]",
                json.get("FeeAmounts").toString());

        PaymentActivity payments = (PaymentActivity) host.open(host.next(screen));
        // The form starts the payments screen once; a second start would remain queued here.
        assertNull("PaymentActivity started twice", shadowOf(screen).getNextStartedActivity());
        List<String> pending = new ArrayList<>();
        for (View row : rows(fragment(payments, PaymentHistoryFragment.class).getListView())) {
            if (((TextView) row.findViewById(R.id.textViewStatus)).getText().toString().equals("Pending")) {
                pending.add(((TextView) row.findViewById(R.id.textViewFeeName)).getText() + " "
                        + ((TextView) row.findViewById(R.id.textViewAmount)).getText());
            }
        }
        // The payment appears as one pending row per fee plus a deposit row. containsAll still
        // allows the sample's other pending rows.
        assertTrue(pending.toString(), pending.containsAll(List.of("Tuition N25,000", "Bus fare N10,000", "Deposit N5,000")));
    }

    /** An amount typed before the fees arrive, or when the child owes none, is taken (all of it as deposit). */
    @Test
    public void amountTypedBeforeTheFeesOrWithNoFeesIsTaken() throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get(SAMPLE_DATA))).getAsJsonObject();
        // Setting each fee's Scholarship to its full Amount leaves the child owing nothing.
        for (JsonElement fee : data.getAsJsonArray("Fees")) {
            fee.getAsJsonObject().add("Scholarship", fee.getAsJsonObject().get("Amount"));
        }
        Path allPaid = Files.createTempFile("all-paid", ".json");
        Files.writeString(allPaid, data.toString());
        useServer(allPaid.toString());
        logIn();
        allPaid.toFile().deleteOnExit();
        RequestQueue queue = HttpManager.getRequestQueue(context);
        queue.stop(); // the form's requests wait until the queue starts again
        // The queue is stopped, so the form is built and 3000 is typed before any fee answer
        // arrives.
        screen = Robolectric.buildActivity(RegisterPaymentActivity.class, bulkIntent(1)).setup().get();
        amountField().setText("3000");
        queue.start();
        // Restarting and settling delivers the fee answers after the amount is already in the
        // field.
        AppHost.settle();
        enterAmount("5000");
        // With no fees, all 5,000 goes to deposit, and the line says "the student" instead of a
        // child's name.
        assertEquals("Amount that will go into the student's deposit account: 5,000", ((TextView) deposit()).getText().toString());
    }

    /** A bulk form opened for another child leaves the first form's child as it was. */
    @Test
    public void twoBulkFormsKeepTheirOwnChild() throws Exception {
        openBulkForm();
        RegisterPaymentActivity ada = screen;
        host.open(bulkIntent(2));
        // Opening a form for student 2 must not change this one; screen is pointed back because
        // the helpers read it.
        screen = ada;
        enterAmount("40000");
        type(screen, R.id.editTextTellerNumber, "TLR-200");
        type(screen, R.id.editTextPaymentDate, today());
        screen.findViewById(R.id.btnSubmit).performClick();
        AppHost.settle();
        // StudentID 1 shows the first form still posts for its own child.
        assertEquals(1, JsonParser.parseString(new String(AppHost.posted.get(0).getBody(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("StudentID").getAsLong());
    }
}
