/*
 * Base of the tests of the documents, reports, suggestions and ballot screens: opens the children
 * list or a child's screen as the user does, follows a menu item, finds list rows and the text in
 * them, and checks the downloads handed to the DownloadManager against the stand-in server.
 */
package com.dravator.softportals.ui;

import static com.dravator.softportals.AppHost.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravator.softportals.AppHost;
import com.dravator.softportals.AppTestBase;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.persistence.dao.SecurityPreference;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;

import java.net.HttpURLConnection;
import java.net.URL;

public abstract class DocsTestBase extends AppTestBase {

    /** Logs in and opens the children list. */
    protected Activity openList() {
        logIn();
        return host.launch(StudentListActivity.class);
    }

    /** Logs in and taps the child whose row shows the name; returns the child's screen. */
    protected Activity openChild(String name) {
        Activity list = openList();
        ListView listView = list.findViewById(android.R.id.list);
        View row = row(listView, name);
        int position = listView.getPositionForView(row);
        listView.performItemClick(row, position, listView.getItemIdAtPosition(position));
        return host.open(host.next(list));
    }

    /** Picks the menu item and returns the screen it opens. */
    protected Activity menu(Activity from, int itemId) {
        from.onOptionsItemSelected(new RoboMenuItem(itemId));
        return host.open(host.next(from));
    }

    /** The row of the activity's list that shows the text. */
    protected static View row(Activity activity, String text) {
        return row((ListView) activity.findViewById(android.R.id.list), text);
    }

    protected static View row(ListView listView, String text) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            if (String.join("|", texts(listView.getChildAt(i))).contains(text)) {
                return listView.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + " in " + texts(listView));
    }

    /** The view under root that shows exactly the text. */
    protected static View view(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = view(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected void grantStorage() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    protected ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Checks that the one download handed over asks the stand-in for the path with the stored
     * token, and that the stand-in serves a file to that very request.
     */
    protected void assertAuthorisedDownload(String pathAndQuery) throws Exception {
        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request enqueued = null;
        for (long id = 0; enqueued == null && id < 100; id++) {
            enqueued = downloads().getRequest(id);
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(enqueued);
        assertEquals(HttpManager.getBaseUrl(context) + pathAndQuery, request.getUri().toString());
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        String authorization = null;
        for (Pair<String, String> header : request.getRequestHeaders()) {
            connection.setRequestProperty(header.first, header.second);
            authorization = header.first.equals("Authorization") ? header.second : authorization;
        }
        assertEquals("Bearer " + new SecurityPreference(context).getToken(), authorization);
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getHeaderField("Content-Disposition").contains("filename="));
        connection.disconnect();
    }

    protected static void click(View view) {
        view.performClick();
        AppHost.settle();
    }
}
