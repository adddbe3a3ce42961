/*
 * Hosts NewAssignmentsFragment for the student id from the "hjqawert" extra, which is 0 when
 * absent.
 */
package com.dravator.softportals.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.dravator.softportals.R;
import com.dravator.softportals.ui.fragments.NewAssignmentsFragment;
import com.dravator.softportals.util.AppUtil;

public class NewAssignmentsActivity extends SchoolCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_assignments);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        long studentID = getIntent().getLongExtra("hjqawert", 0);
        // The logo appears only when a student id was passed.
        if (studentID != 0) {
            AppUtil.setLogo(this, toolbar);
        }

        // Added only on first creation, since a recreated activity gets its fragment back from the
        // fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contentFrame,
                            NewAssignmentsFragment.newInstance(studentID))
                    .commit();

        }
    }
}
