/*
 * Hosts the report sheet fragment, after first making the student named in the launch intent the
 * current student in UtilityPreference.
 */
package com.dravator.softportals.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.StudentDao;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.ui.fragments.ReportSheetFragment;
import com.dravator.softportals.util.AppUtil;

public class ReportSheetsActivity extends SchoolCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_of_books);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The block below runs on first creation only; on re-creation the fragment manager brings
        // the fragment back itself.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            long studentId = intent.getLongExtra("hjqawert", 0);
            // A student id of 0, including a missing "hjqawert" extra, leaves whichever student
            // was already current in place.
            if (studentId != 0) {
                StudentDao studentDao = new StudentDao(this);
                Cursor cursor = studentDao.getStudentCursor(studentId);
                // The preference is updated only when the row exists. The cursor and the DAO's
                // database are closed either way before the fragment is added.
                if (cursor.moveToFirst()) {
                    UtilityPreference utilityPreference = new UtilityPreference(this);
                    utilityPreference.setCurrentStudent(cursor);
                }
                cursor.close();
                studentDao.getDb().close();
            }
            ft.add(R.id.frame, ReportSheetFragment.newInstance(), ReportSheetFragment.TAG);
            ft.commit();
        }
        // Set on every creation, after the student is chosen, since a re-created toolbar has no logo
        AppUtil.setLogo(this, toolbar);

    }

}
