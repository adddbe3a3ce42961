/*
 * Base of the children-list and school-work tests: finds the pages of a child's tabs, opens a tapped row
 * and types in the search box, as those tests do.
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

public abstract class WorkTestBase extends AppTestBase {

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

    protected static void search(Activity activity, String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        AppHost.settle();
    }
}
