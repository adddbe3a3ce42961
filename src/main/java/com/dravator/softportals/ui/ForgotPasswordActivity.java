/*
 * Screen that requests a password reset for an email address. The field can be prefilled and
 * locked from the "username" extra. Submit validates the address, checks connectivity, disables
 * the button and sends a request tagged "forgot_pass". Success shows a dialog that finishes the
 * activity, while failure shows a toast and enables the button again. onStop cancels any pending
 * request.
 */
package com.dravator.softportals.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.R;
import com.dravator.softportals.http.HttpLogin;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.util.AppUtil;

public class ForgotPasswordActivity extends AppCompatActivity {

    private final String TAG = ForgotPasswordActivity.class.getSimpleName();

    String userName;
    private AutoCompleteTextView autoCompleteUserName;
    private Button btnSubmit;

    private SecurityPreference securityPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        securityPreference = new SecurityPreference(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A null or empty extra leaves the field editable; onResume applies the prefill.
        userName = getIntent().getStringExtra("username");

        autoCompleteUserName = findViewById(R.id.autoCompleteUserName);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword(autoCompleteUserName.getText().toString());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A non-empty username locks the field, so the reset goes only to the address passed in.
        if (!TextUtils.isEmpty(userName)) {
            autoCompleteUserName.setText(userName);
            autoCompleteUserName.setEnabled(false);
        }
    }

    @Override
    protected void onStop() {
        HttpManager.getRequestQueue(this).cancelAll("forgot_pass");
        // The cancelled request calls no listener, so the button is given back for a retry
        btnSubmit.setEnabled(true);
        btnSubmit.setText(R.string.action_submit);
        super.onStop();
    }

    private void resetPassword(String username) {
        // This validates the field's current text, which onClick also passes in as username, so
        // both hold the same value.
        if (!AppUtil.isValidEmail(autoCompleteUserName.getText())) {
            // An invalid address shows an OK dialog under the tag "forgotpassword", and no request
            // is sent.
            AppUtil.OkDialogFragment.newInstance(getString(R.string.error), getString(R.string.error_invalid_email))
                    .show(getSupportFragmentManager(), "forgotpassword");
            return;
        }

        if (!AppUtil.hasNetworkConnection(this)) {
            Toast.makeText(this, getString(R.string.message_network_failure), Toast.LENGTH_LONG).show();
            return;
        }

        // The button stays disabled until the error listener or onStop restores it; success
        // finishes the activity instead.
        btnSubmit.setText(R.string.submitting);
        btnSubmit.setEnabled(false);

        //make the actual call now
        HttpLogin.forgotPassword(this, username, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Whichever option the user picks in the success dialog, the activity
                    // finishes.
                    AppUtil.OkDialogFragment.newInstance(getString(R.string.message_successful), getString(R.string.message_password_reset_success), new AppUtil.DialogChoiceListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int option) {
                                ForgotPasswordActivity.this.finish();
                        }
                    }).show(getSupportFragmentManager(), "success");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any exception thrown by these toast and button updates is caught and
                    // ignored.
                    try {
                        Toast.makeText(getApplicationContext(), R.string.message_request_unfullfiled, Toast.LENGTH_LONG).show();
                        btnSubmit.setEnabled(true);
                        btnSubmit.setText(R.string.action_submit);
                    } catch (Exception ignored) {

                    }

                }
            }, "forgot_pass");

        }
}
