/*
 * Shows the current student's weekly tracker in TrackerFragment. A tracker push names its student
 * in the "hjqawert" extra, which then becomes the current one; other callers send none.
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
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        long studentId = getIntent().getLongExtra("hjqawert", 0);
        if (studentId != 0) {
            new UtilityPreference(this).setCurrentStudent(studentId);
        }
        AppUtil.setLogo(this, toolbar);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame, TrackerFragment.newInstance(), TAG).commit();
        }
    }
}
