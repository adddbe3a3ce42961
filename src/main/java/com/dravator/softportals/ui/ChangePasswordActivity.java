/*
 * Screen that changes the user's password. Submit validates the three fields locally, checks
 * connectivity, disables the button and sends a request tagged "change_pass". On success it shows
 * a toast, opens the login screen and finishes. On failure it shows a message that depends on the
 * error kind and enables the button again. onDestroy cancels any request still carrying that tag.
 */
package com.dravator.softportals.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.R;
import com.dravator.softportals.http.HttpLogin;
import com.dravator.softportals.http.dtos.error.ResponseError;
import com.dravator.softportals.util.AppUtil;

public class ChangePasswordActivity extends AppCompatActivity {

    String userName;
    private EditText editTextCurrentPassword,editTextNewPassword,editTextConfirmPassword;
    private Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar set just above, which is what makes the up
        // button available here.
        actionBar.setDisplayHomeAsUpEnabled(true);

        userName = getIntent().getStringExtra("username");

        editTextCurrentPassword = findViewById(R.id.editTextCurrentPassword);
        editTextNewPassword = findViewById(R.id.editTextNewPassword);
        editTextConfirmPassword = findViewById(R.id.editTextConfirmPassword);

        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword(editTextCurrentPassword.getText().toString(),editTextNewPassword.getText().toString()
                ,editTextConfirmPassword.getText().toString());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The request is cancelled before the activity goes away, so listeners holding this
        // activity are not run after it is destroyed.
        HttpManager.getRequestQueue(this).cancelAll("change_pass");
        super.onDestroy();
    }

    /**
     * Checks run in order and stop at the first failure, which sets an error on one field. For
     * example, current "abc12" with new and confirm both "secret1" passes the empty and match
     * checks, then fails the length check on the current field because 5 < 6.
     */
    private void changePassword(String currentPass,String newPassword,String confirmPassword) {
        //first validate the inputs
        if (TextUtils.isEmpty(currentPass)) {
            editTextCurrentPassword.setError("You must input your current password");
            return;
        }

        if (TextUtils.isEmpty(newPassword)) {
            editTextNewPassword.setError("You must input a new password");
            return;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            editTextConfirmPassword.setError("You must confirm your new password");
            return;
        }

        // The match check comes before the length checks, so a short new password that also fails
        // to match is reported as a mismatch.
        if (!confirmPassword.equals(newPassword)) {
            editTextConfirmPassword.setError("New Password and Confirm Password must match");
            return;
        }

        if (currentPass.length() < 6) {
            // The message_invalid_password format string is filled with the minimum length, "6".
            editTextCurrentPassword.setError(String.format(getString(R.string.message_invalid_password),String.valueOf
                    (6)));
            return;
        }

        if (newPassword.length() < 6) {
            editTextNewPassword.setError(String.format(getString(R.string.message_invalid_password),String.valueOf
                    (6)));
            return;
        }

        // Connectivity is checked only after every field passes, so invalid input never produces a
        // network toast.
        if (!AppUtil.hasNetworkConnection(this)) {
            AppUtil.showToast(this,getString(R.string.title_network_failure));
            return;
        }

        // Disabling the button stops a second submit; only the error listener enables it again,
        // since success finishes the activity.
        btnSubmit.setText(R.string.submitting);
        btnSubmit.setEnabled(false);


        // The "change_pass" tag matches the cancelAll call in onDestroy.
        HttpLogin.changePassword(this, currentPass, newPassword, confirmPassword, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //password change was successful
                String message = getString(R.string.message_password_change_success);
                AppUtil.showToast(ChangePasswordActivity.this, message);

                //direct the user to the login activity
                LoginActivity.show(ChangePasswordActivity.this);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // the password change failed
                if (error instanceof NetworkError) {
                    AppUtil.showToast(ChangePasswordActivity.this,R.string.message_connection_error);
                    btnSubmit.setText(getString(R.string.action_change_password));
                    btnSubmit.setEnabled(true);
                } else {

                    NetworkResponse networkResponse = error.networkResponse;
                    // A null networkResponse means no HTTP reply was received, which is reported
                    // as a timeout.
                    if (networkResponse != null) {

                        if (networkResponse.statusCode == 400) {

                            // Only a 400 reply has its body parsed into a ResponseError whose
                            // message is shown; any other status gets the generic error text.
                            ResponseError responseError = ResponseError.getResponseError(error.networkResponse.data);

                            showMessage(responseError.getMessage());

                        } else {
                            showMessage(R.string.message_error_occured);
                        }

                    } else {
                        showMessage(R.string.message_timeout);
                    }

                    btnSubmit.setText(getString(R.string.action_change_password));
                    btnSubmit.setEnabled(true);
                }

            }
        }, "change_pass");
    }

    /**
     * No username extra is added, and without FLAG_ACTIVITY_NEW_TASK the context passed in needs
     * to be an Activity.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        context.startActivity(intent);
    }

    /**
     * The two overloads accept either a string resource id or ready-made text for the same toast.
     */
    private void showMessage(int message) {
        AppUtil.showToast(this,message);
    }

    private void showMessage(String message) {
        AppUtil.showToast(this,message);
    }
}
