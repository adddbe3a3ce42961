/*
 * Shows two tabs, payment history and unpaid fees, for the student whose id arrives in the
 * "hjqawert" extra. The id is read once into studentId and handed to each tab's fragment when the
 * pager asks for it. A login check runs first and the "index" extra picks the opening tab. The tab
 * strip is wired to the pager last so it can take the page titles.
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
import com.dravator.softportals.persistence.dao.PaymentDao;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.ui.fragments.PaymentHistoryFragment;
import com.dravator.softportals.ui.fragments.UnpaidFeesFragment;
import com.dravator.softportals.util.AppUtil;

public class PaymentActivity extends SchoolCompatActivity {

    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    /**
     * Boxed so an absent extra stays null, in which case the logo is skipped and the fragments
     * receive null.
     */
    Long studentId;
    PaymentDao paymentDao;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SecurityPreference prefs = new SecurityPreference(this);
        if (!prefs.isLoggedIn()) {
            LoginActivity.show(this);
            finish();
        }
        setContentView(R.layout.activity_payment);
        // getSerializableExtra returns the stored value or null when the extra is absent; the cast
        // needs that value to be a Long.
        studentId = (Long) getIntent()
                .getSerializableExtra("hjqawert");
        paymentDao = new PaymentDao(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (studentId != null) {
            AppUtil.setLogo(this, toolbar);
        }

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Defaults to 1, so without an "index" extra the screen opens on Unpaid Fees, not Payment
        // History.
        int currentIndex = getIntent().getIntExtra("index", 1);
        mViewPager.setCurrentItem(currentIndex);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Fixed mode spreads the two tabs across the full width.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setupWithViewPager(mViewPager);

    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * With this behavior only the visible page's fragment reaches the resumed state; the other
         * is held at started.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Both pages get the same studentId, which may be null. Positions other than 0 and 1 yield
         * null.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {

                case 0:
                    return PaymentHistoryFragment.newInstance(studentId);

                case 1:
                    return UnpaidFeesFragment.newInstance(studentId);


            }
            return null;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        /**
         * Titles follow the order of getItem.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {

                case 0:
                    return "Payment History";
                case 1:
                    return "Unpaid Fees";

            }
            return null;
        }
    }
}
