/*
 * Shows the open polls in BallotFragment. It holds that fragment alone and leaves Back alone,
 * because the fragment goes back once the last poll is voted.
 */
package com.dravator.softportals.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.dravator.softportals.R;
import com.dravator.softportals.ui.fragments.BallotFragment;

public class BallotActivity extends SchoolCompatActivity {

    private static final String TAG = "BallotFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_of_books);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame, BallotFragment.newInstance(), TAG).commit();
        }
    }
}
