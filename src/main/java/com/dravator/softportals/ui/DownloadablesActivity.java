/*
 * Screen that shows a toolbar with an up button and places DocumentFragment in R.id.frame.
 */
package com.dravator.softportals.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.dravator.softportals.R;
import com.dravator.softportals.ui.fragments.DocumentFragment;

public class DownloadablesActivity extends SchoolCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_of_books);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // On recreation the fragment manager restores the fragment by itself, so adding it only on
        // first creation keeps a second copy from stacking up.
        if (savedInstanceState == null) {
            transaction.add(R.id.frame, DocumentFragment.newInstance(), DocumentFragment.TAG);
            transaction.commit();
        }
    }
}
