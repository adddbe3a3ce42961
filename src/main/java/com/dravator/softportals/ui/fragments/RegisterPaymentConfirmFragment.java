/*
 * Collects nothing itself: it shows a read-only summary of a PaymentRegistration passed in its
 * arguments and, when Register is tapped, posts that registration's fields as form data through
 * OauthRequest and HttpManager. onCreate must run before onCreateView and the request code,
 * because it restores the dto and builds the date format both depend on. While the request is
 * pending the buttons are disabled and a progress dialog is shown. Success shows a dialog that
 * leads into PaymentActivity and finishes the current activity; failure re-enables the buttons and
 * shows an error dialog. Leaving the view cancels pending requests by TAG.
 */
package com.dravator.softportals.ui.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.dravator.softportals.persistence.entities.PaymentRegistration;
import com.dravator.softportals.http.dtos.error.ResponseError;
import com.dravator.softportals.service.SchoolService;
import com.dravator.softportals.ui.PaymentActivity;
import com.dravator.softportals.util.AppUtil;

import java.text.DateFormat;

public class RegisterPaymentConfirmFragment extends Fragment {
    private static final String TAG = RegisterPaymentConfirmFragment.class.getSimpleName();
    /**
     * Fragment-manager tag for the failure dialog shown by the error listener.
     */
    private static final String TAG_POST_ERROR = "registration_failed";
    TextView textViewAmount;
    TextView textViewRemarks;
    TextView textViewBank;
    TextView textViewTellerNumber;
    TextView textViewPaymentDate;
    TextView textViewPaymentMode;
    Button btnRegister;
    Button btnBack;
    /**
     * Restored from the arguments in onCreate; both the summary views and registerPayment read
     * from this one object.
     */
    private PaymentRegistration dto;
    /**
     * LONG style in the default locale, used both to display the date and as the PaymentDate
     * string sent to the server, so the posted value follows this format rather than the form's
     * medium format.
     */
    private DateFormat dateFormat;
    ProgressDialog progressDialog;
    private SchoolService service;

    /**
     * The dto goes into the arguments as a Serializable under "dto", the same key onCreate reads
     * it back with, so PaymentRegistration must stay Serializable.
     */
    public static RegisterPaymentConfirmFragment newInstance(PaymentRegistration dto) {
        RegisterPaymentConfirmFragment registerPaymentConfirmFragment = new RegisterPaymentConfirmFragment();
        Bundle args = new Bundle();
        args.putSerializable("dto", dto);
        registerPaymentConfirmFragment.setArguments(args);
        return registerPaymentConfirmFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dto = (PaymentRegistration) getArguments().getSerializable("dto");

        dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        getActivity().setTitle(getString(R.string.title_confirm_payment));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_confirm_payment, container, false);


        textViewPaymentMode = v.findViewById(R.id.textViewPaymentMode);
        textViewPaymentDate = v.findViewById(R.id.textViewPaymentDate);
        textViewAmount = v.findViewById(R.id.textViewAmount);
        textViewTellerNumber = v.findViewById(R.id.textViewTellerNumber);
        textViewBank = v.findViewById(R.id.textViewBank);

        textViewRemarks = v.findViewById(R.id.textViewRemarks);
        //labelRemarks
        if (TextUtils.isEmpty(dto.getRemarks())) {
            TextView labelRemarks = v.findViewById(R.id.labelRemarks);
            labelRemarks.setVisibility(View.GONE);
            textViewRemarks.setVisibility(View.GONE);
        }


        btnRegister = v.findViewById(R.id.btnRegister);
        btnBack = v.findViewById(R.id.btnBack);


        textViewPaymentMode.setText(dto.getPaymentMode().getName());
        textViewPaymentDate.setText(dateFormat.format(dto.getPaymentDate()));
        textViewAmount.setText(AppUtil.getFormatedNumberString(dto.getAmount(), true));
        textViewTellerNumber.setText(dto.getTellerNumber());
        // payment modes that do not use a bank leave the bank unset
        textViewBank.setText(dto.getBank() != null ? dto.getBank().getName() : "");
        textViewRemarks.setText(dto.getRemarks());
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerPayment(dto);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous back-stack entry, the form that added this screen,
                // without sending anything.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        // Cancelling by TAG drops a registration still in flight, so its listeners are not run for
        // a view that no longer exists; the listeners also return early once getContext is null.
        HttpManager.getRequestQueue(getContext().getApplicationContext()).cancelAll(TAG);
        if (null != progressDialog && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroyView();
    }

    private void registerPayment(PaymentRegistration dto) {
        // Disabling both buttons before anything else keeps a second tap from queuing a duplicate
        // POST; only the error path enables them again.
        toggleButtons(false);

        try {
            progressDialog = ProgressDialog.show(getContext(), getString(R.string.processing), getString(R.string.please_wait), true);

            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // A response can arrive after the fragment is detached, when getString
                        // would fail, so nothing is done then.
                        if (null == getContext())
                            return;
                        final String successmessage = getString(R.string.message_successful);
                        final String message = getString(R.string.message_payment_reg_success);

                        progressDialog.dismiss();

                         // The "index" extra of 0 is passed on to PaymentActivity as the screen to
                         // open with.
                         Intent i = new Intent(getContext(), PaymentActivity.class).putExtra("index", 0);

                        // Both confirming and dismissing the success dialog start PaymentActivity
                        // and finish this activity, so after a successful post the user cannot
                        // stay on this screen.
                        AppUtil.OkDialogFragment.newInstance(successmessage, message, new AppUtil.DialogChoiceListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {//Respond to User Click
                                startActivity(i);
                                getActivity().finish();
                            }
                        }, new AppUtil.DialogDismissedListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {//Respond to dialog being dismissed for any reason
                                startActivity(i);
                                getActivity().finish();
                            }
                        }).show(getFragmentManager(), "success");


                    } catch (Exception e) {
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        if (null == getContext())
                            return;


                        String postErrorTitle = "Not registered!";
                        progressDialog.dismiss();
                        toggleButtons(true);
                        String postErrorMessage = getString(R.string.message_payment_reg_fail);

                        // Only a 403 body is parsed into a ResponseError for its message; any
                        // other status, or a failure with no response at all such as a timeout
                        // (networkResponse null), keeps the generic failure text.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                            ResponseError responseError = ResponseError.getResponseError(error.networkResponse.data);
                            postErrorMessage = responseError.getMessage();
                        }

                        AppUtil.OkDialogFragment.newInstance(postErrorTitle, postErrorMessage).show(getFragmentManager(), TAG_POST_ERROR);


                    } catch (Exception e) {
                    }
                }
            };

            String url = "https://api.payhub.example/api/payment/subscriber";

            OauthRequest stringRequest = new OauthRequest(getContext(), Request.Method.POST, url, responseListener, errorListener);

            try {
                // Payment modes without a bank leave the bank null, and "0" is sent as BankID in
                // that case.
                stringRequest.addData("BankID", dto.getBank() != null ? String.valueOf(dto.getBank().getBankID()) : "0");
                stringRequest.addData("PaymentDate", dateFormat.format(dto.getPaymentDate()));
                stringRequest.addData("PaymentModeID", String.valueOf(dto.getPaymentMode().getPaymentModeID()));
                stringRequest.addData("TellerNumber", dto.getTellerNumber());
                stringRequest.addData("Remarks", dto.getRemarks());
                stringRequest.addData("Amount", String.valueOf(dto.getAmount()));
                stringRequest.addData("StudentID", String.valueOf(dto.getStudentID()));

                // FeeID is left out entirely when it is zero or negative; a fee id of 7 is sent as
                // "7".
                if (dto.getFeeID() > 0)
                    stringRequest.addData("FeeID", String.valueOf(dto.getFeeID()));

                stringRequest.setRetryPolicy(new AppRetryPolicy(90000));

                // Queued under TAG so that the cancelAll in onDestroyView can find it.
                HttpManager.addRequest(getContext().getApplicationContext(), stringRequest, TAG);

            } catch (Exception e) {
                // Shown if adding any form field or queuing the request throws.
                Toast.makeText(getContext(), "Invalid data", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Passing false disables both buttons and changes Register's label to the submitting text;
     * passing true restores the submit label. Nothing happens while the fragment is detached,
     * because getString needs a context.
     */
    private void toggleButtons(final boolean enable) {

        if (null == getContext())
            return;
        btnRegister.setEnabled(enable);
        btnBack.setEnabled(enable);
        if (!enable)
            btnRegister.setText(getString(R.string.submitting));
        else
            btnRegister.setText(getString(R.string.action_submit));

    }
}
