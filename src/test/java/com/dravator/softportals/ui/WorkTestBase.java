/*
 * Base of the school-work tests (jobs 8-14): opens a child's tabs from the children list as the
 * user does, and finds the pages, menus and texts those tests look at.
 */
package com.dravator.softportals.ui;


import android.app.Activity;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dravator.softportals.AppHost;
import com.dravator.softportals.AppTestBase;
import com.dravator.softportals.R;

import org.junit.Before;
import org.robolectric.fakes.RoboMenuItem;


public abstract class WorkTestBase extends AppTestBase {

    @Before
    public void forgetSearch() {
        // The last search text outlives a test in Robolectric's sandbox
        MainActivity.queryText = "";
    }

    /** Opens the children list and taps the child in the given row; returns MainActivity. */
    protected FragmentActivity openChild(int row) {
        Activity list = host.launch(StudentListActivity.class);
        ListView children = list.findViewById(android.R.id.list);
        children.performItemClick(null, row, children.getAdapter().getItemId(row));
        AppHost.settle();
        return (FragmentActivity) host.open(host.next(list));
    }

    /** The fragment on a page of the activity's ViewPager (R.id.container). */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T page(FragmentActivity activity, int position) {
        return (T) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
    }

    /** Opens the tapped row of a list and returns the screen it starts. */
    protected Activity tap(Activity from, ListView list, int row) {
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        AppHost.settle();
        return host.open(host.next(from));
    }

    protected static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        AppHost.settle();
    }

    protected static void search(Activity activity, String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        AppHost.settle();
    }
}
