/*
 * Shows the current student as four tabs of school work lists and sends menu actions to other
 * screens. onCreate first checks for a login. It then may switch the stored current student from
 * an intent extra, and loads that student and their center into static fields that the nested
 * dialog fragments read later. The toolbar search box passes each query to the list fragment on
 * screen, found through the tag FragmentPagerAdapter gives it, and keeps it in the static
 * queryText. Picking another term saves it through ApplicationSingleton and restarts this activity
 * so every page reloads.
 */
package com.dravator.softportals.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dravator.softportals.ApplicationSingleton;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.CenterDao;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.persistence.dao.StudentDao;
import com.dravator.softportals.persistence.dao.TermDao;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.persistence.entities.Center;
import com.dravator.softportals.persistence.entities.SchoolWork;
import com.dravator.softportals.persistence.entities.Student;
import com.dravator.softportals.ui.fragments.SchoolWorkListFragment;
import com.dravator.softportals.util.AppUtil;

public class MainActivity extends SchoolCompatActivity {
    /**
     * Holds the last query given to filterList. It is public and static so it can be read without
     * an instance of this activity. After resetList it ends up null.
     */
    public static String queryText = "";
    private UtilityPreference utilityPreference;
    /**
     * Static so the static nested OtherTermsDialogFragment can reach the student's center. Set in
     * onCreate from UtilityPreference.
     */
    static Student currentStudent;
    /**
     * Static so PhonesDialogFragment can read it. It may be null when no center matches, which the
     * menu handlers check before use.
     */
    private static Center currentCenter;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private SearchView searchView;
    MenuItem searchAction;
    Menu menu;
    Toolbar toolbar;
    AppUtil appUtil;

    /**
     * Runs after onCreate has made the toolbar the action bar, so the student's first name
     * replaces the default title.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        toolbar.setTitle(currentStudent.getFirstName());
    }

    /**
     * Builds the screen in a fixed order: login check, optional student switch, loading student
     * and center, toolbar, pager, then tabs. The tabs come after the pager has its adapter so
     * setupWithViewPager can read the page titles.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SecurityPreference prefs = new SecurityPreference(this);
        // Without a login the activity hands off to the login screen and returns at once, so
        // nothing below runs, including the database reads.
        if (!prefs.isLoggedIn()) {
            LoginActivity.show(this);
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
       appUtil = new AppUtil(this);

        utilityPreference = new UtilityPreference(MainActivity.this);

        // A positive id in the "hjqawert" extra makes that student the current one. 0, the default
        // when the extra is absent, keeps whatever student UtilityPreference already holds.
        long id = getIntent().getLongExtra("hjqawert", 0);
        if (id > 0) {
            /////set current kid
            StudentDao studentDao = new StudentDao(MainActivity.this);
            Cursor cursor = studentDao.getStudentCursor(id);
            if (cursor.moveToFirst()) {
                // The row is stored here and read back below through getCurrentStudent, so
                // currentStudent always comes from the preference, not straight from the cursor.
                utilityPreference.setCurrentStudent(cursor);
            }
            cursor.close();
            // Cursor and database are closed once the row is stored; the later steps read only the
            // preference.
            studentDao.getDb().close();
        }
        CenterDao centerDao = new CenterDao(MainActivity.this);
        currentStudent = utilityPreference.getCurrentStudent();
        // The center is looked up from the student's center value. The menu handlers treat a null
        // result as not configured.
        currentCenter = centerDao.getCenterObj(currentStudent.getCenter());
        centerDao.getDb().close();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        AppUtil.setLogo(this, toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With four pages and a limit of 3, every page stays alive once created, so
        // getCurrentFragment can find the fragment behind any chosen tab.
        mViewPager.setOffscreenPageLimit(3);
        // move to correct page, if available
        String category = getIntent().getStringExtra("jkjhgtr");

        // Maps the "jkjhgtr" extra to a tab index in getPageTitle's order. For example "Test"
        // gives page 2, while "Classwork" or any unknown string leaves page 0. Matching is exact
        // and case-sensitive.
        if (category != null) {
            int page = 0;
            switch (category) {
                case "Classwork":
                    break;
                case "Homework":
                    page = 1;
                    break;
                case "Test":
                    page = 2;
                    break;
                case "Exam":
                    page = 3;
                    break;
            }
            mViewPager.setCurrentItem(page);

        }

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setupWithViewPager(mViewPager);

    }

    /**
     * The search listener sends both submitted and partly typed text to filterList, so the visible
     * list updates on every keystroke. Returning true marks each event as handled.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        this.menu = menu;
        searchAction = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchAction);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                filterList(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                filterList(query);

                return true;
            }
        });
        return true;
    }

    /**
     * Only the fragment on the current tab is requeried; other pages keep their last results.
     * queryText is updated even when no fragment is found.
     */
    private void filterList(String query) {

        SchoolWorkListFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.requery(query);
        }
        queryText = query;

    }


    /**
     * setQuery with submit true fires the listener, which calls filterList with the empty string.
     * The filterList(null) that follows requeries again and leaves queryText null, replacing the
     * empty string just assigned.
     */
    private void resetList() {
        searchView.setQuery("", true);
        queryText = "";
        filterList(null);

    }

    /**
     * Each handled item ends at the final return true. Unknown ids go to the superclass, and the
     * home item returns early.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_call_school:
                if (currentCenter == null || TextUtils.isEmpty(currentCenter.getPhoneNumbers())) {
                    Toast.makeText(this, getString(R.string.not_configured), Toast.LENGTH_SHORT).show();
                } else {
                    // The phone value is a comma-separated list. split drops trailing empty
                    // pieces, so a value of only commas gives an empty array and the same
                    // not-configured message. For example "111,222" gives two entries and leads to
                    // the choice dialog.
                    String[] numbers = currentCenter.getPhoneNumbers().split(",");
					if (numbers.length == 0) {
						Toast.makeText(this, getString(R.string.not_configured), Toast.LENGTH_SHORT).show();
					} else {
						// Kept in a field, but PhonesDialogFragment splits currentCenter's numbers
						// again itself because it is static.
						phoneNumbers = numbers;
						dialPhone(numbers);
					}
                }
                break;
            case R.id.action_tracker: {
                Intent intent = new Intent(this, TrackerActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.action_payments: {
                Intent intent = new Intent(this, PaymentActivity.class);
                // The current student's id goes under "hjqawert"; PaymentActivity reads the same
                // key with getSerializableExtra.
                intent.putExtra("hjqawert", utilityPreference.getCurrentStudent().getStudentID());
                startActivity(intent);
                break;
            }
            case R.id.action_hairstyles: {
                Intent intent = new Intent(this, HairstyleActivity.class);
                intent.putExtra("hjqawert", utilityPreference.getCurrentStudent().getStudentID());
                startActivity(intent);

                break;
            }
            case R.id.action_visit_website:
                if (currentCenter == null || TextUtils.isEmpty(currentCenter.getWebsite())) {
                    Toast.makeText(this, getString(R.string.not_configured), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(currentCenter.getWebsite());
                    intent.setData(uri);
                    startActivity(intent);
                }
                break;
            case R.id.action_latecomer:
                Intent intent = new Intent(this, LateComerActivity.class);
                startActivity(intent);
                break;
            case R.id.action_incident:
                Intent incidentIntent = new Intent(this, IncidentActivity.class);
                incidentIntent.putExtra("hjqawert", utilityPreference.getCurrentStudent().getStudentID());
                startActivity(incidentIntent);
                break;

            case R.id.action_suggestion:

                Intent suggestionIntent = new Intent(this, SuggestionActivity.class);
                startActivity(suggestionIntent);
                break;
            case R.id.action_send_email:
                if (currentCenter == null || TextUtils.isEmpty(currentCenter.getEmail())) {
                    Toast.makeText(this, getString(R.string.not_configured), Toast.LENGTH_SHORT).show();
                } else {
                    Intent email = new Intent();
                    email.setAction(Intent.ACTION_SEND);
                    // The message/rfc822 type makes the chooser offer mail apps. Only the
                    // recipient is filled in.
                    email.setType("message/rfc822");
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{currentCenter.getEmail()});
                    startActivity(email);
                }
                break;


            case R.id.action_change_term:
                managePreviousTerms();
                break;
            case R.id.action_assignments:
                Intent assignmentsIntent = new Intent(this, NewAssignmentsActivity.class);
                assignmentsIntent.putExtra("hjqawert", utilityPreference.getCurrentStudent().getStudentID());
                startActivity(assignmentsIntent);

                break;
            case R.id.action_report_sheets:
                startActivity(new Intent(this, ReportSheetsActivity.class));
                break;
            case R.id.action_progress_report:
                startActivity(new Intent(this, ProgressReportActivity.class));
                break;
            case R.id.action_midterm_report:
                startActivity(new Intent(this, MidtermReportActivity.class));
                break;
            // The home item closes an open search first: it clears the query so the list shows
            // everything again, collapses the view and consumes the press. Otherwise the item is
            // reported as not handled.
            case android.R.id.home:
                if (!searchView.isIconified()) {
                    resetList();
                    searchView.setIconified(true);
                    MenuItemCompat.collapseActionView(searchAction);
                    return true;
                }
                return false;
            case R.id.action_list_of_books:
                startActivity(new Intent(this, ListOfBooksActivity.class));

                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Opens the term chooser under the fragment tag "terms".
     */
    private void managePreviousTerms() {
        OtherTermsDialogFragment.newInstance()
                .show(getSupportFragmentManager(), "terms");
    }

    /**
     * Static nested so the framework can recreate it. It reaches the student through the static
     * currentStudent, not through its host.
     */
    public static class OtherTermsDialogFragment extends DialogFragment {
        private TermDao termDao;
        private Cursor cursor;

        public static OtherTermsDialogFragment newInstance() {
            return new OtherTermsDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The dialog depends on how many other terms the cursor holds: none gives a plain
            // notice with an Ok button, otherwise a list of terms.
            termDao = new TermDao(getActivity());
            cursor = termDao.getOtherTerms();

            if (cursor.getCount() == 0) {
                return new AlertDialog.Builder(getActivity())
                        .setTitle("Unavailable")
                        .setMessage("No other terms available yet")
                        .setPositiveButton("Ok", null)
                        .create();
            }

            // setCursor fills the list from the cursor and takes each row's label from the
            // "mnhtyewq" column. The cursor must stay open while the dialog shows.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.title_choose_term))
                    .setNegativeButton("Cancel", null)

                    .setCursor(cursor,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the row index in the list, so the cursor is moved
                                    // to the chosen term before it is saved as active for the
                                    // student's center. The host is finished and a fresh
                                    // MainActivity started so all pages reload under the new term.
                                    cursor.moveToPosition(which);
                                    Intent intent = new Intent(getActivity(), MainActivity.class);
                                    ApplicationSingleton singleton = ApplicationSingleton.getInstance(getActivity());
                                    singleton.setActiveTerm(cursor, currentStudent.getCenter(), false);
                                    getActivity().finish();
                                    startActivity(intent);
                                }
                            }, "mnhtyewq")
                    .create();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The dialog is gone by now, so the cursor it read from and its database are closed.
            if (cursor != null) {
                cursor.close();
                termDao.getDb().close();
            }
        }

    }

    /**
     * FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager's view id plus
     * the item id, which by default equals the position, so this tag names the fragment on the
     * current tab. Returns null when that page has not been created yet. Any fragment found is
     * cast to SchoolWorkListFragment, which every page is.
     */
    private SchoolWorkListFragment getCurrentFragment() {


        String tag = "android:switcher:" + R.id.container + ":" + mViewPager.getCurrentItem();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            return (SchoolWorkListFragment) fragment;
        } else {
            return null;
        }
    }

    String[] phoneNumbers;

    /**
     * One number opens the dialer directly with a tel: URI; more than one shows a chooser. The
     * dialer opens with the number filled in and does not place the call.
     */
    private void dialPhone(String[] numbers) {
        if (numbers == null || numbers.length == 0) {
            return;
        }
        if (numbers.length == 1) {

            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse(String.format("tel:%s", numbers[0])));
            startActivity(callIntent);

        } else {
            PhonesDialogFragment.newInstance()
                    .show(getSupportFragmentManager(), "phones");
        }

    }

    /**
     * Lists each comma-separated number of the current center, and tapping one opens the dialer
     * with it. It re-reads the static currentCenter, so the list matches what
     * onOptionsItemSelected split.
     */
    public static class PhonesDialogFragment extends DialogFragment {

        public static PhonesDialogFragment newInstance() {
            return new PhonesDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String[] phones = currentCenter.getPhoneNumbers().split(",");
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.select_number))
                    .setNegativeButton("Cancel", null)
                    .setItems(phones, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String number = phones[which];
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse(String.format("tel:%s", number)));
                            startActivity(callIntent);
                        }
                    })
                    .create();
        }

    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm, -1);
        }

        /**
         * Positions map to the work types given to SchoolWorkListFragment.newInstance out of
         * sequence: 0 gives CLASSWORK, 1 HOMEWORK, 2 TEST, 3 EXAM. Any other position, or an exception while
         * building, yields null.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            try {

                switch (position) {
                    case 0:
                        return SchoolWorkListFragment.newInstance(SchoolWork.CLASSWORK);
                    case 1:
                        return SchoolWorkListFragment.newInstance(SchoolWork.HOMEWORK);
                    case 2:
                        return SchoolWorkListFragment.newInstance(SchoolWork.TEST);
                    case 3:
                        return SchoolWorkListFragment.newInstance(SchoolWork.EXAM);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        /**
         * Titles follow the same order as getItem and the category switch in onCreate, so changing
         * one order means changing all three.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Classwork";
                case 1:
                    return "Homework";
                case 2:
                    return "Tests";
                case 3:
                    return "Exams";
            }
            return null;
        }
    }
}
