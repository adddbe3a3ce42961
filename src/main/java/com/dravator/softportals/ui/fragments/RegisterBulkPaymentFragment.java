/*
 * Shows a form that records one lump-sum payment spread across a student's outstanding fees and
 * posts it to the fee server. When the view is created, three GET requests start: banks, payment
 * modes and unpaid fees. Their responses fill two spinners and a list, and selections and typed
 * values are written into the shared dto field as they happen. Each edit to the amount reruns an
 * allocation that fills fee balances in list order and keeps any surplus in depositAmount. The
 * list shows only fees that receive money. Submit validates the form, adds a per-fee amount array
 * to dto and posts it. Each request is queued under one of the four tags that onDestroyView
 * cancels.
 */
package com.dravator.softportals.ui.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.entities.Bank;
import com.dravator.softportals.persistence.entities.BulkPaymentRegistration;
import com.dravator.softportals.persistence.entities.Fee;
import com.dravator.softportals.persistence.entities.FeeAmount;
import com.dravator.softportals.persistence.entities.PaymentMode;
import com.dravator.softportals.http.dtos.error.ResponseError;
import com.dravator.softportals.ui.PaymentActivity;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Instances should come from newInstance, so the student id is in the arguments before onCreate
 * reads it.
 */
public class RegisterBulkPaymentFragment extends Fragment {
    /**
     * These tag strings are used both when requests are queued and when onDestroyView cancels
     * them, so renaming one here changes both sides together.
     */
    private static final String TAG_UNPAID_FEES = "unpaid_fees";
    private static final String TAG_POST_PAYMENT = "post_payment";

    private static final String PAYMENT_MODE_TAG = "payment_mode";

    private static final String BANK_TAG = "bank";
    /**
     * Used only as the log tag when registerPayment fails before sending.
     */
    private static final String TAG = "RegisterPaymentFragment";
    EditText editTextPaymentDate;
    /**
     * Static, and reassigned on every onCreateView. The static nested PaymentDateDialogFragment
     * reads it directly. The form's date check, the submit parse and the text sent in
     * registerPayment all depend on this one format.
     */
    private static DateFormat dateFormat;
    private NumberFormat numberFormat;
    private Button btnRegister;
    SwipeRefreshLayout swipeRefresh;
    ProgressDialog progressDialog;
    /**
     * Null until the unpaid-fees response arrives. reAssignAmountPaid changes amountPaid on these
     * same objects in place, and both the list adapter and registerPayment read those values back.
     */
    private Fee[] unPaidFees;
    EditText editTextAmount;
    TextView textViewDeposit;
    ListView listView;
    ArrayAdapter unpaidFeesAdapter;
    TextView labelTellerNumber;
    TextView labelBank;
    EditText editTextTellerNumber;
    Spinner spinnerBank;
    EditText editTextRemarks;
    Spinner spinnerPaymentMode;
    Bank[] banks;
    PaymentMode[] paymentModes;
    private Gson gson;
    /**
     * Surplus left after every fee balance has been filled. It is zero whenever the amount does
     * not cover all balances.
     */
    double depositAmount = 0;
    /**
     * The single registration object for this form. Spinner listeners, the date dialog and the
     * submit handler all write into it. It is also the object passed to registerPayment.
     */
    BulkPaymentRegistration dto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = GsonManager.getGson();
        numberFormat = NumberFormat.getNumberInstance();
        // The student id has to be set here, before onCreateView starts the bank and payment-mode
        // requests, which read dto.getStudentID() for their query strings.
        dto = new BulkPaymentRegistration(getContext());
        // getArguments() is only filled when the fragment was built by newInstance; without
        // arguments this call throws.
        dto.setStudentID(getArguments().getLong("hjqawert"));
    }

    public static RegisterBulkPaymentFragment newInstance(long studentId) {
        RegisterBulkPaymentFragment fragment = new RegisterBulkPaymentFragment();
        Bundle args = new Bundle();
        // Stored under the same key that onCreate and getUnpaidFees read back.
        args.putLong("hjqawert", studentId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Taken from the current context on each view creation, so dates follow the device's
        // medium date format.
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(getContext());

        View rootView = inflater.inflate(R.layout.fragment_register_bulk_payment, container, false);

        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        AppUtil.initSwipeRefresh(swipeRefresh);

        listView = rootView.findViewById(R.id.listView);
        spinnerPaymentMode = rootView.findViewById(R.id.spinnerPaymentMode);
        editTextPaymentDate = rootView.findViewById(R.id.editTextPaymentDate);
        editTextAmount = rootView.findViewById(R.id.editTextAmount);
        editTextTellerNumber = rootView.findViewById(R.id.editTextTellerNumber);
        spinnerBank = rootView.findViewById(R.id.spinnerBank);
        editTextRemarks = rootView.findViewById(R.id.editTextRemarks);
        labelBank = rootView.findViewById(R.id.labelBank);
        labelTellerNumber = rootView.findViewById(R.id.labelTellerNumber);
        textViewDeposit = rootView.findViewById(R.id.textViewDeposit);
        btnRegister = rootView.findViewById(R.id.btnSubmit);

        // The list is only redrawn and resized when focus leaves the amount field, not on each
        // keystroke. Fees whose share changed, or that dropped to zero and are now hidden, appear
        // correctly after that.
        editTextAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && unpaidFeesAdapter != null) {
                    unpaidFeesAdapter.notifyDataSetChanged();
                    AppUtil.setListViewHeightBasedOnChildren(listView, 50);
                }
            }

        });

        editTextAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Text that does not parse (empty, "12a") returns early. The previous allocation
                // and deposit label then stay as they were.
                double amount = 0;

                try {
                    amount = Double.parseDouble(text.toString());
                } catch (Exception ignored) {
                    return;
                }

                // Example: balances 5000 and 3000 with 10000 typed gives amountPaid 5000 and 3000,
                // depositAmount 2000, and the deposit label becomes visible.
                reAssignAmountPaid(amount);

                if (depositAmount > 0) {

                    // The student name comes from the first fee; with no fees the generic wording
                    // is used.
                    String studentName = unPaidFees.length > 0 ? unPaidFees[0].getStudentName() : "the student";
                    textViewDeposit.setText("Amount that will go into " + studentName + "'s deposit account: " + numberFormat.format(depositAmount));

                    if (textViewDeposit.getVisibility() != View.VISIBLE)
                        textViewDeposit.setVisibility(View.VISIBLE);
                } else if (textViewDeposit.getVisibility() != View.GONE)
                    textViewDeposit.setVisibility(View.GONE);
            }
        });

        // Gaining focus opens the date picker. Losing focus parses the text with dateFormat. Text
        // that fails, including empty text, shows an error dialog and reopens the picker.
        editTextPaymentDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    new PaymentDateDialogFragment().show(getFragmentManager(), "payment_date");
                } else
                    try {
                        String paymentDate = editTextPaymentDate.getText().toString();
                        dateFormat.parse(paymentDate);
                    } catch (ParseException e) {
                        AppUtil.OkDialogFragment.newInstance("Invalid Date", "Payment date is invalid").show(getFragmentManager(), "invalid_date");
                        new PaymentDateDialogFragment().show(getFragmentManager(), "payment_date");
                    }
            }
        });


        // The three lookups run in parallel and can finish in any order. Submit can be pressed
        // before they finish; the payment-mode check below handles that.
        bindBanks();
        bindPaymentModes();
        getUnpaidFees();

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The payment mode is only set by the spinner listener, so it stays null until
                // modes have loaded and one has been selected.
                if (dto.getPaymentMode() == null) {

                    Toast.makeText(getContext(), "Mode of Payment is required", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // The amount is parsed from the field's current text, the same text that last
                    // drove the fee allocation.
                    dto.setAmount(Double.parseDouble(editTextAmount.getText().toString()));
                } catch (Exception e) {
                    editTextAmount.setError("Amount is required");
                    editTextAmount.requestFocus();
                    return;
                }


                // The teller field is required for every payment mode, including modes that do not
                // use a bank.
                if (TextUtils.isEmpty(editTextTellerNumber.getText().toString())) {

                    try {
                        // The error names the selected mode's identifier, the same text shown on
                        // the teller label. If the selected item cannot supply one, the catch
                        // falls back to a generic message.
                        String identifier = ((PaymentMode) spinnerPaymentMode.getSelectedItem()).getIdentifier();
                        editTextTellerNumber.setError(identifier + " is required");
                        editTextTellerNumber.requestFocus();
                    } catch (Exception e) {

                        editTextTellerNumber.setError("This field is required");
                        editTextTellerNumber.requestFocus();
                    }

                    return;
                }

                dto.setTellerNumber(editTextTellerNumber.getText().toString());
                dto.setRemarks(editTextRemarks.getText().toString());


                // Catches input that parses but is not positive, such as "0" or "-5", after the
                // teller check has passed.
                if (dto.getAmount() <= 0) {
                    editTextAmount.setError("Amount is not valid");
                    editTextAmount.requestFocus();
                    return;
                }

                try {
                    // The date is parsed from the text again, so the field's text decides the date
                    // even when the picker already set one on dto.
                    dto.setPaymentDate(dateFormat.parse(editTextPaymentDate.getText().toString()));
                } catch (ParseException e) {
                    editTextPaymentDate.setError("Payment date is invalid");
                    editTextPaymentDate.requestFocus();
                    return;
                }

                registerPayment(dto);
            }
        });

        return rootView;
    }

    private void registerPayment(BulkPaymentRegistration registration) {

        // With the indeterminate flag and no cancel argument, this progress dialog stays up until
        // one of the listeners or the catch below dismisses it.
        progressDialog = ProgressDialog.show(getContext(), getString(R.string.processing), getString(R.string.please_wait), true);


        toggleButtons(false);
        try {
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        // Returns if the fragment is no longer attached when the response arrives.
                        if (getContext() == null)
                            return;

                        String title = getString(R.string.message_successful);
                        String message;

                        message = getString(R.string.message_payment_reg_success);

                        progressDialog.dismiss();

                        // On success, the progress dialog is dismissed and PaymentActivity is
                        // opened with index 0, replacing the current activity.
                        final Intent intent = new Intent(getContext(), PaymentActivity.class).putExtra("index", 0);

                        startActivity(intent);
                        getActivity().finish();

                        AppUtil.OkDialogFragment.newInstance(title, message, new AppUtil.DialogChoiceListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }

                        }, new AppUtil.DialogDismissedListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                startActivity(intent);
                                getActivity().finish();
                            }
                        }).show(getFragmentManager(), "success");
                    } catch (Exception ignored) {
                    }
                }
            };


            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    try {

                        if (getContext() == null)
                            return;

                        // On failure, the button label is restored so the form can be submitted
                        // again.
                        toggleButtons(true);
                        progressDialog.dismiss();

                        String title = "Not registered!";
                        String message = getString(R.string.message_payment_reg_fail);

                        if (e.networkResponse != null) {
                            int code = e.networkResponse.statusCode;

                            // For HTTP 403 only, the server's message read from the response body
                            // replaces the generic failure text.
                            if (code == 403) {
                                message = ResponseError.getResponseError(e.networkResponse.data).getMessage();
                            }
                        }

                        AppUtil.OkDialogFragment.newInstance(title, message).show(getFragmentManager(), "registration_failed");
                    } catch (Exception ignored) {
                    }
                }
            };

            // Posts the JSON set below to the bulk payment endpoint. It is queued under
            // TAG_POST_PAYMENT at the end of this method.
            OauthRequest oauthRequest = new OauthRequest(getContext(), Request.Method.POST, "https://fees.example/api/payment/subscriber/bulk", listener, errorListener);

            // payment modes that don't use a bank leave the bank unset
            if (registration.getBank() != null)
                dto.setBankId(registration.getBank().getBankID());
            // registration is the same dto object, so these setters copy its values back onto
            // itself. The date goes from a Date to its dateFormat text, and the mode is reduced to
            // its id.
            dto.setPaymentDate(dateFormat.format(registration.getPaymentDate()));
            dto.setPaymentModeId(registration.getPaymentMode().getPaymentModeID());
            dto.setTellerNumber(registration.getTellerNumber());
            dto.setRemarks(registration.getRemarks());
            dto.setAmount(registration.getAmount());
            dto.setStudentID(registration.getStudentID());


            // Adds one FeeAmount for each fee that gets money under the current allocation; fees
            // at zero are left out, matching the rows hidden in the list. Example: balances 5000,
            // 3000 and 2000 with amount 6000 give 5000 and 1000, so two entries. Any deposit
            // surplus is in no entry; it is the amount minus the entries' sum.
            ArrayList<FeeAmount> feeAmounts = new ArrayList<>();
            for (int x = 0; x < unPaidFees.length; x++) {
                Fee fee = unPaidFees[x];

                if (fee.getAmountPaid() > 0) {

                    FeeAmount feeAmount = new FeeAmount();
                    feeAmount.setFeeId(fee.getFeeID());
                    feeAmount.setAmount(fee.getAmountPaid());
                    feeAmounts.add(feeAmount);
                }

            }
            // A correctly sized array lets toArray fill it instead of allocating a new one.
            FeeAmount[] notNullFeeAmounts = new FeeAmount[feeAmounts.size()];
            dto.setFeeAmounts(feeAmounts.toArray(notNullFeeAmounts));

            oauthRequest.setJsonData(gson.toJson(dto));
            // Allows 90 seconds for the post.
            oauthRequest.setRetryPolicy(new AppRetryPolicy(90 * 1000));

            HttpManager.addRequest(getContext().getApplicationContext(), oauthRequest, TAG_POST_PAYMENT);

        } catch (Exception e) {
            Log.d(TAG, e.toString());
            // Nothing was sent (e.g. the unpaid fees never loaded): give the form back
            progressDialog.dismiss();
            toggleButtons(true);
            Toast.makeText(getContext(), getString(R.string.message_payment_reg_fail), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Only the label changes. The click listener stays attached; the progress dialog is what
     * covers the button while a submission is in flight.
     */
    private void toggleButtons(boolean enable) {

        // Skips the update once the fragment is detached, since getString needs a context.
        if (getContext() == null)
            return;

        if (!enable)
            btnRegister.setText(getString(R.string.submitting));
        else
            btnRegister.setText(getString(R.string.action_submit));


    }

    private void bindBanks() {
        // The listener is set before any adapter exists, so the spinner's selection events after
        // the adapter is attached record a bank on dto.
        spinnerBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Indexes into the banks array from the latest response, which is the same array
                // backing the adapter.
                dto.setBank(banks[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Captured here for the adapter's getView, which inflates rows when no recycled view is
        // given.
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {

                    try {
                        if (getContext() == null)
                            return;

                        banks = gson.fromJson(s, Bank[].class);


                        // Each bank is shown as "name (account number)". getDropDownView reuses
                        // getView, so dropdown rows look the same and the currently selected bank
                        // is highlighted with altRow.
                        ArrayAdapter<Bank> bankArrayAdapter = new ArrayAdapter<Bank>(getContext(), R.layout.item_spinner_compact2, banks) {


                            @Override
                            public View getView(final int bankIndex, View convertView, final ViewGroup parent) {
                                if (convertView == null)
                                    convertView = inflater.inflate(R.layout.item_spinner_compact2, parent, false);

                                TextView textView = convertView.findViewById(R.id.text1);
                                Bank bank = banks[bankIndex];
                                String nameString = bank.getName() + " (" + bank.getAccountNumber() + ")";
                                textView.setText(nameString);

                                if (spinnerBank.getSelectedItemPosition() == bankIndex)
                                    convertView.setBackgroundResource(R.color.altRow);
                                else
                                    convertView.setBackgroundResource(R.drawable.back_edittext);


                                return convertView;
                            }

                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                return getView(position, convertView, parent);
                            }
                        };

                        spinnerBank.setAdapter(bankArrayAdapter);
                    } catch (Exception e) {
                        Log.d(BANK_TAG, e.toString());
                    }
                }
            };

            // A failed bank lookup is ignored: the spinner stays empty and no bank is set on dto.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {

                }
            };

            OauthRequest oauthRequest = new OauthRequest(getContext(), Request.Method.GET, "https://fees.example/api/bank/subscriber?StudentID=" + dto.getStudentID(), listener, errorListener);
            // Allows 120 seconds for this lookup.
            oauthRequest.setRetryPolicy(new AppRetryPolicy(120 * 1000));
            oauthRequest.setTag(BANK_TAG);
            HttpManager.addRequest(getContext(), oauthRequest);
        } catch (Exception e) {
            Log.d("", e.getMessage());
        }
    }

    private void bindPaymentModes() {
        // Selecting a mode stores it on dto, relabels the teller field with the mode's identifier,
        // and shows or hides the bank controls.
        spinnerPaymentMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PaymentMode paymentMode = paymentModes[position];

                dto.setPaymentMode(paymentModes[position]);
                labelTellerNumber.setText(paymentMode.getIdentifier());

                if (paymentMode.isUsesBank()) {
                    spinnerBank.setVisibility(View.VISIBLE);
                    labelBank.setVisibility(View.VISIBLE);
                } else {
                    // Modes that do not use a bank clear the stored bank, so registerPayment sends
                    // no bank id for them.
                    dto.setBank(null);
                    spinnerBank.setVisibility(View.GONE);
                    labelBank.setVisibility(View.GONE);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {

                    try {
                        if (getContext() == null)
                            return;

                        paymentModes = gson.fromJson(s, PaymentMode[].class);


                        // Rows show only the mode name. The selected mode is highlighted in both
                        // the closed spinner and its dropdown.
                        ArrayAdapter<PaymentMode> paymentModeArrayAdapter = new ArrayAdapter<PaymentMode>(getContext(), R.layout.item_spinner_compact2, paymentModes) {


                            @Override
                            public View getView(final int position, View convertView, final ViewGroup parent) {
                                if (convertView == null)
                                    convertView = inflater.inflate(R.layout.item_spinner_compact2, parent, false);

                                TextView textView = convertView.findViewById(R.id.text1);

                                textView.setText(paymentModes[position].getName());

                                if (spinnerPaymentMode.getSelectedItemPosition() == position)
                                    convertView.setBackgroundResource(R.color.altRow);
                                else
                                    convertView.setBackgroundResource(R.drawable.back_edittext);


                                return convertView;
                            }

                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                return getView(position, convertView, parent);
                            }
                        };

                        spinnerPaymentMode.setAdapter(paymentModeArrayAdapter);
                    } catch (Exception e) {
                        Log.d(PAYMENT_MODE_TAG, e.toString());
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                }
            };

            // Read from dto, which onCreate filled from the arguments.
            String id = String.valueOf(dto.getStudentID());

            OauthRequest oauthRequest = new OauthRequest(getContext(), Request.Method.GET, "https://fees.example/api/paymentmode/subscriber?StudentID=" + id, listener, errorListener);
            oauthRequest.setRetryPolicy(new AppRetryPolicy());
            oauthRequest.setTag(PAYMENT_MODE_TAG);
            HttpManager.addRequest(getContext(), oauthRequest);
        } catch (Exception e) {
            Log.d("", e.getMessage());
        }
    }

    /**
     * Public, so callers can also trigger a reload. It shows the refresh indicator until the
     * response or error handler clears it.
     */
    public void getUnpaidFees() {

        Bundle args = getArguments();

        if (!swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(true);


        // Read as a boxed Long, so a missing argument gives null and the request is sent with no
        // StudentID parameter.
        Long studentId = (Long) args.getSerializable("hjqawert");

        String params = "";
        if (studentId != null)
            params += "?StudentID=" + studentId;

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    if (getContext() == null)
                        return;

                    swipeRefresh.setRefreshing(false);
                    unPaidFees = gson.fromJson(s, Fee[].class);

                    // Each fee starts with its full balance as amountPaid.
                    assignAmountPaid(unPaidFees);


                    // Writing the total into the amount field fires afterTextChanged. That reruns
                    // reAssignAmountPaid on this amount and may set the deposit label.
                    editTextAmount.setText(String.valueOf(AppUtil.getTotalDebts(unPaidFees)));


                    final LayoutInflater inflater = getActivity().getLayoutInflater();
                    unpaidFeesAdapter = new ArrayAdapter<Fee>(getContext(), R.layout.item_register_bulk_payment, unPaidFees) {
                        @Override
                        public View getView(final int index, View convertView, ViewGroup parent) {
                            // A new row is inflated for every call and convertView is ignored, so
                            // a row hidden with GONE is never reused for a fee that should be
                            // shown.
                            View rowView = inflater.inflate(R.layout.item_register_bulk_payment, parent, false);

                            Fee fee = unPaidFees[index];

                            // Fees that get nothing under the current allocation are hidden rather
                            // than removed from the adapter.
                            if (fee.getAmountPaid() == 0) {
                                rowView.setVisibility(View.GONE);
                                return rowView;
                            }


                            TextView textViewFeeName = rowView.findViewById(R.id.textViewFeeName);
                            EditText editTextAmount = rowView.findViewById(R.id.editTextAmount);
                            TextView textViewPaymentDeadline = rowView.findViewById(R.id.textViewPaymentDeadline);
                            TextView textViewFullName = rowView.findViewById(R.id.textViewFullName);
                            TextView textviewTermTitle = rowView.findViewById(R.id.textViewTermTitle);

                            textViewFullName.setText(fee.getStudentName());
                            textViewFeeName.setText(fee.getFeeName());

                            // The comma appears only when both names are non-empty. For example,
                            // term "Term A" and session "Session B" give "Term A, Session B",
                            // while a term alone gives just "Term A".
                            String title = AppUtil.setEmpty(fee.getTermName()) + (!TextUtils.isEmpty(fee.getTermName()) && !TextUtils.isEmpty(fee.getSessionName()) ? ", " : "") + AppUtil.setEmpty(fee.getSessionName());

                            textviewTermTitle.setText(title);

                            // Shows the fee's allocated share, not its balance, prefixed with "N".
                            editTextAmount.setText("N" + String.valueOf(fee.getAmountPaid()));

                            if (fee.getDeadline() != null)
                                textViewPaymentDeadline.setText(dateFormat.format(fee.getDeadline()));
                            else
                                textViewPaymentDeadline.setText(R.string.not_specified);

                            return rowView;
                        }
                    };

                    listView.setAdapter(unpaidFeesAdapter);
                    // The list height is recomputed from its children once the adapter is set.
                    AppUtil.setListViewHeightBasedOnChildren(listView, 50);
                } catch (Exception ignored) {
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {

                // A connectivity check picks the message: unavailable fees when the internet is
                // reachable, a network failure message when it is not.
                AppUtil.checkInternetConnection(getContext(), new AppUtil.InternetCheckCompleteListener() {
                    @Override
                    public void onInternetAvailable() {
                        String message;

                        if (getContext() == null)
                            return;

                        try {

                            swipeRefresh.setRefreshing(false);

                            message = getString(R.string.unpaid_fees_unavailable);
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            swipeRefresh.setRefreshing(false);
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onInternetUnavailable() {
                        if (getContext() == null)
                            return;

                        String message = getString(R.string.message_network_failure);

                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

                        if (swipeRefresh != null)
                            swipeRefresh.setRefreshing(false);
                    }
                });
            }
        };

        OauthRequest oauthRequest = new OauthRequest(getContext(), Request.Method.GET, "https://fees.example/api/fee/unpaid/subscriber" + params, listener, errorListener);
        oauthRequest.setRetryPolicy(new AppRetryPolicy());
        oauthRequest.setTag(TAG_UNPAID_FEES);

        // Queued with the unpaid-fees tag so onDestroyView can cancel it.
        HttpManager.addRequest(getContext(), oauthRequest);
    }

    @Override
    public void onDestroyView() {
        // Cancels all four tags so no pending response is delivered to this destroyed view.
        // Responses already delivered are handled by the getContext null checks in each listener.
        RequestQueue requestQueue = HttpManager.getRequestQueue(getContext().getApplicationContext());

        requestQueue.cancelAll(TAG_UNPAID_FEES);
        requestQueue.cancelAll(BANK_TAG);
        requestQueue.cancelAll(PAYMENT_MODE_TAG);
        requestQueue.cancelAll(TAG_POST_PAYMENT);

        // Dismissed here so the dialog does not outlive the view that opened it.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        super.onDestroyView();
    }

    /**
     * Fills fees in array order, each up to its balance, before moving to the next, and keeps what
     * remains as depositAmount. Example: balances 5000 and 3000 with 6000 give 5000, 1000 and
     * deposit 0; 9000 gives 5000, 3000 and deposit 1000. An amount equal to a balance fills that
     * fee exactly, and every later fee gets 0. Negative amounts, or fees not yet loaded, change
     * nothing.
     */
    private void reAssignAmountPaid(double amount) {

        if (amount < 0 || unPaidFees == null)
            return;

        for (Fee fee : unPaidFees) {

            if (amount > fee.getBalance()) {
                fee.setAmountPaid(fee.getBalance());
                amount -= fee.getBalance();
            } else {
                fee.setAmountPaid(amount);
                amount = 0;
            }
        }

        if (amount > 0) {
            depositAmount = amount;
        } else
            depositAmount = 0;
    }

    /**
     * Sets each fee's amountPaid to its full balance and returns the sum of the balances. For
     * example, balances 5000 and 3000 return 8000.
     */
    private double assignAmountPaid(Fee[] fees) {

        double totalAmountPayable = 0;

        for (int x = 0; x < fees.length; x++) {

            Fee fee = fees[x];
            fee.setAmountPaid(fee.getBalance());
            totalAmountPayable += fee.getBalance();
        }

        return totalAmountPayable;
    }

    /**
     * The picker opens on today's date. A chosen date is written both to the form's dto and to its
     * date field as dateFormat text.
     */
    public static class PaymentDateDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar calendar = Calendar.getInstance();

            return new DatePickerDialog(this.getContext(), new DatePickerDialog.OnDateSetListener() {

                // when dialog box is closed, below method will be called.
                public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                    calendar.set(selectedYear, selectedMonth, selectedDay);

                    // Finds the form as the fragment in R.id.contentFrame, so it relies on this
                    // form being the fragment hosted in that container.
                    RegisterBulkPaymentFragment form = (RegisterBulkPaymentFragment) getFragmentManager().findFragmentById(R.id.contentFrame);
                    form.dto.setPaymentDate(calendar.getTime());
                    form.editTextPaymentDate.setText(dateFormat.format(calendar.getTime()));
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
    }
}
