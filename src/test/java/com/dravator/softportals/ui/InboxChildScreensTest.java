/*
 * Jobs 18-22, the screens of one child or of all children: the tracker, late comers, incidents,
 * hairstyle and new assignments, opened from the child's menu, the list's menu or as a push does.
 */
package com.dravator.softportals.ui;

import static com.dravator.softportals.ui.InboxMessagesTest.deleteFirstRow;
import static com.dravator.softportals.ui.InboxMessagesTest.refresh;
import static com.dravator.softportals.ui.InboxMessagesTest.rowTexts;
import static com.dravator.softportals.ui.InboxMessagesTest.rows;
import static com.dravator.softportals.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.temporal.WeekFields;
import java.util.Arrays;
import java.util.List;

public class InboxChildScreensTest extends AppTestBase {

    private static final List<String> ADA_WEEK_1 = Arrays.asList("Week 1", "January 12, 2024",
            "Homework", "Done", "Neatness", "Excellent", "Punctuality", "Good");

    @Test
    public void trackerShowsTheActiveTermsWeeksAndLongPressDeletes() {
        logIn();
        Activity tracker = fromChildMenu("Ada", R.id.action_tracker);
        ListView list = tracker.findViewById(android.R.id.list);
        assertEquals("Week 2", rowTexts(list).get(0));
        assertEquals(ADA_WEEK_1, rowTexts(list).subList(8, 16));

        deleteFirstRow(tracker);
        assertEquals("1 item(s) deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(ADA_WEEK_1, rowTexts(list));
        assertEquals(1, new TrackerDao(context).getTrackers().getCount());

        // The push names the child as a String, while another child is the current one
        new UtilityPreference(context).setCurrentStudent(2);
        Intent push = new Intent(context, TrackerActivity.class).putExtra("hjqawert", "1");
        assertEquals(ADA_WEEK_1, rowTexts(host.open(push).findViewById(android.R.id.list)));
        setActiveTerm(11);
        try {
            assertEquals(0, ((ListView) host.open(push).findViewById(android.R.id.list)).getAdapter().getCount());
        } finally {
            setActiveTerm(12);
        }
    }

    @Test
    public void lateComersAreShownAndRefreshedAlsoForTheChildAPushNames() {
        logIn();
        Activity late = fromChildMenu("Ada", R.id.action_latecomer);
        ListView list = late.findViewById(android.R.id.list);
        List<String> dates = Arrays.asList("January 17, 2024", "January 10, 2024");
        assertEquals(dates, rowTexts(list));
        // Recorded after the last sync: only that arrival comes with a swipe
        new UtilityPreference(context).setHighestLateComerTimeStamp(1704067240000L);
        refresh(late);
        assertEquals("1 new lateComer(s)", ShadowToast.getTextOfLatestToast());
        assertEquals(dates, rowTexts(list));

        // The push names the child, while another child is the current one
        new UtilityPreference(context).setCurrentStudent(2);
        Activity pushed = host.open(new Intent(context, LateComerActivity.class).putExtra("hjqawert", 1L));
        assertEquals(dates, rowTexts(pushed.findViewById(android.R.id.list)));
    }

    @Test
    public void incidentsOfAllChildrenOrOneAndLongPressDeletes() {
        logIn();
        Activity students = host.launch(StudentListActivity.class);
        students.onOptionsItemSelected(new RoboMenuItem(R.id.action_incident));
        List<String> all = rowTexts(host.open(host.next(students)).findViewById(android.R.id.list));
        assertEquals(Arrays.asList("Okafor Ben", "Lateness", "Second Term", "February 5, 2024"), all.subList(0, 4));
        assertTrue(all.containsAll(Arrays.asList("Okafor Ada N", "Fight", "Pushed a classmate at break.", "Detention")));

        Activity one = fromChildMenu("Ada", R.id.action_incident);
        ListView list = one.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Okafor Ada N", "Fight", "Second Term", "January 24, 2024", "Description",
                "Pushed a classmate at break.", "Punishment", "Detention", "Remarks", "Apologised."), rowTexts(list));
        deleteFirstRow(one);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(1, new IncidentDao(context).getIncidents(false).getCount());
    }

    @Test
    public void hairstyleOfThisAndNextWeekOrTheErrorView() {
        logIn();
        Activity hairstyle = fromChildMenu("Ada", R.id.action_hairstyles);
        // Green Valley's styles repeat every three weeks of the year
        List<String> styles = Arrays.asList("Cornrows", "Shuku", "Low cut");
        int week = LocalDate.now().get(WeekFields.ISO.weekOfWeekBasedYear());
        int next = LocalDate.now().plusWeeks(1).get(WeekFields.ISO.weekOfWeekBasedYear());
        assertEquals(Arrays.asList("Hairstyles", "Current hairstyle (Week " + week + ")", styles.get((week - 1) % 3),
                "Next hairstyle (Week " + next + ")", styles.get((next - 1) % 3)), AppHost.texts(hairstyle));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getPort() + "/unreachable").commit();
        assertEquals(Arrays.asList("Hairstyles", "Unable to load hairstyles"),
                AppHost.texts(host.launch(HairstyleActivity.class)));
    }

    @Test
    public void newAssignmentsOfAllChildrenOrOneWithTheirQuestions() {
        logIn();
        Activity students = host.launch(StudentListActivity.class);
        students.onOptionsItemSelected(new RoboMenuItem(R.id.action_assignments));
        ListView all = host.open(host.next(students)).findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Mathematics", "Exercise 3", "Ada Okafor", "Questions",
                "English Language", "Summary writing", "Ben Okafor", "Questions"), rowTexts(all));
        WebView questions = rows(all).get(0).findViewById(R.id.webViewQuestions);
        assertEquals("<ol><li>Simplify 3/4 + 1/8.</li><li>Write 0.25 as a fraction.</li></ol>",
                Shadows.shadowOf(questions).getLastLoadData().data);

        Activity one = fromChildMenu("Ada", R.id.action_assignments);
        assertEquals(Arrays.asList("Mathematics", "Exercise 3", "Ada Okafor", "Questions"),
                rowTexts(one.findViewById(android.R.id.list)));
    }

    /** Opens the list of children and picks the item from the menu of the child's row. */
    private Activity fromChildMenu(String firstName, int itemId) {
        Activity students = host.launch(StudentListActivity.class);
        ListView list = students.findViewById(android.R.id.list);
        for (View row : rows(list)) {
            if (texts(row).toString().contains(firstName)) {
                row.findViewById(R.id.btnOverflow).performClick();
                ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
                AppHost.settle();
                return host.open(host.next(students));
            }
        }
        throw new AssertionError(firstName + " is not listed");
    }

    private void setActiveTerm(int termId) {
        Term term = new Term();
        term.setTermID(termId);
        term.setCenter((short) 1);
        ApplicationSingleton.getInstance(context).setActiveTerm(term, (short) 1, false);
    }
}
