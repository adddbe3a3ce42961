/*
 * Collects a new account's title, names, contact details and password, validates them in order,
 * and posts them with the pin passed in by the launching screen. Titles for the spinner are loaded
 * from the server as soon as the screen is created. A successful registration either signs the
 * user straight in through ServerBridge and opens the student list or, when the server has not
 * approved the account, sends them to the login screen. Both requests carry tags that onDestroy
 * cancels. The submit button is disabled while a registration is in flight and re-enabled on any
 * error.
 */
package com.dravator.softportals.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.R;
import com.dravator.softportals.ServerBridge;
import com.dravator.softportals.http.HttpRegister;
import com.dravator.softportals.http.dtos.RegisterUserDto;
import com.dravator.softportals.http.dtos.SubscriberRegistrationResponseDto;
import com.dravator.softportals.http.dtos.TitleDto;
import com.dravator.softportals.http.dtos.error.ResponseError;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

public class RegisterActivity extends AppCompatActivity {
    private EditText editTextPassword;
    private EditText editTextConfirmPassword;
    private EditText editTextEmail;
    private EditText editTextPhone;
    private Spinner spinnerTitle;
    private EditText editTextFirstName;
    private EditText editTextLastName;
    private EditText editTextMiddleName;
    private Button btnSubmit;
    /**
     * Registration pin taken from the "pin" extra. show() is the launcher that supplies it, and it
     * is sent unchanged inside RegisterUserDto.
     */
    private String pin;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Kept as fields rather than locals so the success callback can sign in with the exact email
     * and password that were submitted.
     */
    String email;
    String password;
    SecurityPreference securityPreference;
    ServerBridge serverBridge;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        securityPreference = new SecurityPreference(this);
        serverBridge = new ServerBridge(getApplicationContext());
        context=this;
        inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pin=getIntent().getStringExtra("pin");
        // A missing or empty pin ends the activity, since every registration request carries it.
        if(TextUtils.isEmpty(pin))
            this.finish();
        editTextPassword=findViewById(R.id.editTextPassword);
        editTextConfirmPassword =findViewById(R.id.editTextConfirmPassword);
        editTextEmail=findViewById(R.id.editTextEmail);
        editTextPhone=findViewById(R.id.editTextPhone);
        spinnerTitle=findViewById(R.id.spinnerTitle);
        editTextFirstName=findViewById(R.id.editTextFirstName);
        editTextLastName=findViewById(R.id.editTextLastName);
        editTextMiddleName=findViewById(R.id.editTextMiddleName);
        btnSubmit=findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        bindTitles();
    }

    @Override
    protected void onDestroy() {
        // Cancels the title and registration requests by the tags they were queued under, so their
        // callbacks do not update a destroyed screen. A screen that is only stopped still gets them,
        // so the titles and the submit button are not left waiting for an answer.
        HttpManager.getRequestQueue(this).cancelAll("titles");
        HttpManager.getRequestQueue(this).cancelAll("reg_user");
        super.onDestroy();
    }

    /**
     * Reads every field, then checks them in a fixed order: title, last name, first name,
     * password, confirmation, password length, match, and network. It stops at the first failure,
     * so only one error shows at a time. For example, a five-character password with a matching
     * confirmation fails the length check and never reaches the match check.
     */
    private void register() {
        String firstName=editTextFirstName.getText().toString();
        String lastName=editTextLastName.getText().toString();
        String middleName=editTextMiddleName.getText().toString();
        email=editTextEmail.getText().toString();
        String phone=editTextPhone.getText().toString();
        password=editTextPassword.getText().toString();
        String confirmpassword= editTextConfirmPassword.getText().toString();
        TitleDto titleDto=(TitleDto) spinnerTitle.getSelectedItem();
        // The selection is null when the title list never loaded, because an empty spinner has no
        // selected item. The user then sees the title-required message.
        if(titleDto==null) {
            showMessage(getString(R.string.message_title_required));
            return;
        }
        if(TextUtils.isEmpty(lastName)){
            editTextLastName.setError("Last Name is required");
            return;
        }
        if(TextUtils.isEmpty(firstName)){
            editTextFirstName.setError("First Name is required");
            return;
        }
        if(TextUtils.isEmpty(password)){
            editTextPassword.setError("Password is required");
            return;
        }
        if(TextUtils.isEmpty(confirmpassword)){
            editTextConfirmPassword.setError("You must confirm your password");
            return;
        }
        // The minimum of 6 is also passed into the message format, so the text shows the same
        // number.
        if(password.length()<6){
            editTextPassword.setError(String.format(getString(R.string.message_invalid_password), String.valueOf(6)));
            return;
        }
        if(!confirmpassword.equals(password)){
            editTextConfirmPassword.setError("Password and Confirm Password must match");
            return;
        }
        if(!AppUtil.hasNetworkConnection(this)){
            AppUtil.showToast(this,getString(R.string.title_network_failure));
            return;
        }
        // Disabling the button blocks a second submit while this one is pending. Every error
        // branch restores it.
        btnSubmit.setText(R.string.submitting);
        btnSubmit.setEnabled(false);
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                SubscriberRegistrationResponseDto responseDto=GsonManager.getGson().fromJson(response,SubscriberRegistrationResponseDto.class);
                showMessage(R.string.message_registration_success);
                // Approved accounts are signed in with the credentials just submitted; unapproved
                // ones are sent to the login screen instead.
                if(responseDto.isApproved()){
                    logIn(email,password,true);
                }else{
                    LoginActivity.show(context);
                    RegisterActivity.this.finish();
                }
            }
        };
        Response.ErrorListener errorListener=new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // A NetworkError returns early with a connection message. The remaining cases are
                // told apart by whether the server sent a response at all.
                if(error instanceof NetworkError){
                    AppUtil.showToast(context,R.string.message_connection_error);
                    btnSubmit.setText(getString(R.string.action_submit));
                    btnSubmit.setEnabled(true);
                    return;
                }
                NetworkResponse networkResponse = error.networkResponse;
                if(networkResponse!=null){
                    // Only a 400 body is parsed as a ResponseError, and its message is shown.
                    // Other status codes get a generic error, and a missing response is reported
                    // as a timeout.
                    if(networkResponse.statusCode==400){
                        ResponseError errorResponse=ResponseError.getResponseError(error.networkResponse.data);
                        showMessage(errorResponse.getMessage());
                    }else {
                        showMessage(R.string.message_error_occured);
                    }
                }else{
                    showMessage(R.string.message_timeout);
                }
                btnSubmit.setText(getString(R.string.action_submit));
                btnSubmit.setEnabled(true);
            }
        };
        int titleId=titleDto.getTitleId();
        RegisterUserDto registerUserDto=new RegisterUserDto(pin,phone,email,password,confirmpassword,titleId,firstName,lastName,middleName);
        HttpRegister.register(context, registerUserDto, responseListener,errorListener, "reg_user");
    }

    /**
     * Fetches the titles and installs an adapter that shows each TitleDto's name in both the
     * closed spinner and its dropdown. A failed fetch is ignored, which leaves the spinner empty.
     */
    private void bindTitles() {
        HttpRegister.getTitles(this, new Response.Listener<String>() {
            @Override
            public void onResponse(String jsonResponse) {
                final TitleDto[] titles = GsonManager.getGson().fromJson(jsonResponse, TitleDto[].class);
                ArrayAdapter arrayAdapter = new ArrayAdapter<TitleDto>(context, R.layout.item_spinner2,titles) {
                    @NonNull
                    @Override
                    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                        // Reuses a recycled row when the spinner hands one back, and inflates a
                        // new one only otherwise.
                        if(convertView==null) {
                            convertView = inflater.inflate(R.layout.item_spinner2, parent,false);
                        }
                        TextView textView=convertView.findViewById(R.id.text1);
                        textView.setText(titles[position].getName());

                        return convertView;
                    }

                    @Override
                    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                        return getView(position, convertView, parent);
                    }
                };

                spinnerTitle.setAdapter(arrayAdapter);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, "titles");

    }
    /**
     * Signs in with remember set by the caller. Success opens the student list and failure falls
     * back to the login screen; either way this screen finishes.
     */
    private void logIn(String email, String password,boolean remember) {
        serverBridge.logIn(getApplicationContext(), email, password,remember, "login", new ServerBridge.LoginResponseListener() {
            @Override
            public void onSuccess() {
                RegisterActivity.this.startActivity(new Intent(context, StudentListActivity.class));
                RegisterActivity.this.finish();
            }

            @Override
            public void onError() {
                RegisterActivity.this.startActivity(new Intent(context, LoginActivity.class));
                RegisterActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item simply closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Starts registration with the pin that onCreate requires under the "pin" extra.
     */
    public static void show(Context context,String pin){
        Intent intent=new Intent(context,RegisterActivity.class);
        intent.putExtra("pin",pin);
        context.startActivity(intent);
    }
    private void showMessage(int message){
        AppUtil.showToast(this,message);
    }
    private void showMessage(String message){
        AppUtil.showToast(this,message);
    }
}
