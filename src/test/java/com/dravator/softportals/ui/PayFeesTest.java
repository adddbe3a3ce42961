/*
 * Opens the first child's unpaid fees through PayTestBase and checks the fee list, a fee's
 * breakdown screen, and the bank list reached from a fee. openUnpaidFees keeps the fragment in
 * fees, which the tests use for the header and for the activity whose started intents host.next
 * reads. feeRow and text find rows by their visible fee name, so no test depends on row order.
 */
package com.dravator.softportals.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravator.softportals.AppHost;
import com.dravator.softportals.R;
import com.dravator.softportals.ui.fragments.UnpaidFeesFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The first child's unpaid fees, a fee's breakdown and where to pay it. */
public class PayFeesTest extends PayTestBase {

    /**
     * Set by openUnpaidFees and null until it runs.
     */
    private UnpaidFeesFragment fees;

    /** Logs in and taps the payment icon of the first child (Ada) on the list of children. */
    private ListView openUnpaidFees() {
        fees = fragment(openFirstChildPayments(), UnpaidFeesFragment.class);
        return fees.getListView();
    }

    /** The row of the fee with that name (Tuition or Bus fare). */
    private static View feeRow(ListView listView, String feeName) {
        // Linear search by the shown name; the first match wins, and a missing fee fails with its
        // name.
        for (View row : rows(listView)) {
            if (text(row, R.id.textViewFeeName).equals(feeName)) {
                return row;
            }
        }
        throw new AssertionError("no row " + feeName);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidFeesShowTotalsScholarshipAndDeadline() {
        ListView listView = openUnpaidFees();
        // The sample has two unpaid fees, tuition and bus fare.
        assertEquals(2, listView.getAdapter().getCount());
        // The header total is 25,000 + 10,000.
        assertEquals("Total Debts = N35,000", text(fees.getView(), R.id.textViewHeader1));
        View tuition = feeRow(listView, "Tuition");
        assertEquals("N25,000", text(tuition, R.id.textViewAmount));
        // Tuition also shows 20,000 in part payments and a 5,000 scholarship.
        assertEquals("N20,000", text(tuition, R.id.textViewPartPaymentTotal));
        assertEquals("N5,000", text(tuition, R.id.textViewScholarship));
        assertEquals(View.VISIBLE, tuition.findViewById(R.id.containerScholarship).getVisibility());
        assertEquals("Second Term, 2023/2024", text(tuition, R.id.textViewTermTitle));
        // Only checks that the deadline mentions 2030, leaving its exact wording free.
        assertTrue(text(tuition, R.id.textViewPaymentDeadline), text(tuition, R.id.textViewPaymentDeadline).contains("2030"));
        View busFare = feeRow(listView, "Bus fare");
        assertEquals("N10,000", text(busFare, R.id.textViewAmount));
        // Bus fare's scholarship block is hidden.
        assertEquals(View.GONE, busFare.findViewById(R.id.containerScholarship).getVisibility());
        // A fee without a deadline shows "Not specified", and bus fare offers no breakdown link.
        assertEquals("Not specified", text(busFare, R.id.textViewPaymentDeadline));
        assertEquals(View.GONE, busFare.findViewById(R.id.containerViewBreakDown).getVisibility());
        assertEquals(View.VISIBLE, fees.getView().findViewById(R.id.btnBulk).getVisibility());
    }

    @Test
    public void breakdownShowsTheFeeItemsWithTheirTotal() {
        ListView listView = openUnpaidFees();
        feeRow(listView, "Tuition").findViewById(R.id.textViewBreakDown).performClick();
        // The click was made inside the fragment, so the started intent is read from its host
        // activity.
        Activity items = host.open(host.next(fees.requireActivity()));
        assertEquals(FeeItemActivity.class, items.getClass());
        assertEquals("Tuition", items.getTitle().toString());
        List<String> texts = AppHost.texts(items);
        // The breakdown total 50,000 = 40,000 + 8,000 + 2,000, so the optional item is counted. It
        // differs from the 25,000 shown on the row.
        assertTrue(texts.toString(), texts.containsAll(List.of("Total amount = N50,000",
                "Tuition -  (N40,000)", "Books -  (N8,000)", "Sports -  (N2,000) [OPTIONAL]")));
    }

    @Test
    public void makePaymentListsTheBanksAndCopiesAnAccountNumber() {
        ListView listView = openUnpaidFees();
        feeRow(listView, "Tuition").findViewById(R.id.buttonMakePayment).performClick();
        Activity banks = host.open(host.next(fees.requireActivity()));
        assertEquals(BankListActivity.class, banks.getClass());
        List<String> texts = AppHost.texts(banks);
        assertTrue(texts.toString(), texts.containsAll(List.of("First Bank", "0123456789", "Green Valley School",
                "Zenith Bank", "1234567890")));
        ListView bankList = banks.findViewById(android.R.id.list);
        // Tapping the second bank's account number copies it to the clipboard and shows a toast.
        rows(bankList).get(1).findViewById(R.id.textViewAccountNumber).performClick();
        ClipboardManager clipboard = (ClipboardManager) banks.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1234567890", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Account number copied", ShadowToast.getTextOfLatestToast());
    }
}
