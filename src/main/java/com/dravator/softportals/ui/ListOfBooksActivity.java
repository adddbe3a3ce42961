/*
 * Hosts a ListOfBooksFragment under its TAG in the frame of the activity_list_of_books layout.
 */
package com.dravator.softportals.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dravator.softportals.R;
import com.dravator.softportals.ui.fragments.ListOfBooksFragment;

public class ListOfBooksActivity extends SchoolCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_of_books);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment;
		FragmentTransaction ft =fm.beginTransaction();
		// Adding only when there is no saved state stops recreation from stacking a second
		// fragment on the restored one.
		if(savedInstanceState == null) {
			fragment = ListOfBooksFragment.newInstance();
			ft.add(R.id.frame,fragment, ListOfBooksFragment.TAG);
			ft.commit();
		}
	}

}
