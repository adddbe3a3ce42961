/*
 * Signs a user in with email and password and then opens StudentListActivity. onCreate goes there
 * directly when SecurityPreference reports a session; otherwise it builds the form and, when a
 * user name is stored, fills it in and locks it. logIn() checks the fields and the network,
 * disables the button, and sends the request through HttpLogin under LOGIN_TAG. On success the
 * token is saved, ServerBridge syncs and the Firebase device token is registered. On failure the
 * status code picks the message. onStop cancels the request, and show() logs out before opening
 * this screen.
 */
package com.dravator.softportals.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.R;
import com.dravator.softportals.ServerBridge;
import com.dravator.softportals.http.HttpLogin;
import com.dravator.softportals.persistence.dao.AppPreference;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.persistence.entities.AcessToken;
import com.dravator.softportals.persistence.entities.error.AuthError;
import com.dravator.softportals.util.AlertUtil;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

public class LoginActivity extends AppCompatActivity {
	Button btnLogin;

	private static final String TAG = "LoginActivity";
	private final static String LOGIN_TAG = "login";
	public static final  String USERNAME = "username";
	private AutoCompleteTextView autoCompleteUserName;
	private EditText editTextPassword;
	/**
	 * Filled in only when a validated login is submitted.
	 */
	private String password;
	private String userName;
	SecurityPreference securityPreference;
	/**
	 * Its default of true is the box's initial state; at submit it is replaced by what the box
	 * shows.
	 */
	private Boolean rememberMe = true;
	private CheckBox checkBoxRememberMe;
	private AppPreference appPreference;
	/**
	 * Used only to sync once a login succeeds.
	 */
	ServerBridge serverBridge;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		securityPreference = new SecurityPreference(this);
		if (securityPreference.isLoggedIn()) {
			startActivity(new Intent(this,StudentListActivity.class));
			finish();
		}
		appPreference = new AppPreference(this);
		serverBridge = new ServerBridge(getApplicationContext());
		setContentView(R.layout.activity_login);
		// With no stored user name, the register link is shown and the forgot-password link is
		// centred and pinned to the right of its RelativeLayout parent.
		if(TextUtils.isEmpty(securityPreference.getUserName())){
			TextView textRegister = findViewById(R.id.textViewRegister);
			textRegister.setVisibility(View.VISIBLE);
			TextView textView = findViewById(R.id.textViewForgotPassword);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)textView.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			textView.setLayoutParams(layoutParams);

		}

		checkBoxRememberMe = findViewById(R.id.checkboxRememberMe);
		checkBoxRememberMe.setChecked(rememberMe);
		autoCompleteUserName = findViewById(R.id.autoCompleteUserName);
		autoCompleteUserName.setText(securityPreference.getUserName());
		btnLogin = findViewById(R.id.log_in_button);
		// A stored user name cannot be edited, so only the password is typed again.
		if(!TextUtils.isEmpty(securityPreference.getUserName())){
			autoCompleteUserName.setEnabled(false);
		}
		if(appPreference.shouldHideLoginUsername()){
			autoCompleteUserName.setVisibility(View.GONE);
		}
		editTextPassword = findViewById(R.id.password);
		editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The login IME action or IME_NULL, which comes with a hardware Enter key, submits
				// the form; returning true consumes the event.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					logIn();
					return true;
				}
				return false;
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logIn();
			}
		});
	}

	public void goToResetPassword(View view){
		Intent intent = new Intent(this,ForgotPasswordActivity.class);
		// The typed user name goes to the reset screen under the USERNAME key.
		intent.putExtra(USERNAME,autoCompleteUserName.getText().toString());
		startActivity(intent);
	}

	public void goToRegister(View view){
		StudentPinActivity.show(this);
	}

	private void logIn() {
		// Checks run in order, and only the first failure is reported and focused. For example, a
		// valid email with the password "abcde" passes the empty check but fails the length check
		// at 5 characters.
		if (!AppUtil.isValidEmail(autoCompleteUserName.getText().toString())) {
			autoCompleteUserName.setError(getString(R.string.error_invalid_email));
			autoCompleteUserName.requestFocus();
		} else if (TextUtils.isEmpty(editTextPassword.getText())) {
			editTextPassword.setError("Password is mandatory.");
			editTextPassword.requestFocus();
		} else if (editTextPassword.getText().length() < 6) {
			editTextPassword.setError("Password cannot be less than 6 characters.");
			editTextPassword.requestFocus();
		} else if (!AppUtil.hasNetworkConnection(this)) {
			String title = getString(R.string.title_network_failure);
			String message = getString(R.string.message_network_deactivated);
			Toast.makeText(this,getString(R.string.message_network_deactivated),Toast.LENGTH_LONG).show();
		}
		else {
			btnLogin.setText(getString(R.string.logging_in));
			btnLogin.setEnabled(false);
			// Inputs are copied into fields at submit so the request uses exactly what was
			// validated.
			rememberMe=checkBoxRememberMe.isChecked();
			userName = autoCompleteUserName.getText().toString();
			password = editTextPassword.getText().toString();
			btnLogin.setEnabled(false);
			btnLogin.setText(getString(R.string.logging_in));
			logIn(userName, password, rememberMe);
		}
	}

	private void logIn(final String username, final String password, final  boolean rememberMe) {
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				try {
					// The activity moves on only if saving the token leaves isLoggedIn true.
					AcessToken acessToken = GsonManager.getGson().fromJson(s,AcessToken.class);

					securityPreference.saveToken(acessToken,rememberMe);
					btnLogin.setEnabled(true);
					if(securityPreference.isLoggedIn()){
						// The password is stored only after the session is confirmed.
						securityPreference.savePassword(password);
						serverBridge.sync();
						// A device token is registered only when a Firebase token has been stored.
						if(!TextUtils.isEmpty(securityPreference.getFirebaseDeviceToken()) && !acessToken.equals("-1")){
							AppUtil.saveToken(getApplicationContext(),securityPreference.getUserName(), securityPreference.getFirebaseDeviceToken(),"");
						}

						startActivity(new Intent(LoginActivity.this,StudentListActivity.class));
						// Finishing removes the login screen, so Back from the student list does
						// not return here.
						finish();
					}

				}catch (Exception ex){
					Toast.makeText(LoginActivity.this,getString(R.string.message_error_occured),Toast.LENGTH_LONG).show();
					btnLogin.setText(getString(R.string.login));
					btnLogin.setEnabled(true);
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				try {
					btnLogin.setEnabled(true);
					final NetworkResponse networkResponse = volleyError.networkResponse;

					// A null networkResponse means no HTTP reply came, and the else branch reports
					// it as a timeout.
					if (networkResponse != null) {
						// A 400 carries an OAuth error body whose description is shown as is.
						if(networkResponse.statusCode == 400){
							AuthError authError = AuthError.getOauthError(volleyError.networkResponse.data);
							Toast.makeText(LoginActivity.this,authError.getErrorDescription(),Toast.LENGTH_LONG).show();
							btnLogin.setText(getString(R.string.login));
							btnLogin.setEnabled(true);
						}else {
							// For other status codes, connectivity is checked asynchronously; the
							// result decides between a server-unavailable toast and the
							// no-internet alert.
							AppUtil.checkInternetConnection(LoginActivity.this, new AppUtil.InternetCheckCompleteListener() {
								@Override
								public void onInternetAvailable() {
									if (networkResponse != null) {
										String title = getString(R.string.login_failed);
										String message = getString(R.string.message_server_unavailable);
										Toast.makeText(LoginActivity.this, getString(R.string.message_server_unavailable), Toast.LENGTH_LONG).show();
										btnLogin.setText(getString(R.string.login));
										btnLogin.setEnabled(true);
									} else {
										Toast.makeText(LoginActivity.this, getString(R.string.message_timeout), Toast.LENGTH_LONG).show();
										btnLogin.setText(getString(R.string.login));
										btnLogin.setEnabled(true);
									}
								}

								@Override
								public void onInternetUnavailable() {
									String title = getString(R.string.title_network_failure);
									String message = getString(R.string.message_network_failure);
									AlertUtil.notifyInternetUnavailable(LoginActivity.this);
									btnLogin.setText(getString(R.string.login));
									btnLogin.setEnabled(true);
								}
							});
						}
					} else {
						Toast.makeText(LoginActivity.this,getString(R.string.message_timeout),Toast.LENGTH_LONG).show();
						btnLogin.setText(getString(R.string.login));
						btnLogin.setEnabled(true);

					}
				}catch (Exception e){

				}
			}
		};

		// The device id is sent with the credentials; LOGIN_TAG lets onStop cancel this call.
		HttpLogin.login(this.getApplicationContext(), username, password,securityPreference.getDeviceId(),listener,errorListener,LOGIN_TAG);

	}



	@Override
	protected void onStop() {
		HttpManager.getRequestQueue(this.getApplicationContext()).cancelAll(LOGIN_TAG);
		// The cancelled request calls no listener, so the button is given back for a retry
		btnLogin.setText(getString(R.string.login));
		btnLogin.setEnabled(true);
		super.onStop();
	}

	/**
	 * Logging out first keeps onCreate's session check from sending the user straight to the
	 * student list. FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start this
	 * screen.
	 */
	public static void show(Context context) {
		new SecurityPreference(context).logOut();
		Intent intent = new Intent(context, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}
}
