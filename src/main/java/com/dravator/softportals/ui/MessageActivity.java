/*
 * Shows one message's details: it takes the id from the "bgfe" extra and hosts
 * MessageDetailsFragment in the layout's frame.
 */
package com.dravator.softportals.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dravator.softportals.R;
import com.dravator.softportals.ui.fragments.MessageDetailsFragment;

public class MessageActivity extends SchoolCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String messageID = getIntent().getStringExtra("bgfe");
        // An empty or missing id sends the user to the message list and finishes this screen.
        if (TextUtils.isEmpty(messageID)) {
            startActivity(new Intent(this, MessageListActivity.class));
            finish();
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // On recreation the fragment manager restores the existing fragment, so it is placed only
        // on first creation; otherwise a second copy would be created.
        if (savedInstanceState == null) {
            setTitle(getString(R.string.title_message_details));

            transaction.replace(R.id.frameMessageDetails,
                    MessageDetailsFragment.newInstance(messageID),
                    MessageDetailsFragment.TAG);
            transaction.commit();
        }
    }
}
