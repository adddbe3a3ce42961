/*
 * Asks for a student's PIN and hands it to RegisterActivity, then closes. An empty PIN is refused
 * with an error on the field. It is reached both before login (the login screen's register link)
 * and after it (the student list menu).
 */
package com.dravator.softportals.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dravator.softportals.R;

public class StudentPinActivity extends AppCompatActivity {

    private EditText txtPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_pin);
        setSupportActionBar(findViewById(R.id.toolbar));
        txtPin = findViewById(R.id.txtPin);
        Button btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = txtPin.getText().toString().trim();
                if (TextUtils.isEmpty(pin)) {
                    txtPin.setError(getString(R.string.error_pin_required));
                    txtPin.requestFocus();
                    return;
                }
                RegisterActivity.show(StudentPinActivity.this, pin);
                finish();
            }
        });
    }

    public static void show(Context context) {
        Intent intent = new Intent(context, StudentPinActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
