/*
 * Shows the items that make up one fee in FeeBreakDownFragment, for the student, fee, fee name and
 * amount in the "hjqawert", "fee_id", "fee_name" and "amount" extras. The fragment sets the title.
 */
package com.dravator.softportals.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.dravator.softportals.R;
import com.dravator.softportals.ui.fragments.FeeBreakDownFragment;

public class FeeItemActivity extends SchoolCompatActivity {

    private static final String TAG = "FeeBreakDownFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_of_books);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            long studentId = getIntent().getLongExtra("hjqawert", 0);
            long feeId = getIntent().getLongExtra("fee_id", 0);
            String feeName = getIntent().getStringExtra("fee_name");
            double amount = getIntent().getDoubleExtra("amount", 0);
            getSupportFragmentManager().beginTransaction().add(R.id.frame,
                    FeeBreakDownFragment.newInstance(studentId, feeId, feeName, amount), TAG).commit();
        }
    }
}
