/*
 * Activity that only runs the base class's creation and sets no layout of its own.
 */
package com.dravator.softportals.ui;

import android.os.Bundle;

public class MakePaymentActivity extends SchoolCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
