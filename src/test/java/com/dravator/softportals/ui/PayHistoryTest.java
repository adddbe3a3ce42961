package com.dravator.softportals.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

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

/** Job 28: the payment history of all children, opened from the list menu. */
public class PayHistoryTest extends AppTestBase {

    private PaymentHistoryFragment openHistory() {
        logIn();
        Activity list = host.launch(StudentListActivity.class);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_payments));
        Activity payments = host.open(host.next(list));
        ((TabLayout) payments.findViewById(R.id.tabs)).getTabAt(0).select();
        AppHost.settle();
        for (Fragment fragment : ((PaymentActivity) payments).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PaymentHistoryFragment) {
                return (PaymentHistoryFragment) fragment;
            }
        }
        throw new AssertionError("no history tab");
    }

    /** The rows of the list by "fee amount" text. */
    private static Map<String, View> rows(ListView listView) {
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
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
        Map<String, View> rows = rows(history.getListView());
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
        assertEquals(context.getColor(android.R.color.holo_blue_dark),
                ((TextView) confirmed.findViewById(R.id.textViewStatus)).getCurrentTextColor());
        assertEquals(context.getColor(R.color.colorFail),
                ((TextView) failed.findViewById(R.id.textViewStatus)).getCurrentTextColor());
        assertEquals(View.GONE, pending.findViewById(R.id.containerDownload).getVisibility());
        assertEquals(View.GONE, failed.findViewById(R.id.containerDownload).getVisibility());
        assertEquals(View.VISIBLE, confirmed.findViewById(R.id.containerDownload).getVisibility());
        String deposits = text(history.getView(), R.id.textViewHeader1);
        assertTrue(deposits, deposits.startsWith("DEPOSITS: ") && deposits.contains("Ada")
                && deposits.contains("N2,500") && deposits.contains("Ben") && deposits.contains("N3,000"));

        shadowOf(history.requireActivity().getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        confirmed.findViewById(R.id.buttonDownloadReceipt).performClick();
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("http://127.0.0.1:" + server.getPort() + "/file/DownloadPaymentReceiptParent?PaymentID=401",
                shadowOf(request).getUri().toString());
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressDeleteRemovesTheCheckedPayment() {
        PaymentHistoryFragment history = openHistory();
        ListView listView = history.getListView();
        int before = listView.getAdapter().getCount();
        listView.setItemChecked(0, true);
        history.onActionItemClicked(null, new RoboMenuItem(R.id.menu_item_delete));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("1 item(s) deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(before - 1, listView.getAdapter().getCount());
    }
}
