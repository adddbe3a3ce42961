/*
 * Checks the list of books and the downloadables screens, both opened from the children list's
 * menu. Each row's download button hands an authorised request to the download service only after
 * storage permission is granted. The button stays disabled while its download runs and is enabled
 * again once the download fails. A row the list recycles for another document takes on that
 * document's state.
 */
package com.dravator.softportals.ui;

import static com.dravator.softportals.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dravator.softportals.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The list of books and the downloadables: lists from the server, downloads handed over. */
public class DocsDownloadsTest extends DocsTestBase {

    @Test
    public void listOfBooksFromTheListMenuDownloadsOnlyWithStoragePermission() {
        Activity books = openFromMenu(openList(), R.id.action_list_of_books);
        assertEquals(ListOfBooksActivity.class, books.getClass());
        View row = row(books, "Ada Okafor (JSS 1)");
        WebView webView = row.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("New General Mathematics 1"));

        click(row.findViewById(R.id.btnDownload));
        assertEquals("Download aborted because downloaded file cannot be saved", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());

        grantStorage();
        click(row.findViewById(R.id.btnDownload));
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
        assertFalse(row.findViewById(R.id.btnDownload).isEnabled());
        assertAuthorisedDownload("/app/ddoc?d=601");

        // The failure ends the download, so the row is looked up again by its text and its button
        // must be enabled once more.
        failDownload();
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
        assertTrue(row(books, "Ada Okafor (JSS 1)").findViewById(R.id.btnDownload).isEnabled());
    }

    @Test
    public void downloadablesFromTheListMenuListDocumentsAndDownloadOne() {
        grantStorage();
        Activity documents = openFromMenu(openList(), R.id.action_downloadables);
        assertEquals(DownloadablesActivity.class, documents.getClass());
        row(documents, "Science project guide");
        View row = row(documents, "School calendar");
        assertTrue(texts(row).contains("Dates of the second term"));
        click(row.findViewById(R.id.btnDownload));
        assertAuthorisedDownload("/app/ddoc?d=501");
    }

    @Test
    public void downloadablesRowReusedForAnotherDocumentShowsItAndAFailedDownloadOpensNothing() throws Exception {
        // Copies the sample data with the calendar's description blanked and serves that copy, so
        // the calendar row is the one without a description.
        Path data = Files.createTempFile("documents", ".json");
        Files.write(data, new String(Files.readAllBytes(Paths.get(SAMPLE_DATA)), "UTF-8")
                .replace("\"Dates of the second term\"", "\"\"").getBytes("UTF-8"));
        useServer(data.toString());
        grantStorage();
        Activity documents = openFromMenu(openList(), R.id.action_downloadables);
        ListView list = documents.findViewById(android.R.id.list);
        View calendar = row(documents, "School calendar");
        int guide = list.getPositionForView(row(documents, "Science project guide"));
        // The tap disables the calendar row's button, so the reused view starts out both without a
        // description and with a disabled button.
        click(calendar.findViewById(R.id.btnDownload));
        // The list hands the calendar's row to the guide, as it does on a scroll
        View reused = list.getAdapter().getView(guide, calendar, list);
        // The guide has a description, so the view that came from the calendar must show its
        // description again and have its button re-enabled.
        assertEquals(View.VISIBLE, reused.findViewById(R.id.textViewDescription).getVisibility());
        assertTrue(reused.findViewById(R.id.btnDownload).isEnabled());

        failDownload();
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screensClosedBeforeTheirListIsShownCloseCleanly() {
        logIn();
        Robolectric.buildActivity(ListOfBooksActivity.class).create().destroy();
        Robolectric.buildActivity(DownloadablesActivity.class).create().destroy();
    }
}
