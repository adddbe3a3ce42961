/*
 * Opens the payment history of all children from the list screen's menu. It checks each payment
 * row's status, colour, remarks and receipt link, the deposits header, receipt downloads, and
 * deleting a checked row. openHistory logs in, opens the payments screen and selects tab 0 before
 * reading the fragment, so both tests start from the same list. Rows are keyed by fee name plus
 * amount because the sample has more than one row per fee.
 */
package com.dravator.softportals.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravator.softportals.AppHost;
import com.dravator.softportals.AppTestBase;
import com.dravator.softportals.R;
import com.dravator.softportals.ui.fragments.PaymentHistoryFragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The payment history of all children, opened from the list menu. */
public class PayHistoryTest extends AppTestBase {

    private PaymentHistoryFragment openHistory() {
        logIn();
        Activity payments = openFromMenu(host.launch(StudentListActivity.class), R.id.action_payments);
        ((TabLayout) payments.findViewById(R.id.tabs)).getTabAt(0).select();
        // Settling after the tab change lets the history list load before the fragment is read.
        AppHost.settle();
        return fragment(payments, PaymentHistoryFragment.class);
    }

    /** The rows of the list by "fee amount" text. */
    private static Map<String, View> rowsByFeeAndAmount(ListView listView) {
        Map<String, View> rows = new HashMap<>();
        for (View row : rows(listView)) {
            // A later row with the same fee and amount replaces an earlier one, so the size check
            // below also catches colliding rows.
            rows.put(text(row, R.id.textViewFeeName) + " " + text(row, R.id.textViewAmount), row);
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyShowsStatusColoursDepositsAndReceiptForConfirmedOnly() {
        PaymentHistoryFragment history = openHistory();
        Map<String, View> rows = rowsByFeeAndAmount(history.getListView());
        // The sample history has five distinct fee-and-amount keys.
        assertEquals(rows.keySet().toString(), 5, rows.size());
        View confirmed = rows.get("Tuition N20,000");
        View pending = rows.get("Bus fare N5,000");
        View failed = rows.get("Tuition N10,000");
        assertEquals("Confirmed", text(confirmed, R.id.textViewStatus));
        assertEquals("First instalment", text(confirmed, R.id.textViewRemarks));
        assertEquals("Second Term", text(confirmed, R.id.textViewTermTitle));
        assertEquals("Failed", text(failed, R.id.textViewStatus));
        assertEquals("Pending", text(pending, R.id.textViewStatus));
        Context context = history.requireContext();
        // Confirmed uses the platform's dark holo blue and failed uses the app's fail colour;
        // pending's colour is not checked.
        assertEquals(context.getColor(android.R.color.holo_blue_dark),
                ((TextView) confirmed.findViewById(R.id.textViewStatus)).getCurrentTextColor());
        assertEquals(context.getColor(R.color.colorFail),
                ((TextView) failed.findViewById(R.id.textViewStatus)).getCurrentTextColor());
        assertEquals(View.GONE, pending.findViewById(R.id.containerDownload).getVisibility());
        assertEquals(View.GONE, failed.findViewById(R.id.containerDownload).getVisibility());
        // Only the confirmed payment offers a receipt.
        assertEquals(View.VISIBLE, confirmed.findViewById(R.id.containerDownload).getVisibility());
        String deposits = text(history.getView(), R.id.textViewHeader1);
        // The header lists each child's deposit balance after the "DEPOSITS: " prefix.
        assertTrue(deposits, deposits.startsWith("DEPOSITS: ") && deposits.contains("Ada")
                && deposits.contains("N2,500") && deposits.contains("Ben") && deposits.contains("N3,000"));

        // Storage access is granted before the tap.
        grantStorage();
        confirmed.findViewById(R.id.buttonDownloadReceipt).performClick();
        // The download must go to the receipt path with PaymentID 401 of the confirmed row, as an
        // authorised request.
        assertAuthorisedDownload("/file/DownloadPaymentReceiptParent?PaymentID=401");
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());

        failDownload();
        // After a failed download, the latest toast is still "Downloading...", so the failure adds
        // no toast of its own.
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressDeleteRemovesTheCheckedPayment() {
        PaymentHistoryFragment history = openHistory();
        ListView listView = history.getListView();
        int before = listView.getAdapter().getCount();
        listView.setItemChecked(0, true);
        // Checks the first row, then calls the action-mode callback directly with a null mode and
        // the delete item, as a long press followed by delete would.
        history.onActionItemClicked(null, new RoboMenuItem(R.id.menu_item_delete));
        // Nothing is deleted until the confirm dialog's positive button is pressed.
        clickPositive(ShadowDialog.getLatestDialog());
        assertEquals("1 item(s) deleted", ShadowToast.getTextOfLatestToast());
        // The list shrinks by exactly one.
        assertEquals(before - 1, listView.getAdapter().getCount());
    }
}
