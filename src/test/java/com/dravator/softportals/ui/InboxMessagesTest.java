/*
 * Jobs 15-17: the messages inbox (synced, unread in bold, swipe refresh), reading a message (marked
 * read, fetched when not stored, the error dialog) and deleting all, read or selected messages.
 */
package com.dravator.softportals.ui;

import static com.dravator.softportals.AppHost.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravator.softportals.AppHost;
import com.dravator.softportals.AppTestBase;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.MessageDao;
import com.dravator.softportals.persistence.dao.UtilityPreference;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InboxMessagesTest extends AppTestBase {

    private static final String RESUMPTION = "6f1c2a4e-0b1d-4c1e-9a51-000000000001";
    private static final String SPORTS = "6f1c2a4e-0b1d-4c1e-9a51-000000000002";
    private static final String PTA = "6f1c2a4e-0b1d-4c1e-9a51-000000000003";

    @Test
    public void inboxListsSyncedMessagesUnreadInBoldAndSwipeFetchesOnlyNewer() {
        Activity inbox = openInbox();
        ListView list = inbox.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("PTA meeting", "Inter-house sports", "Resumption"), titles(list));
        assertEquals(Arrays.asList(true, true, true), bold(list));
        // A message sent after the last sync: only it comes with the refresh
        MessageDao messageDao = new MessageDao(context);
        messageDao.delete(id(messageDao, PTA));
        new UtilityPreference(context).setHighestMessageTimeStamp(1704067221000L);
        refresh(inbox);
        assertEquals("1 new message(s)", ShadowToast.getTextOfLatestToast());
        assertEquals(3, messageDao.getTitles().getCount());
        assertEquals(Arrays.asList("PTA meeting", "Inter-house sports", "Resumption"), titles(list));
    }

    @Test
    public void tappedMessageShowsItsBodyAndIsMarkedRead() {
        Activity inbox = openInbox();
        ListView list = inbox.findViewById(android.R.id.list);
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        AppHost.settle();
        Activity message = host.open(host.next(inbox));
        assertEquals(MessageActivity.class, message.getClass());
        assertEquals("Inter-house sports", String.valueOf(message.getTitle()));
        assertTrue(AppHost.texts(message).contains("Green Valley School"));
        assertEquals("<p>Parents are invited to the sports day.</p>", body(message));
        assertEquals(2, new MessageDao(context).getFreshCount());
        Activity again = host.launch(MessageListActivity.class);
        assertEquals(Arrays.asList(true, false, true), bold(again.findViewById(android.R.id.list)));
    }

    @Test
    public void messageNotStoredIsFetchedAndAMissingOneOrAFailureShowsTheErrorDialog() {
        logIn();
        MessageDao messageDao = new MessageDao(context);
        messageDao.deleteAll();
        new UtilityPreference(context).setHighestMessageTimeStamp(0);
        // Opened as the push opens it, before the message was synced
        Activity fetched = host.open(new Intent(context, MessageActivity.class).putExtra("bgfe", PTA));
        assertEquals("<p>The PTA meets on Saturday.</p>", body(fetched));
        assertEquals(3, messageDao.getTitles().getCount());
        assertEquals(2, messageDao.getFreshCount());

        Activity missing = host.open(new Intent(context, MessageActivity.class).putExtra("bgfe", "no-such-message"));
        clickPositive(errorDialog(missing).getDialog());
        assertEquals(MessageListActivity.class.getName(), host.next(missing).getComponent().getClassName());
        assertTrue(missing.isFinishing());

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getPort() + "/unreachable").commit();
        messageDao.deleteAll();
        errorDialog(host.open(new Intent(context, MessageActivity.class).putExtra("bgfe", SPORTS)));
    }

    @Test
    public void deletesReadThenSelectedThenAllMessages() {
        Activity inbox = openInbox();
        ListView list = inbox.findViewById(android.R.id.list);
        MessageDao messageDao = new MessageDao(context);
        messageDao.updateFresh(RESUMPTION);

        confirmMenuItem(inbox, R.id.action_delete_read, "delete_read");
        assertEquals(Arrays.asList("PTA meeting", "Inter-house sports"), titles(list));

        deleteFirstRow(inbox);
        assertEquals("1 item(s) deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Inter-house sports"), titles(list));

        confirmMenuItem(inbox, R.id.action_delete_all, "delete_all");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, messageDao.getTitles().getCount());
    }

    private Activity openInbox() {
        logIn();
        Activity students = host.launch(StudentListActivity.class);
        students.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_messages));
        return host.open(host.next(students));
    }

    private static long id(MessageDao messageDao, String guid) {
        Cursor cursor = messageDao.getMessage(guid);
        cursor.moveToFirst();
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }

    private static String body(Activity message) {
        return Shadows.shadowOf((WebView) message.findViewById(R.id.webView)).getLastLoadData().data;
    }

    private static DialogFragment errorDialog(Activity message) {
        DialogFragment error = dialog(message, "error");
        TextView text = error.getDialog().findViewById(android.R.id.message);
        assertEquals("Unable to load the message.", text.getText().toString());
        return error;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list)) {
            titles.add(((TextView) row.findViewById(R.id.textViewTitle)).getText().toString());
        }
        return titles;
    }

    private static List<Boolean> bold(ListView list) {
        List<Boolean> bold = new ArrayList<>();
        for (View row : rows(list)) {
            bold.add(((TextView) row.findViewById(R.id.textViewTitle)).getTypeface() == Typeface.DEFAULT_BOLD);
        }
        return bold;
    }

    /** Each row as the list's adapter draws it. */
    static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** The texts of every row of the list. */
    static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.addAll(texts(row));
        }
        return texts;
    }

    /** Pulls down the screen's swipe-refresh layout, as the user's swipe does. */
    static void refresh(Activity activity) {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        AppHost.settle();
    }

    private static DialogFragment dialog(Activity activity, String tag) {
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    /** Picks the item from the screen's options menu and confirms the question it asks. */
    private static void confirmMenuItem(Activity activity, int itemId, String dialogTag) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
        AppHost.settle();
        clickPositive(dialog(activity, dialogTag).getDialog());
    }

    /** Long-presses the first row, then Delete in the action bar and Continue in the question. */
    static void deleteFirstRow(Activity activity) {
        ((ListView) activity.findViewById(android.R.id.list)).setItemChecked(0, true);
        AppHost.settle();
        activity.getWindow().getDecorView().findViewById(R.id.menu_item_delete).performClick();
        AppHost.settle();
        clickPositive(ShadowDialog.getLatestDialog());
    }

    static void clickPositive(Dialog dialog) {
        assertNotNull("dialog", dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }
}
