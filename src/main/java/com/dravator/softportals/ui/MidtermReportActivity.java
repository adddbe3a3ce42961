/*
 * Shows the midterm report in a MidtermReportFragment, reusing the list-of-books layout. A
 * non-zero id in the "hjqawert" extra first becomes the current student in UtilityPreference.
 */
package com.dravator.softportals.ui;

import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.StudentDao;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.ui.fragments.MidtermReportFragment;
import com.dravator.softportals.util.AppUtil;

public class MidtermReportActivity extends SchoolCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_of_books);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (savedInstanceState == null) {
            // Done only on first creation and before the fragment is added. A missing extra gives
            // 0 and keeps the stored student.
            long id = getIntent().getLongExtra("hjqawert", 0);
            if (id != 0) {
                /////set current kid
                StudentDao studentDao = new StudentDao(MidtermReportActivity.this);
                Cursor cursor = studentDao.getStudentCursor(id);
                if (cursor.moveToFirst()) {
                    UtilityPreference utilityPreference = new UtilityPreference(MidtermReportActivity.this);
                    utilityPreference.setCurrentStudent(cursor);

                }
                // The cursor and database are closed whether or not a row was found.
                cursor.close();
                studentDao.getDb().close();
            }
            transaction.add(R.id.frame, MidtermReportFragment.newInstance(),
                    MidtermReportFragment.TAG);
            transaction.commit();
        }
        // Set on every creation, after the student is chosen, since a re-created toolbar has no logo.
        AppUtil.setLogo(this, toolbar);
    }

}
