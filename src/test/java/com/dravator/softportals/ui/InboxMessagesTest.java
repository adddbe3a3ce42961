/*
 * The messages inbox (synced, unread in bold, swipe refresh), reading a message (marked
 * read, fetched when not stored, the error dialog) and deleting all, read or selected messages.
 */
package com.dravator.softportals.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each test logs in and opens the inbox from the children list's menu. It reads each row's title,
 * and whether that title is bold, from R.id.textViewTitle. deleteFirstRow is package-visible so
 * that the child screen tests can reuse it.
 */
public class InboxMessagesTest extends AppTestBase {

    /**
     * The guids of the three sample messages. They are used to find, mark read or open a message
     * by its guid.
     */
    private static final String RESUMPTION = "6f1c2a4e-0b1d-4c1e-9a51-000000000001";
    private static final String SPORTS = "6f1c2a4e-0b1d-4c1e-9a51-000000000002";
    private static final String PTA = "6f1c2a4e-0b1d-4c1e-9a51-000000000003";

    @Test
    public void inboxListsSyncedMessagesUnreadInBoldAndSwipeFetchesOnlyNewer() {
        Activity inbox = openInbox();
        ListView list = inbox.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("PTA meeting", "Inter-house sports", "Resumption"), titles(list));
        // All three synced messages are still unread, so every title is bold.
        assertEquals(Arrays.asList(true, true, true), bold(list));
        // A message sent after the last sync: only it comes with the refresh
        MessageDao messageDao = new MessageDao(context);
        // Removes the newest message from the store and lowers the stored highest timestamp. The
        // refresh then fetches only what is newer, which is that one message. The count returns to
        // three, and the order is unchanged.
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
        // Clicks position 1, the second row, with that row's adapter id.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        AppHost.settle();
        // host.next gives the Intent the inbox started, which is then opened as the message
        // screen.
        Activity message = host.open(host.next(inbox));
        assertEquals(MessageActivity.class, message.getClass());
        assertEquals("Inter-house sports", String.valueOf(message.getTitle()));
        assertTrue(AppHost.texts(message).contains("Green Valley School"));
        assertEquals("<p>Parents are invited to the sports day.</p>", body(message));
        // Reading one message lowers the unread count from three to two. A relaunched inbox shows
        // only the second title in normal weight.
        assertEquals(2, new MessageDao(context).getFreshCount());
        Activity again = host.launch(MessageListActivity.class);
        assertEquals(Arrays.asList(true, false, true), bold(again.findViewById(android.R.id.list)));
    }

    @Test
    public void messageNotStoredIsFetchedAndAMissingOneOrAFailureShowsTheErrorDialog() {
        logIn();
        MessageDao messageDao = new MessageDao(context);
        messageDao.deleteAll();
        // With the store empty and the timestamp at 0, the push extra "bgfe" carrying the guid
        // must fetch the message from the server.
        new UtilityPreference(context).setHighestMessageTimeStamp(0);
        // Opened as the push opens it, before the message was synced
        Activity fetched = host.open(new Intent(context, MessageActivity.class).putExtra("bgfe", PTA));
        assertEquals("<p>The PTA meets on Saturday.</p>", body(fetched));
        // The fetch stores all three messages, and only the opened one counts as read.
        assertEquals(3, messageDao.getTitles().getCount());
        assertEquals(2, messageDao.getFreshCount());

        Activity missing = host.open(new Intent(context, MessageActivity.class).putExtra("bgfe", "no-such-message"));
        // For a guid the server does not know, confirming the error dialog starts the inbox and
        // finishes the message screen.
        clickPositive(errorDialog(missing));
        assertEquals(MessageListActivity.class.getName(), host.next(missing).getComponent().getClassName());
        assertTrue(missing.isFinishing());

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getPort() + "/unreachable").commit();
        // The store is emptied again, so the message must be fetched, and the unreachable server
        // makes the error dialog appear. errorDialog asserts its text.
        messageDao.deleteAll();
        errorDialog(host.open(new Intent(context, MessageActivity.class).putExtra("bgfe", SPORTS)));
    }

    @Test
    public void deletesReadThenSelectedThenAllMessages() {
        Activity inbox = openInbox();
        ListView list = inbox.findViewById(android.R.id.list);
        MessageDao messageDao = new MessageDao(context);
        // Marks one message read, so delete-read removes only that one and leaves the other two.
        messageDao.updateFresh(RESUMPTION);

        confirmMenuItem(inbox, R.id.action_delete_read, "delete_read");
        assertEquals(Arrays.asList("PTA meeting", "Inter-house sports"), titles(list));

        // Deleting the first row removes only the first title, with a toast counting one item.
        deleteFirstRow(inbox);
        assertEquals("1 item(s) deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Inter-house sports"), titles(list));

        confirmMenuItem(inbox, R.id.action_delete_all, "delete_all");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, messageDao.getTitles().getCount());
    }

    private Activity openInbox() {
        logIn();
        return openFromMenu(host.launch(StudentListActivity.class), R.id.action_view_messages);
    }

    /**
     * Reads the _id of the stored row for the guid. The message must be stored, because getLong on
     * an empty cursor throws.
     */
    private static long id(MessageDao messageDao, String guid) {
        Cursor cursor = messageDao.getMessage(guid);
        cursor.moveToFirst();
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }

    private static String body(Activity message) {
        // The data last handed to loadDataWithBaseURL, which is the message body as given.
        return Shadows.shadowOf((WebView) message.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    private static AlertDialog errorDialog(Activity message) {
        // Finds the dialog tagged "error" and checks that its message is the load failure.
        AlertDialog error = dialog(message, "error");
        assertEquals("Unable to load the message.", message(error));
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
            // The check compares the typeface object itself with DEFAULT_BOLD, so a bold typeface
            // made another way counts as not bold.
            bold.add(((TextView) row.findViewById(R.id.textViewTitle)).getTypeface() == Typeface.DEFAULT_BOLD);
        }
        return bold;
    }

    /** Picks the item from the screen's options menu and confirms the question it asks. */
    private static void confirmMenuItem(Activity activity, int itemId, String dialogTag) {
        // Sends the item through the options-panel path, as a tap in the options menu would.
        // settle lets the confirmation dialog appear before it is found by its tag.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
        AppHost.settle();
        clickPositive(dialog(activity, dialogTag));
    }

    /** Long-presses the first row, then Delete in the action bar and Continue in the question. */
    static void deleteFirstRow(Activity activity) {
        ((ListView) activity.findViewById(android.R.id.list)).setItemChecked(0, true);
        // Checking the row starts the selection mode. After settle, its Delete item can be found
        // in the decor view and clicked, and the latest dialog is the confirmation to accept.
        AppHost.settle();
        activity.getWindow().getDecorView().findViewById(R.id.menu_item_delete).performClick();
        AppHost.settle();
        clickPositive(ShadowDialog.getLatestDialog());
    }
}
