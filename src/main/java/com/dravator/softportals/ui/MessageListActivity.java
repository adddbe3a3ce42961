/*
 * Hosts the message list fragment, reusing the message layout and its frame, with an up button in
 * the toolbar.
 */
package com.dravator.softportals.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dravator.softportals.R;
import com.dravator.softportals.ui.fragments.MessageListFragment;

public class MessageListActivity extends SchoolCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Added only on first creation because the fragment manager restores it after a
        // configuration change; adding it again would put two lists in the frame.
        if (savedInstanceState == null) {

            transaction.add(R.id.frameMessageDetails,
                    MessageListFragment.newInstance(),
                    MessageListFragment.TAG);
            transaction.commit();
        }
    }
}
