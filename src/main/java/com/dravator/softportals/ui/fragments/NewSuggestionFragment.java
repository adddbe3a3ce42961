/*
 * Provides a form for submitting a titled suggestion, optionally anonymous, for a center picked
 * from the local database. onCreate reads the length limits from integer resources. onCreateView
 * binds the views, fills the center spinner and attaches a live remaining-character counter to the
 * body field, and the submit button calls sendSuggestion. sendSuggestion checks the fields, the
 * network and the spinner selection, disables the button, and posts a form request queued with
 * TAG; success finishes the host activity, while failure re-enables the button and reports why.
 * onDestroy cancels requests tagged with TAG.
 */
package com.dravator.softportals.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.CenterDao;
import com.dravator.softportals.persistence.entities.Center;
import com.dravator.softportals.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class NewSuggestionFragment extends Fragment {
    private final String TAG = "NewSuggestionFragment";

    /**
     * Both limits are read from integer resources in onCreate, before any view exists.
     */
    int MAX_SUGGESTION_BODY_LENGTH;
    int MAX_SUGGESTION_TITLE_LENGTH;
    /**
     * Captured before any edits so the watcher can restore the original color once more than 30
     * characters remain.
     */
    int textCharacterCountInitialColor;

    private Button btnSubmit;
    private EditText editTextSuggestion;
    private EditText editTextTitle;
    private CheckBox checkboxAnnonymous;
    private Spinner spinnerCenter;
    private TextView labelCenter;
    private TextView textViewCharacterCount;

    public static NewSuggestionFragment newInstance(){
        return new NewSuggestionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MAX_SUGGESTION_TITLE_LENGTH = getContext().getResources().getInteger(R.integer.max_suggestion_title_length);
        MAX_SUGGESTION_BODY_LENGTH = getContext().getResources().getInteger(R.integer.max_suggestion_body_length);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_new_suggestion, container, false);

        btnSubmit = view.findViewById(R.id.btnSubmit);
        editTextSuggestion = view.findViewById(R.id.editTextSuggestion);
        editTextTitle = view.findViewById(R.id.editTextTitle);
        checkboxAnnonymous = view.findViewById(R.id.checkboxAnnonymous);
        spinnerCenter = view.findViewById(R.id.spinnerCenter);
        labelCenter = view.findViewById(R.id.labelCenter);
        textViewCharacterCount = view.findViewById(R.id.textViewCharacterCount);

        bindCenters();

        // Starts at the full limit because the body is empty.
        textViewCharacterCount.setText(String.valueOf(MAX_SUGGESTION_BODY_LENGTH));
        textCharacterCountInitialColor = textViewCharacterCount.getTextColors().getDefaultColor();

        editTextSuggestion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s){
                // Remaining equals the limit minus the current length. For example, with a limit
                // of 500, typing 480 characters shows 20 in red, while typing 469 shows 31 in the
                // original color.
                textViewCharacterCount.setText(String.valueOf(MAX_SUGGESTION_BODY_LENGTH - s.length()));

                int remainingCharacters =  MAX_SUGGESTION_BODY_LENGTH - s.length();
                if(remainingCharacters > 30 ){
                    textViewCharacterCount.setTextColor(textCharacterCountInitialColor);
                }else{
                    textViewCharacterCount.setTextColor(Color.RED);
                }
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current field values and checkbox state; all checks happen in
                // sendSuggestion.
                sendSuggestion(editTextSuggestion.getText().toString(),
                        editTextTitle.getText().toString(),
                        checkboxAnnonymous.isChecked());
            }
        });


        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        HttpManager.getRequestQueue(getContext()).cancelAll(TAG);
        super.onDestroy();
    }

    private void sendSuggestion(String text, String title, boolean isAnonymous) {
        // Both the title and the body must be non-empty, checked on the EditTexts themselves;
        // otherwise a toast is shown and nothing is sent.
        if(TextUtils.isEmpty(editTextSuggestion.getText()) || TextUtils.isEmpty(editTextTitle.getText())){
            AppUtil.showToast(getContext(), "Both boxes must be filled.");
            return;
        }

        if (!AppUtil.hasNetworkConnection(getContext())) {
            AppUtil.showToast(getContext(), getString(R.string.message_network_failure));
            return;
        }

        // The selection is null when the center list is empty, for example when the local table
        // has no rows, and the submit stops there.
        Object selectedCenter = spinnerCenter.getSelectedItem();

        if( selectedCenter == null ){
            AppUtil.showToast(getContext(), "A configuration error occurred");
            return;
        }

        // The button stays disabled while the request is in flight, which blocks duplicate posts.
        // Only the error listener re-enables it, because success finishes the activity.
        btnSubmit.setText(R.string.submitting);
        btnSubmit.setEnabled(false);

        try {
            Response.Listener<String> listener = new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        if (getContext() == null) return;

                        // On success the fields are cleared and the host activity is finished.
                        AppUtil.showToast(getContext(), getString(R.string.message_suggestion_sent));
                        editTextTitle.setText("");
                        editTextSuggestion.setText("");
                        getActivity().finish();
                    }
                    catch (Exception e){
                        //do nothing
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        if (getContext() == null) return;

                        btnSubmit.setText(R.string.action_submit);
                        btnSubmit.setEnabled(true);

                        // A 403 status gets its own long toast about the suggestion limit and
                        // skips the generic handling below.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                            Toast.makeText(getContext(), getString(R.string.max_term_suggestion_reached), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Other failures first let AppUtil report a missing connection, then show
                        // the generic failure toast.
                        AppUtil.notifyIfNoInternetConnection(getContext(), getActivity().getSupportFragmentManager(), TAG);

                        if (getContext() != null) {
                            AppUtil.showToast(getContext(), getString(R.string.suggestion_submit_failed));
                        }
                    }
                    catch (Exception e){
                        //do nothing
                    }
                }
            };

            // Built with the application context, so the request does not hold a reference to the
            // fragment's activity.
            OauthRequest r = new OauthRequest(
                    getContext().getApplicationContext(),
                    Request.Method.POST,
                    "https://mas.school-app.example/api/suggestionbox",
                    listener,
                    errorListener);

            r.setRetryPolicy(new AppRetryPolicy());

            // Form fields sent with the POST: the flag as "true" or "false", and the center as the
            // numeric id of the selected Center.
            r.addData("IsAnonymous", String.valueOf(isAnonymous));
            r.addData("Suggestion", text);
            r.addData("Title", title);
            r.addData("Center", String.valueOf(((Center) selectedCenter).getCenterId()));

            HttpManager.addRequest(getContext().getApplicationContext(), r, TAG);

        }
        catch (Exception e){
            // Any exception while building or queuing the request is logged at debug level and not
            // shown to the user.
            Log.d(TAG, e.getMessage());
        }
    }


    /**
     * Copies every center row from CenterDao's cursor, reading the columns "mmnnhggfrerere" for
     * the name and "juyrt" for the id, then installs the spinner's adapter.
     */
    private void bindCenters(){
        CenterDao centerDao = new CenterDao(getContext());
        Cursor cursor = centerDao.getCenters();

        final List<Center> centers = new ArrayList<>();
        while (cursor.moveToNext()) {
            Center center = new Center();
            center.setName(cursor.getString(cursor.getColumnIndex("mmnnhggfrerere")));
            center.setCenterId(cursor.getShort(cursor.getColumnIndex("juyrt")));
            centers.add(center);
        }

        cursor.close();
        // The cursor and database can be closed at once because the rows are already copied into
        // the list.
        centerDao.getDb().close();

        // The spinner and its label are made visible only when there is more than one center to
        // choose from; otherwise they keep their layout visibility, but the spinner still holds
        // the selection that is sent on submit.
        if (centers.size() > 1) {
            spinnerCenter.setVisibility(View.VISIBLE);
            labelCenter.setVisibility(View.VISIBLE);
        }

        // Both the closed spinner and its drop-down rows go through bindView with the same layout.
        ArrayAdapter<Center> spinnerAdapter = new ArrayAdapter<Center>(getContext(), R.layout.item_spinner_compact2, centers) {
            @Override
            public View getView(final int position, final View view, final ViewGroup parent) {
                return bindView(centers, position, view, parent);
            }

            @Override
            public View getDropDownView(final int position, final View view, final ViewGroup parent) {
                return bindView(centers, position, view, parent);
            }
        };
        spinnerCenter.setAdapter(spinnerAdapter);
    }

    /**
     * Reuses the given row when one is present, sets the center's name, and gives the row matching
     * the spinner's current selection a different background from the others.
     */
    private View bindView(List<Center> centers, final int position, final View view, final ViewGroup parent) {
        View v = view;
        if (v == null) {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.item_spinner_compact2, parent, false);
        }
        final TextView textview1 = v.findViewById(R.id.text1);
        textview1.setText(centers.get(position).getName());

        // highlight the currently selected center
        if (spinnerCenter.getSelectedItemPosition() == position) {
            v.setBackgroundResource(R.color.altRow);
        } else {
            v.setBackgroundResource(R.drawable.back_edittext);
        }

        return v;
    }
}
