/*
 * Hosts an IncidentFragment for the student id passed in the intent extra "hjqawert", adding it to
 * contentFrame only on first creation.
 */
package com.dravator.softportals.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.dravator.softportals.R;
import com.dravator.softportals.ui.fragments.IncidentFragment;
import com.dravator.softportals.util.AppUtil;

public class IncidentActivity extends SchoolCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_assignments);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // A missing extra gives null, which is still passed to the fragment; only then is the logo
    // left off.
    Long currentStudentId = (Long) getIntent().getSerializableExtra("hjqawert");
    if(currentStudentId != null){
      AppUtil.setLogo(this, toolbar);
    }
    // On recreation the restored fragment is reused instead of a second one being stacked.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.contentFrame,
              IncidentFragment.newInstance(currentStudentId)).commit();
    }
  }
}
