/*
 * Stores a student id from the intent as the current student, then hosts a LateComerFragment in
 * frame under its TAG.
 */
package com.dravator.softportals.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.ui.fragments.LateComerFragment;
import com.dravator.softportals.util.AppUtil;

public class LateComerActivity extends SchoolCompatActivity  {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_of_books);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UtilityPreference utilityPreference = new UtilityPreference(this);
		// Zero stands for a missing extra; the stored current student is replaced only for a
		// nonzero id, so otherwise the fragment works on the student saved earlier.
		long studentId = getIntent().getLongExtra("hjqawert",0);
		if(studentId != 0){
			utilityPreference.setCurrentStudent(studentId);
		}
		AppUtil.setLogo(this,toolbar);
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment;
		FragmentTransaction ft =fm.beginTransaction();
		// The transaction is begun every time but committed only on first creation; on recreation
		// the restored fragment is kept and this transaction is never used.
		if(savedInstanceState == null) {
			fragment = LateComerFragment.newInstance();
			ft.add(R.id.frame,fragment, LateComerFragment.TAG);
			ft.commit();
		}
	}

}
