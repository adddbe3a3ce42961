/*
 * Collects a payment amount and remarks for one fee and term and stores them in a static
 * PaymentRegistration, shared with the nested date dialog. onCreate creates that registration, so
 * newInstance, which writes the fee, term and student ids into it, needs an earlier onCreate.
 * newInstance returns a RegisterPaymentFragment whose arguments carry the same values.
 * onCreateView reads the amount, fee name and term from the arguments and starts a request for a
 * transaction reference. It also wires the submit button, which copies the edited amount and
 * remarks into the registration and adds the next fragment to contentFrame.
 */
package com.dravator.softportals.ui.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.entities.Bank;
import com.dravator.softportals.persistence.entities.PaymentMode;
import com.dravator.softportals.persistence.entities.PaymentRegistration;
import com.dravator.softportals.util.GsonManager;

import java.text.DateFormat;
import java.util.Calendar;

public class MakePaymentFragment extends Fragment {
    private static final String BANK_TAG = "bank";
    private static final String PAYMENT_MODE_TAG = "payment_mode";
    private static final String TAG = "RegisterPaymentFragment";

    Bank[] banks;
    PaymentMode[] paymentModes;

    EditText editTextAmount, editTextRemarks;
    /**
     * Defaults kept when no arguments were supplied: zero amount and empty names.
     */
    double amount = 0;
    String feeName = "", termTitle = "";

    /**
     * Static, so it outlives fragment instances and is shared with PaymentDateDialogFragment; each
     * onCreate replaces it with a new instance.
     */
    static PaymentRegistration paymentRegistration;

    private static DateFormat dateFormat;
    private Gson gson;

    public MakePaymentFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
        gson = GsonManager.getGson();
        paymentRegistration = new PaymentRegistration(getActivity());
    }

    public static RegisterPaymentFragment newInstance(long studentID, long feeID, String feeDescription, double amountToPay, String termTitle) {
        paymentRegistration.setFeeID(feeID);
        paymentRegistration.setTermTitle(termTitle);
        paymentRegistration.setStudentID(studentID);

        RegisterPaymentFragment fragment = new RegisterPaymentFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreateView.
        args.putLong("fee_id", feeID);
        args.putLong("hjqawert", studentID);
        args.putDouble("amount", amountToPay);
        args.putString("fee_name", feeDescription);
        args.putString("term_title", termTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_register_payment, container, false);
        Bundle args = getArguments();
        if (args != null) {
            amount = args.getDouble("amount");
            feeName = args.getString("fee_name");
            termTitle = args.getString("term_title");
        }

        editTextAmount = view.findViewById(R.id.editTextAmount);
        // String.valueOf on a double always includes a decimal point, so 1500 is shown as 1500.0.
        editTextAmount.setText(String.valueOf(amount));
        editTextRemarks =  view.findViewById(R.id.editTextRemarks);

        TextView textViewHeader1 = view.findViewById(R.id.textViewHeader1);
        textViewHeader1.setText(feeName + " (" + termTitle + ")");
        textViewHeader1.setVisibility(View.VISIBLE);

        // Runs without waiting: the reference is stored whenever the response arrives, and an
        // error leaves it unset.
        getTransactionReference();
        
        Button btnSubmit = view.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Empty or non-numeric text throws NumberFormatException, which flags the
                    // field and stops the submit before the remarks are stored.
                    paymentRegistration.setAmount(Double.parseDouble(editTextAmount.getText().toString()));
                } catch (NumberFormatException e) {
                    editTextAmount.setError("Amount is required");
                    return;
                }
                paymentRegistration.setRemarks(editTextRemarks.getText().toString());

                // add rather than replace keeps this fragment in contentFrame beneath the new one,
                // and the transaction is not put on the back stack.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                // The registration already holds the student, fee and term from newInstance, plus
                // the amount parsed above.
                Fragment fragment = MakePaymentFragment.newInstance(
                        paymentRegistration.getStudentID(),
                        paymentRegistration.getFeeID(),
                        paymentRegistration.getFeeName(),
                        paymentRegistration.getAmount(),
                        paymentRegistration.getTermTitle());
                transaction.add(R.id.contentFrame, fragment);
                transaction.commit();
            }
        });

        return view;
    }

    private void getTransactionReference() {
        try {
            Response.Listener successListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String reference) {
                    paymentRegistration.setTransactionReference(reference);
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            };

            OauthRequest request = new OauthRequest(getActivity(), Request.Method.GET,
                    "https://portal.example/api/payment/transactionref/",
                    successListener, errorListener);
            request.setTag("reference");
            HttpManager.addRequest(getActivity(), request);
        } catch (Exception ex) {
            Log.d("", ex.getMessage());
        }
    }
    
    /**
     * Static nested, so it reaches the payment data only through the static paymentRegistration.
     */
    public static class PaymentDateDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Opens on today's date; the chosen date is written into this same calendar and then
            // into the registration.
            Calendar calendar = Calendar.getInstance();
            return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // DatePicker delivers zero-based months, as Calendar expects, so month passes
                    // through unchanged; the time of day stays the time the dialog was created.
                    calendar.set(year, month, day);
                    paymentRegistration.setPaymentDate(calendar.getTime());
                }

            }, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    public void loadFromPref() {
    }

    public void saveToPref(){
    }
}
