/*
 * Screen shown while UtilityPreference reports the app version as expired; its one button opens
 * the Play Store listing, and on each resume it checks the flag again, moving to the student list
 * and finishing once the flag has cleared.
 */
package com.dravator.softportals.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.util.AppUtil;

public class  AppVersionExpiredActivity extends SchoolCompatActivity {

    UtilityPreference utilityPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        utilityPreference = new UtilityPreference(getApplicationContext());

        setContentView(R.layout.activity_app_version_expired);

         Button btnUpdate = (Button) findViewById(R.id.btnUpdate);
         btnUpdate.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 AppUtil.goToPlayStore(getApplicationContext());
             }
         });
    }

    public static void show(Context context) {
        Intent intent = new Intent(context,AppVersionExpiredActivity.class);
        // The new-task flag lets show be called with a non-activity context, such as a service or
        // the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check runs in onResume so that returning from the store after an update leads
        // straight on to the student list.
        if (!utilityPreference.hasAppVersionExpired()) {
            StudentListActivity.show(this);
            finish();
        }
    }
}
