/*
 * Shows one subject's school work of one type as three tabs: every piece of work, a graph of the
 * recent scores and the failed topics. The subject and type arrive in the "subject_id" (int),
 * "subject_name" and "type" (byte) extras and go unchanged to each tab's fragment; the title is the
 * subject name. The toolbar search box passes its text to the work list and the failed topics,
 * found through the tags FragmentPagerAdapter gives them.
 */
package com.dravator.softportals.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dravator.softportals.R;
import com.dravator.softportals.ui.fragments.FailedTopicsFragment;
import com.dravator.softportals.ui.fragments.SubjectGraphFragment;
import com.dravator.softportals.ui.fragments.WorkDetailsFragment;

public class WorkDetailsActivity extends SchoolCompatActivity {

    private int subjectId;
    private String subjectName;
    private byte type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        subjectId = getIntent().getIntExtra("subject_id", 0);
        subjectName = getIntent().getStringExtra("subject_name");
        type = getIntent().getByteExtra("type", (byte) 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(subjectName);

        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        // Keeps all three pages alive once created, so the search reaches both lists.
        viewPager.setOffscreenPageLimit(2);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_work_details, menu);
        MenuItem searchAction = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchAction.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterLists(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                filterLists(query);
                return true;
            }
        });
        return true;
    }

    /**
     * The lists' filters call toString on the text, so null is sent as "". A page whose view is
     * not made yet is skipped.
     */
    private void filterLists(String query) {
        String text = query == null ? "" : query;
        Fragment workDetails = getPage(0);
        if (workDetails != null && workDetails.getView() != null) {
            ((WorkDetailsFragment) workDetails).requery(text);
        }
        Fragment failedTopics = getPage(2);
        if (failedTopics != null && failedTopics.getView() != null) {
            ((FailedTopicsFragment) failedTopics).requery(text);
        }
    }

    /**
     * FragmentPagerAdapter tags each page's fragment "android:switcher:" plus the pager's view id
     * plus the position.
     */
    private Fragment getPage(int position) {
        String tag = "android:switcher:" + R.id.container + ":" + position;
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return WorkDetailsFragment.newInstance(type, subjectId, subjectName);
                case 1:
                    return SubjectGraphFragment.newInstance(type, subjectId, subjectName);
                case 2:
                    return FailedTopicsFragment.newInstance(type, subjectId, subjectName);
            }
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.tab_work_details);
                case 1:
                    return getString(R.string.tab_subject_graph);
                case 2:
                    return getString(R.string.tab_failed_topics);
            }
            return null;
        }
    }
}
