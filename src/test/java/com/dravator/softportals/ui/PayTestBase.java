/*
 * Base of the payment tests that start from the first child's payments: opens them from the list of
 * children as the user does, and gives today's date as the payment forms take it.
 */
package com.dravator.softportals.ui;

import android.app.Activity;
import android.widget.ListView;

import com.dravator.softportals.AppTestBase;
import com.dravator.softportals.R;

import java.util.Date;

public abstract class PayTestBase extends AppTestBase {

    /** Logs in and taps the payment icon of the first child (Ada) on the list of children. */
    protected PaymentActivity openFirstChildPayments() {
        logIn();
        Activity list = host.launch(StudentListActivity.class);
        rows((ListView) list.findViewById(android.R.id.list)).get(0).findViewById(R.id.imageViewPayment).performClick();
        return (PaymentActivity) host.open(host.next(list));
    }

    protected String today() {
        return android.text.format.DateFormat.getMediumDateFormat(context).format(new Date());
    }
}
