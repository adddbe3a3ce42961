/*
 * Shows two tabs: a form for a new suggestion and the list of suggestions already sent. The form
 * closes this screen once its suggestion is sent.
 */
package com.dravator.softportals.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dravator.softportals.R;
import com.dravator.softportals.ui.fragments.NewSuggestionFragment;
import com.dravator.softportals.ui.fragments.SuggestionListFragment;

/**
 * The toolbar's up arrow is turned on, and the two tabs are built from the adapter below.
 */
public class SuggestionActivity extends SchoolCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shared with other screens; it must hold the toolbar, the "container" pager
        // and the "tabs" layout looked up below.
        setContentView(R.layout.activity_payment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Fixed mode shows both tabs at once, and center gravity keeps them in the middle of the
        // bar.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        // The tabs take their text from getPageTitle and stay in step with the page being shown.
        tabLayout.setupWithViewPager(viewPager);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            // With this behavior only the page on screen reaches resumed; the other page is held
            // at started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the form and 1 the list; the null after the switch is returned only
            // for positions beyond getCount.
            switch (position) {
                case 0:
                    return NewSuggestionFragment.newInstance();
                case 1:
                    return SuggestionListFragment.newInstance();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same order as getItem, so each tab's label matches its page.
            switch (position) {
                case 0:
                    return getString(R.string.tab_new_suggestion);
                case 1:
                    return getString(R.string.tab_my_suggestions);
            }
            return null;
        }
    }
}
