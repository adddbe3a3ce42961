/*
 * Base of the app's tests: each test gets the school-server stand-in, in-process on 127.0.0.1 with the
 * sample data, and the app's server setting pointed at it (AppHost). It also holds the steps and look-ups
 * that the screens' tests share: typing, dialogs, fragments, list rows, the children list and downloads.
 */
package com.dravator.softportals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.stubs.server.SchoolServer;
import com.dravator.softportals.ui.MainActivity;
import com.dravator.softportals.ui.StudentListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String PARENT = "parent@example.com";
    protected static final String PASSWORD = "secret123";
    protected static final String SAMPLE_DATA = "stubs/school-server/data/sample.json";

    protected SchoolServer server;
    protected AppHost host;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // A new process for each test: the active terms and the search text of the last one are forgotten
        Field instance = ApplicationSingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainActivity.queryText = "";
        server = SchoolServer.start(0, Paths.get(SAMPLE_DATA));
        host = new AppHost(server);
        context = host.context;
    }

    @After
    public void stopServer() {
        HttpManager.getRequestQueue(context).cancelAll(request -> true);
        server.stop();
    }

    /** Replaces the running server with one on the data file (a path from the project's root). */
    protected void useServer(String dataFile) {
        server.stop();
        server = SchoolServer.start(0, Paths.get(dataFile));
        host = new AppHost(server);
    }

    /** Logs the parent in through the app's ServerBridge and runs the first sync that it starts. */
    protected void logIn() {
        final boolean[] done = {false};
        new ServerBridge(context).logIn(context, PARENT, PASSWORD, true, "login",
                new ServerBridge.LoginResponseListener() {
                    @Override
                    public void onSuccess() {
                        done[0] = true;
                    }

                    @Override
                    public void onError() {
                    }
                });
        AppHost.settle();
        assertTrue("logged in", done[0]);
        host.runServices();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Picks the item from the activity's options menu and lets the answers arrive. */
    protected static void pickMenuItem(Activity activity, int itemId) {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        AppHost.settle();
    }

    /** Picks the item from the activity's options menu and returns the screen it opens. */
    protected Activity openFromMenu(Activity from, int itemId) {
        pickMenuItem(from, itemId);
        return host.open(host.next(from));
    }

    /** Opens the list of children and taps the row of the child with that name; returns the child's screen. */
    protected FragmentActivity openChild(String name) {
        Activity students = host.launch(StudentListActivity.class);
        ListView list = students.findViewById(android.R.id.list);
        View row = row(list, name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHost.settle();
        return (FragmentActivity) host.open(host.next(students));
    }

    /** Opens the list of children and picks the item from the menu of the row of the child with that name. */
    protected Activity openFromChildMenu(String name, int itemId) {
        Activity students = host.launch(StudentListActivity.class);
        row(students.findViewById(android.R.id.list), name).findViewById(R.id.btnOverflow).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        AppHost.settle();
        return host.open(host.next(students));
    }

    /** The AppUtil dialog (a DialogFragment) that the activity shows under the tag. */
    protected static AlertDialog dialog(Activity activity, String tag) {
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return (AlertDialog) dialog.getDialog();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the dialog's positive button and lets the answers arrive. */
    protected static void clickPositive(Dialog dialog) {
        assertNotNull("dialog", dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    /** The activity's fragment of that type. */
    protected static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The row on screen of the list that shows the text. */
    protected static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (String.join("|", AppHost.texts(list.getChildAt(i))).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + " in " + AppHost.texts(list));
    }

    /** Each row of the list as the list's adapter draws it. */
    protected static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** The texts of every row of the list. */
    protected static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.addAll(AppHost.texts(row));
        }
        return texts;
    }

    /** Pulls down the screen's swipe-refresh layout, as the user's swipe does, and lets the answers arrive. */
    protected static void refresh(Activity activity) {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        AppHost.settle();
    }

    protected void grantStorage() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    protected ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The download manager ends the test's first download with a failure and says it is complete. */
    protected void failDownload() {
        long id = 0;
        while (downloads().getRequest(id) == null) id++;
        shadowOf(downloads().getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppHost.settle();
    }

    /** Checks that the one download handed over asks the server for the path with the stored token. */
    protected void assertAuthorisedDownload(String pathAndQuery) {
        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request enqueued = null;
        for (long id = 0; enqueued == null && id < 100; id++) {
            enqueued = downloads().getRequest(id);
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(enqueued);
        assertEquals(HttpManager.getBaseUrl(context) + pathAndQuery, request.getUri().toString());
        String authorization = null;
        for (Pair<String, String> header : request.getRequestHeaders()) {
            authorization = header.first.equals("Authorization") ? header.second : authorization;
        }
        assertEquals("Bearer " + new SecurityPreference(context).getToken(), authorization);
    }
}
