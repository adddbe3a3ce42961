/*
 * Hosts the payment registration screen and picks between a single-fee fragment and a bulk payment
 * fragment based on the launching intent's extras.
 */
package com.dravator.softportals.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.dravator.softportals.R;
import com.dravator.softportals.ui.fragments.RegisterBulkPaymentFragment;
import com.dravator.softportals.ui.fragments.RegisterPaymentFragment;

public class RegisterPaymentActivity extends SchoolCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_payment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On re-creation the fragment manager restores the fragment already added, so adding
        // another here would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }
        Intent i=getIntent();
        // The student id arrives as a serializable Long under "hjqawert" and may be absent; null
        // becomes 0 before it is passed on.
        Long studentId=(Long)i.getSerializableExtra("hjqawert");
        if(studentId==null){
            studentId=0L;
        }
        String type=i.getStringExtra("type");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // No "type" extra means a single fee, whose id, name, amount and term title come from the
        // intent, with 0 or 0.0 when missing. Any non-empty type selects the bulk fragment, which
        // needs only the student id.
        if(TextUtils.isEmpty(type)){
            long feeId=i.getLongExtra("fee_id",0);
            double amount=i.getDoubleExtra("amount",0.0);
            String feeName=i.getStringExtra("fee_name");
            String termTitle=i.getStringExtra("term_title");
            fragmentTransaction.add(
                    R.id.contentFrame, RegisterPaymentFragment.newInstance(studentId,feeId,feeName,amount,termTitle)
            );
        }else {
            fragmentTransaction.add(
                    R.id.contentFrame, RegisterBulkPaymentFragment.newInstance(studentId)
            );
        }
        fragmentTransaction.commit();
    }
}
