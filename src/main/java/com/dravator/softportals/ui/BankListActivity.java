/*
 * Shows the bank accounts a fee can be paid into, for the fee in the "fee_id" extra, in
 * BankListFragment.
 */
package com.dravator.softportals.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.dravator.softportals.R;
import com.dravator.softportals.ui.fragments.BankListFragment;

public class BankListActivity extends SchoolCompatActivity {

    private static final String TAG = "BankListFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_of_books);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.frame,
                    BankListFragment.newInstance(getIntent().getLongExtra("fee_id", 0)), TAG).commit();
        }
    }
}
