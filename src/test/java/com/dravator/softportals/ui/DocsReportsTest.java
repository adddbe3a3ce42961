/*
 * Covers the report sheets, the midterm report and the progress report, each opened from a child's
 * menu after logging in. Downloads are traced through the requests handed to the download service
 * and through the toasts shown. A row or button the server marks as unavailable must stay
 * disabled, and a row reused for an available term must be enabled again. The progress report is
 * checked for getting a new token when the stored one is stale and for loading again after the
 * screen is stopped or recreated.
 */
package com.dravator.softportals.ui;

import static com.dravator.softportals.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravator.softportals.AppHost;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.SecurityPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Report sheets, the midterm report and the progress report, from a child's menu. */
public class DocsReportsTest extends DocsTestBase {

    @Test
    public void reportSheetsDownloadTheAvailableTermAndRefuseTheOther() {
        logIn();
        grantStorage();
        Activity sheets = openFromMenu(openChild("Ada"), R.id.action_report_sheets);
        assertEquals(ReportSheetsActivity.class, sheets.getClass());

        // The pending term's row shows the not-available text, and its download button is
        // disabled.
        View pending = row(sheets, "Second Term Report Sheet (Ada N Okafor)");
        assertTrue(texts(pending).contains("Report sheet not yet available"));
        assertFalse(pending.findViewById(R.id.btnDownload).isEnabled());
        // Even a tap that gets through is checked with the server, which refuses it: nothing downloads.
        click(pending.findViewById(R.id.btnDownload));
        // The refusal comes back as a toast naming the term, and the download service receives no
        // request.
        assertEquals("The result of Second Term is not yet available.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());

        View available = row(sheets, "First Term Report Sheet (Ada N Okafor)");
        click(available.findViewById(R.id.btnDownload));
        // The available term's request carries the child id 1 and term id 11 in its query.
        assertAuthorisedDownload("/file/DownloadResult?StudentID=1&TermID=11");
        failDownload();
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
        // The list hands the pending term's row to the available one, as it does on a scroll
        ListView list = sheets.findViewById(android.R.id.list);
        // Asks the adapter to fill the pending row's view with the available term, the way a
        // scroll reuses a row. The button must be enabled and the pending text must be gone.
        View reused = list.getAdapter().getView(list.getPositionForView(available), pending, list);
        assertTrue(reused.findViewById(R.id.btnDownload).isEnabled());
        assertFalse(texts(reused).contains("Report sheet not yet available"));
    }

    @Test
    public void midtermReportShowsTheTitleAndDownloadsIt() {
        logIn();
        grantStorage();
        Activity midterm = openFromMenu(openChild("Ada"), R.id.action_midterm_report);
        assertEquals(MidtermReportActivity.class, midterm.getClass());
        assertEquals("Second Term Midterm Report",
                ((TextView) midterm.findViewById(R.id.textViewTitle)).getText().toString().trim());
        View download = midterm.findViewById(R.id.btnDownload);
        assertTrue(download.isEnabled());
        click(download);
        assertAuthorisedDownload("/file/DownloadMidtermReport?StudentID=1");
        failDownload();
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void midtermReportRefusedByTheServerKeepsDownloadDisabled() {
        logIn();
        Activity midterm = openFromMenu(openChild("Ben"), R.id.action_midterm_report);
        assertEquals("The midterm report is not yet available.", ShadowToast.getTextOfLatestToast());
        assertEquals("The midterm report is not yet available.",
                ((TextView) midterm.findViewById(R.id.textViewTitle)).getText().toString());
        assertFalse(midterm.findViewById(R.id.btnDownload).isEnabled());
    }

    @Test
    public void progressReportRefreshesAStaleTokenOnceAndShowsTheTable() {
        logIn();
        Activity child = openChild("Ada");
        // The server no longer knows the stored access token, so it answers with its login page.
        context.getSharedPreferences("security_preference", Context.MODE_PRIVATE).edit().putString("access_token", "stale").commit();
        Activity report = openFromMenu(child, R.id.action_progress_report);
        assertEquals(ProgressReportActivity.class, report.getClass());
        // The page is taken as it is, not as a URL: the '#' of the report's colour code cuts nothing off
        String page = shadowOf((WebView) report.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("#ddd") && page.contains("<table") && page.contains("Progress report: Ada"));
        // The stored token no longer equals the stale one, so the screen got a new token before it
        // loaded the table.
        assertNotEquals("stale", new SecurityPreference(context).getToken());
    }

    @Test
    public void progressReportLoadsAgainAfterAStopMidLoadAndAfterRotation() {
        logIn();
        openChild("Ada");
        // The user leaves the screen before the report arrives, then comes back
        ActivityController<ProgressReportActivity> report = Robolectric.buildActivity(ProgressReportActivity.class)
                .create().start().resume().pause().stop();
        AppHost.settle();
        report.restart().start().resume();
        AppHost.settle();
        // After the user returns, the refresh spinner must be off and the table loaded. recreate
        // then repeats the check the way a rotation does.
        assertFalse(((SwipeRefreshLayout) report.get().findViewById(R.id.swipeRefresh)).isRefreshing());
        assertTrue(shadowOf((WebView) report.get().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("<table"));
        report.recreate();
        AppHost.settle();
        assertTrue(shadowOf((WebView) report.get().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("<table"));
    }
}
