/*
 * Shows the current student's weekly tracker in TrackerFragment. A tracker push sends the student
 * id in "hjqawert" as a String, other callers as a number or not at all, so the extra is read
 * whatever its type and, when it holds an id, makes that student the current one.
 */
package com.dravator.softportals.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.ui.fragments.TrackerFragment;
import com.dravator.softportals.util.AppUtil;

public class TrackerActivity extends SchoolCompatActivity {

    private static final String TAG = "TrackerFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_of_books);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        Object studentId = extras != null ? extras.get("hjqawert") : null;
        if (studentId != null) {
            try {
                long setCurrentStudent = Long.parseLong(studentId.toString());
                if (setCurrentStudent != 0) {
                    new UtilityPreference(this).setCurrentStudent(setCurrentStudent);
                }
            } catch (NumberFormatException ignore) {
            }
        }
        AppUtil.setLogo(this, toolbar);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame, TrackerFragment.newInstance(), TAG).commit();
        }
    }
}
