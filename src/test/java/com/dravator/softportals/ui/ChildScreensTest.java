/*
 * The screens of one child or of all children: the tracker, late comers, incidents,
 * hairstyle and new assignments, opened from the child's menu, the list's menu or as a push does.
 */
package com.dravator.softportals.ui;

import static com.dravator.softportals.ui.InboxMessagesTest.deleteFirstRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.dravator.softportals.AppHost;
import com.dravator.softportals.AppTestBase;
import com.dravator.softportals.ApplicationSingleton;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.IncidentDao;
import com.dravator.softportals.persistence.dao.TrackerDao;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.persistence.entities.Term;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each test logs in through AppTestBase and then opens a screen from the children list's menu,
 * from a child's menu, or through an Intent opened by host the way a push opens it. It then
 * compares the list rows, read as texts, with the sample data.
 */
public class ChildScreensTest extends AppTestBase {

    /**
     * The eight row texts of the earlier tracker week: the week heading, its date, then three
     * label and value pairs. The same rows are expected after the later week is deleted and when a
     * push opens the screen.
     */
    private static final List<String> ADA_WEEK_1 = Arrays.asList("Week 1", "January 12, 2024",
            "Homework", "Done", "Neatness", "Excellent", "Punctuality", "Good");

    @Test
    public void trackerShowsTheActiveTermsWeeksAndLongPressDeletes() {
        logIn();
        Activity tracker = openFromChildMenu("Ada", R.id.action_tracker);
        ListView list = tracker.findViewById(android.R.id.list);
        // The later week comes first, with eight rows at 0 to 7, so the earlier week fills rows 8
        // to 15 (the end of subList is exclusive).
        assertEquals("Week 2", rowTexts(list).get(0));
        assertEquals(ADA_WEEK_1, rowTexts(list).subList(8, 16));

        // Deleting the first row removes the later week's eight rows together. Only the earlier
        // week stays in the list, and only one tracker stays in the store.
        deleteFirstRow(tracker);
        assertEquals("1 item(s) deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(ADA_WEEK_1, rowTexts(list));
        assertEquals(1, new TrackerDao(context).getTrackers().getCount());

        // The push names the child, while another child is the current one
        new UtilityPreference(context).setCurrentStudent(2);
        // The extra "hjqawert" carries child id 1 as a long. The current child was set to 2, so
        // showing child 1's week proves that the extra decides which child is shown.
        Intent push = new Intent(context, TrackerActivity.class).putExtra("hjqawert", 1L);
        assertEquals(ADA_WEEK_1, rowTexts(host.open(push).findViewById(android.R.id.list)));
        // Once the active term is switched to 11, the same push shows no rows, because the tracker
        // list depends on the active term.
        setActiveTerm(11);
        assertEquals(0, ((ListView) host.open(push).findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void lateComersAreShownAndRefreshedAlsoForTheChildAPushNames() {
        logIn();
        Activity late = openFromChildMenu("Ada", R.id.action_latecomer);
        ListView list = late.findViewById(android.R.id.list);
        // Two arrival dates, newest first.
        List<String> dates = Arrays.asList("January 17, 2024", "January 10, 2024");
        assertEquals(dates, rowTexts(list));
        // Recorded after the last sync: only that arrival comes with a swipe
        new UtilityPreference(context).setHighestLateComerTimeStamp(1704067240000L);
        // The swipe fetches the one arrival newer than the stored timestamp. The list still shows
        // two dates, so the fetched arrival is not listed twice.
        refresh(late);
        assertEquals("1 new lateComer(s)", ShadowToast.getTextOfLatestToast());
        assertEquals(dates, rowTexts(list));

        // The push names the child, while another child is the current one
        new UtilityPreference(context).setCurrentStudent(2);
        // As with the tracker, the extra, not the current child, picks the child.
        Activity pushed = host.open(new Intent(context, LateComerActivity.class).putExtra("hjqawert", 1L));
        assertEquals(dates, rowTexts(pushed.findViewById(android.R.id.list)));
    }

    @Test
    public void incidentsOfAllChildrenOrOneAndLongPressDeletes() {
        logIn();
        // Opened from the list's menu, no child is chosen, so incidents of all children appear.
        // Each incident starts with four rows: the child's name, the kind, the term and the date.
        Activity incidents = openFromMenu(host.launch(StudentListActivity.class), R.id.action_incident);
        List<String> all = rowTexts(incidents.findViewById(android.R.id.list));
        assertEquals(Arrays.asList("Okafor Ben", "Lateness", "Second Term", "February 5, 2024"), all.subList(0, 4));
        assertTrue(all.containsAll(Arrays.asList("Okafor Ada N", "Fight", "Pushed a classmate at break.", "Detention")));

        Activity one = openFromChildMenu("Ada", R.id.action_incident);
        ListView list = one.findViewById(android.R.id.list);
        // The one-child screen also shows the labelled description, punishment and remarks rows of
        // its single incident.
        assertEquals(Arrays.asList("Okafor Ada N", "Fight", "Second Term", "January 24, 2024", "Description",
                "Pushed a classmate at break.", "Punishment", "Detention", "Remarks", "Apologised."), rowTexts(list));
        deleteFirstRow(one);
        // Deleting the child's only incident empties the screen, while another child's incident
        // stays in the store.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(1, new IncidentDao(context).getIncidents(false).getCount());
    }

    @Test
    public void hairstyleOfThisAndNextWeekOrTheErrorView() {
        logIn();
        Activity hairstyle = openFromChildMenu("Ada", R.id.action_hairstyles);
        // This week's and next week's styles, from Green Valley's three
        List<String> shown = AppHost.texts(hairstyle);
        // The size goes in the message so that a failure shows every text. The expected texts are
        // a heading, then a label and a style for each of the two weeks.
        assertEquals(shown.toString(), 5, shown.size());
        assertEquals("Hairstyles", shown.get(0));
        int week = weekNumber("Current hairstyle", shown.get(1));
        int next = weekNumber("Next hairstyle", shown.get(3));
        // The next week is the current week plus one. At the end of the year, week 52 or later is
        // followed by week 1.
        assertTrue(week + " then " + next, next == week + 1 || next == 1 && week >= 52);
        List<String> styles = Arrays.asList("Cornrows", "Shuku", "Low cut");
        assertTrue(shown.toString(), styles.contains(shown.get(2)) && styles.contains(shown.get(4)));

        // server_url is pointed at a path the test server cannot answer, so a new screen shows
        // only its heading and the error text.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getPort() + "/unreachable").commit();
        assertEquals(Arrays.asList("Hairstyles", "Unable to load hairstyles"),
                AppHost.texts(host.launch(HairstyleActivity.class)));
    }

    @Test
    public void newAssignmentsOfAllChildrenOrOneWithTheirQuestions() {
        logIn();
        Activity assignments = openFromMenu(host.launch(StudentListActivity.class), R.id.action_assignments);
        ListView all = assignments.findViewById(android.R.id.list);
        // Each assignment fills four rows: the subject, the title, the child's full name and a
        // questions label.
        assertEquals(Arrays.asList("Mathematics", "Exercise 3", "Ada Okafor", "Questions",
                "English Language", "Summary writing", "Ben Okafor", "Questions"), rowTexts(all));
        // The first row's WebView holds the questions of the first assignment.
        WebView questions = rows(all).get(0).findViewById(R.id.webViewQuestions);
        // Handed over as it is, so that a '%' or '#' in the questions stays text
        assertEquals("<ol><li>Simplify 3/4 + 1/8.</li><li>Write 0.25 as a fraction.</li></ol>",
                Shadows.shadowOf(questions).getLastLoadDataWithBaseURL().data);

        Activity one = openFromChildMenu("Ada", R.id.action_assignments);
        assertEquals(Arrays.asList("Mathematics", "Exercise 3", "Ada Okafor", "Questions"),
                rowTexts(one.findViewById(android.R.id.list)));

        // With no active network, the screen shows the network-deactivated message instead of a
        // list.
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertTrue(AppHost.texts(host.launch(NewAssignmentsActivity.class))
                .contains(context.getString(R.string.message_network_deactivated)));
    }

    /** The week number in a label such as "Current hairstyle (Week 7)". */
    private static int weekNumber(String label, String text) {
        // Pattern.quote keeps the label literal, and matches needs the whole text to match. For
        // example, "Next hairstyle (Week 8)" gives 8. Any other text fails the test, with the text
        // as the failure message.
        Matcher matcher = Pattern.compile(Pattern.quote(label) + " \\(Week (\\d+)\\)").matcher(text);
        assertTrue(text, matcher.matches());
        return Integer.parseInt(matcher.group(1));
    }

    /**
     * Builds a term with only the id and center 1, then makes it the active term for center 1
     * through ApplicationSingleton.
     */
    private void setActiveTerm(int termId) {
        Term term = new Term();
        term.setTermID(termId);
        term.setCenter((short) 1);
        ApplicationSingleton.getInstance(context).setActiveTerm(term, (short) 1, false);
    }
}
