/*
 * A child's school work by type (tabs of the active term's subjects with new counts and
 * the last marks, the search box), one subject's work details (scores, class statistics, graph,
 * failed topics, filter, items marked seen, absence) and deleting work items.
 */
package com.dravator.softportals.ui;

import static com.dravator.softportals.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.dravator.softportals.AppHost;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.SchoolDao;
import com.dravator.softportals.persistence.entities.SchoolWork;
import com.dravator.softportals.ui.fragments.FailedTopicsFragment;
import com.dravator.softportals.ui.fragments.WorkDetailsFragment;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each test logs in and opens Ada's tabs; page, tap and search come from WorkTestBase.
 */
public class WorkSchoolWorkTest extends WorkTestBase {

    @Test
    public void tabsShowOnlyTheActiveTermsSubjectsAndSearchNarrowsTheTabOnScreen() {
        logIn();
        FragmentActivity main = openChild("Ada");
        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        // The tab titles are checked in this fixed order, and later pages are addressed by these
        // positions.
        assertEquals(Arrays.asList("Classwork", "Homework", "Tests", "Exams"), titles);
        // Classwork of the second term only: the first term's "Whole numbers" (18 / 20) is not shown
        assertEquals(Arrays.asList("Mathematics", "1", "15", "/", "20"), texts(list(main, 0)));
        // A homework marked absent shows "ABS" in place of a score.
        assertEquals(Arrays.asList("English Language", "1", "ABS"), texts(list(main, 1)));
        assertEquals(Arrays.asList("Mathematics", "1", "12", "/", "30"), texts(list(main, 2)));
        assertEquals(Arrays.asList("Basic Science", "1", "68", "/", "100"), texts(list(main, 3)));

        // "Eng" empties the Classwork page, which holds only Mathematics, while the Tests page
        // keeps its row, so the search filters only the page on screen.
        search(main, "Eng");
        assertEquals(0, list(main, 0).getAdapter().getCount());
        assertEquals(1, list(main, 2).getAdapter().getCount());
        // "math" matches "Mathematics", so the match ignores case.
        search(main, "math");
        assertEquals(Arrays.asList("Mathematics", "1", "15", "/", "20"), texts(list(main, 0)));
        // Clears the query so the test ends with no filter set.
        search(main, "");
    }

    @Test
    public void subjectDetailsShowStatisticsGraphAndFailedTopicsMarkTheWorkSeenAndFilter() {
        logIn();
        FragmentActivity main = openChild("Ada");
        // Tapping the Tests row opens the subject's details screen, titled with the subject.
        FragmentActivity details = (FragmentActivity) tap(main, list(main, 2), 0);
        assertEquals("Mathematics", String.valueOf(details.getTitle()));
        // With pass mark 15 and 4 students, 2 are above it (50%), 1 below (25%) and 1 at it (25%);
        // passed counts at and above, 2 + 1 = 3 (75%). The trailing and doubled spaces are part of
        // the expected texts.
        assertEquals(Arrays.asList("Mathematics Tests", "Algebra", "January 22, 2024", "12", "/", "30",
                "Pass mark", "15", "Students", "4", "Position", "4th", "Above pass mark", "2 (50%) ",
                "Below pass mark", "1 (25%) ", "At pass mark", "1  (25%) ", "Passed", "3  (75%) ",
                "Highest score", "25", "Average score", "18"), texts(page(details, 0).getView()));
        // The graph page keeps its chart in the field barChart and the chart keeps its data in a
        // private field, so both are read by reflection.
        BarData graph = ReflectionHelpers.getField(
                ReflectionHelpers.getField(page(details, 1), "barChart"), "data");
        BarDataSet scores = graph.getDataSets().get(0);
        assertEquals(Collections.singletonList("January 22"), graph.getXVals());
        // The bar is the score as a percentage: 12 / 30 = 40.
        assertEquals(40f, scores.getYVals().get(0).getVal(), 0f);
        // A score below its pass mark, 12 against 15, is drawn in colorFail.
        assertEquals(details.getResources().getColor(R.color.colorFail), scores.getColor(0));
        // The failed-topics page lists the count "(1)" and the topic Algebra, whose score fell
        // below the pass mark.
        assertEquals(Arrays.asList("(1)", "Algebra"), texts(failedTopics(details)));
        // The page must not be scrolled, so its first row sits at the top.
        assertEquals("the short list starts at the top", 0, failedTopics(details).getTop());

        // Opening the subject marked its test seen: the child's new-work count goes from 4 to 3
        assertEquals(3, new SchoolDao(context).getFreshCount(1));
        // The children list is opened again so its counts are read afresh from the database.
        Activity children = host.launch(StudentListActivity.class);
        assertEquals(Arrays.asList("Okafor Ada N", "JSS 1", "3"),
                texts(children.findViewById(android.R.id.list)).subList(0, 3));

        // Once the filter's query has run on its thread, rows drawn before its answer still come from the shown cursor
        assertEquals("Algebra", drawnWhileFiltering(page(details, 0), "geo").get(0));
        // The failed-topics page behaves the same: its row is drawn from the cursor on screen
        // while the filtered one waits.
        assertEquals(Arrays.asList("(1)", "Algebra"), drawnWhileFiltering(page(details, 2), "geo"));
        // A search on the details screen narrows both pages; "geo" matches no topic and "alg"
        // matches Algebra.
        search(details, "geo");
        assertEquals(0, ((ListFragment) page(details, 0)).getListView().getCount());
        assertEquals(0, failedTopics(details).getCount());
        search(details, "alg");
        assertEquals(1, ((ListFragment) page(details, 0)).getListView().getCount());
        assertEquals(1, failedTopics(details).getCount());
    }

    @Test
    public void anAbsenceIsShownAsAbsentWithoutMarksAndIsNoFailedTopic() {
        logIn();
        FragmentActivity main = openChild("Ada");
        // Tab 1 is Homework, whose English Language item is an absence.
        FragmentActivity details = (FragmentActivity) tap(main, list(main, 1), 0);
        assertEquals(Arrays.asList("English Language Homework", "Essay: my holiday", "January 16, 2024", "Absent"),
                texts(page(details, 0).getView()));
        // An absence has no marks, so it is not counted as a failed topic.
        assertEquals(0, failedTopics(details).getCount());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheItemAndReturnsToTheTabsWhenNoneIsLeft() {
        logIn();
        FragmentActivity main = openChild("Ada");
        // Tab 0's only row is the "Fractions" classwork, which fractionsRows counts.
        FragmentActivity details = (FragmentActivity) tap(main, list(main, 0), 0);
        WorkDetailsFragment scores = page(details, 0);
        ListView items = scores.getListView();
        // A long press starts the contextual action bar with the row selected
        ReflectionHelpers.callInstanceMethod(items, "performLongPress",
                ReflectionHelpers.ClassParameter.from(View.class, items.getChildAt(0)),
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(long.class, items.getAdapter().getItemId(0)));
        // ListView keeps its contextual action mode in the private field mChoiceActionMode, read
        // here by reflection.
        ActionMode mode = ReflectionHelpers.getField(items, "mChoiceActionMode");
        assertEquals("1 selected", String.valueOf(mode.getTitle()));

        // The delete item is sent straight to the fragment's handler; settling shows the
        // "delete_work" dialog.
        scores.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_item_delete));
        AppHost.settle();
        // The negative button must keep the row and start no screen.
        confirm(details, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, fractionsRows());
        assertTrue(host.next(details) == null);

        scores.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_item_delete));
        AppHost.settle();
        // The positive button deletes the row and reports the count in a toast; the subject has no
        // work left, so the tabs screen is started.
        confirm(details, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, fractionsRows());
        assertEquals("1 item(s) deleted", ShadowToast.getTextOfLatestToast());
        FragmentActivity tabs = (FragmentActivity) host.open(host.next(details));
        assertEquals(MainActivity.class, tabs.getClass());
        // Classwork is now empty while the Tests item is still there.
        assertEquals(0, list(tabs, 0).getAdapter().getCount());
        assertEquals(1, list(tabs, 2).getAdapter().getCount());
    }

    private static ListView list(FragmentActivity main, int tab) {
        return ((ListFragment) page(main, tab)).getListView();
    }

    private static ListView failedTopics(FragmentActivity details) {
        return ((FailedTopicsFragment) page(details, 2)).getListView();
    }

    /** The texts of the page's first row, drawn between the filter's query and its answer, which then comes. */
    private static List<String> drawnWhileFiltering(ListFragment page, String query) {
        // runQueryOnBackgroundThread is called on the test thread and only returns the filtered
        // cursor; the adapter keeps the old one until changeCursor, which also closes the old
        // cursor.
        CursorAdapter adapter = (CursorAdapter) page.getListAdapter();
        Cursor filtered = adapter.runQueryOnBackgroundThread(query);
        List<String> drawn = texts(adapter.getView(0, null, page.getListView()));
        adapter.changeCursor(filtered);
        return drawn;
    }

    private static void confirm(FragmentActivity activity, int button) {
        // Both deletes are confirmed through the dialog fragment tagged "delete_work".
        dialog(activity, "delete_work").getButton(button).performClick();
        AppHost.settle();
    }

    /** Rows of the child's "Fractions" classwork (school work 101) left in the database. */
    private int fractionsRows() {
        // Matches both the item id 101 and the student id 1, so a row of another child is not
        // counted; the cursor is closed after counting.
        Cursor cursor = new SchoolDao(context).getDb().getReadableDatabase().query(SchoolWork.TABLE_NAME, null,
                SchoolWork.SCHOOL_WORK_ID + "=? AND " + SchoolWork.STUDENT_ID + "=?", new String[]{"101", "1"},
                null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
