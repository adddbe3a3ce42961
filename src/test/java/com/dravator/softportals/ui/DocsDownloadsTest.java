package com.dravator.softportals.ui;

import static com.dravator.softportals.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.dravator.softportals.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 23 (list of books) and 24 (downloadables): lists from the server, downloads handed over. */
public class DocsDownloadsTest extends DocsTestBase {

    @Test
    public void listOfBooksFromTheListMenuDownloadsOnlyWithStoragePermission() {
        Activity books = openFromMenu(openList(), R.id.action_list_of_books);
        assertEquals(ListOfBooksActivity.class, books.getClass());
        View row = row(books, "Ada Okafor (JSS 1)");
        WebView webView = row.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("New General Mathematics 1"));

        click(row.findViewById(R.id.btnDownload));
        assertEquals("Download aborted because downloaded file cannot be saved", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());

        grantStorage();
        click(row.findViewById(R.id.btnDownload));
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
        assertFalse(row.findViewById(R.id.btnDownload).isEnabled());
        assertAuthorisedDownload("/app/ddoc?d=601");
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
}
