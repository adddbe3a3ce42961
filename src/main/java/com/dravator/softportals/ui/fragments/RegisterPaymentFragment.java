/*
 * Builds a PaymentRegistration from a payment form and hands it to RegisterPaymentConfirmFragment.
 * onCreate creates the registration from the arguments (fee id, term title and the student id
 * under "hjqawert"). onCreateView then sends two GET requests, one for banks and one for payment
 * modes, and fills a spinner from each JSON array response. The spinner listeners and the nested
 * date picker write straight into the shared dto, and the submit handler adds the amount, teller
 * number, remarks and parsed date after validation. When validation passes, the content frame is
 * replaced with the confirm screen on the back stack. onDestroyView cancels both lookups by their
 * tags.
 */
package com.dravator.softportals.ui.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.entities.Bank;
import com.dravator.softportals.persistence.entities.PaymentMode;
import com.dravator.softportals.persistence.entities.PaymentRegistration;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

public class RegisterPaymentFragment extends Fragment {
    private static final String TAG = RegisterPaymentFragment.class.getSimpleName();
    private static final String PAYMENT_MODE_TAG = "payment_mode";
    private static final String BANK_TAG = "bank";
    /**
     * Static so the nested static PaymentDateDialogFragment can format the picked date; it is
     * reassigned in each onCreateView from the context's medium date format, and the same instance
     * both formats and parses the date field, so typed dates must match that pattern.
     */
    private static DateFormat dateFormat;
    EditText editTextPaymentDate;
    Spinner spinnerPaymentMode;
    Spinner spinnerBank;

    EditText editTextAmount;
    EditText editTextTellerNumber;
    EditText editTextRemarks;
    /**
     * Copied from the arguments in onCreateView and used to prefill the amount field; an amount of
     * 5000 shows as "5000.0" because String.valueOf formats the double.
     */
    double amount = 0;
    String feeName = "";
    String termTitle = "";
    /**
     * Created in onCreate and filled in over time by the spinner listeners, the date picker and
     * the submit handler; this same object is what confirm passes on.
     */
    PaymentRegistration dto;
    /**
     * Replaced on each lookup response; the spinner listeners index these arrays by position, so
     * they must hold what the adapter shows.
     */
    Bank[] banks;
    PaymentMode[] paymentModes;
    private Gson gson;
    View labelBank;
    TextView labelTellerNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = GsonManager.getGson();
        Bundle args = getArguments();
        dto = new PaymentRegistration(getContext());
        // Bundle.getLong returns 0 for a missing key, and bindBanks treats a fee id of 0 as having
        // no fee and looks up banks by student instead.
        dto.setFeeID(args.getLong("fee_id"));
        dto.setTermTitle(args.getString("term_title"));
        dto.setStudentID(args.getLong("hjqawert"));
    }

    public RegisterPaymentFragment() {

    }

    /**
     * The keys written here are exactly the ones onCreate and onCreateView read back, so a key
     * renamed on one side only silently yields 0 or null.
     */
    public static RegisterPaymentFragment newInstance(long studentId, long feeId, String feeName, double amount, String termTitle) {
        RegisterPaymentFragment registerPaymentFragment = new RegisterPaymentFragment();
        Bundle args = new Bundle();
        args.putLong("fee_id", feeId);
        args.putLong("hjqawert", studentId);
        args.putDouble("amount", amount);
        args.putString("fee_name", feeName);
        args.putString("term_title", termTitle);
        registerPaymentFragment.setArguments(args);
        return registerPaymentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Taken from the context each time the view is created, so it follows the device's current
        // medium date style.
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(this.getContext());
        View v = inflater.inflate(R.layout.fragment_register_payment, container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            amount = bundle.getDouble("amount");
            feeName = bundle.getString("fee_name");
            termTitle = bundle.getString("term_title");
        }

        spinnerPaymentMode = v.findViewById(R.id.spinnerPaymentMode);
        editTextPaymentDate = v.findViewById(R.id.editTextPaymentDate);
        editTextAmount = v.findViewById(R.id.editTextAmount);
        editTextTellerNumber = v.findViewById(R.id.editTextTellerNumber);
        editTextAmount.setText(String.valueOf(amount));
        spinnerBank = v.findViewById(R.id.spinnerBank);
        editTextRemarks = v.findViewById(R.id.editTextRemarks);
        labelBank = v.findViewById(R.id.labelBank);
        labelTellerNumber = v.findViewById(R.id.labelTellerNumber);

        // Gaining focus opens the date picker. Losing focus only checks that the text parses, and
        // on failure shows an error and opens the picker again; the parsed value is discarded here
        // and is stored on submit instead.
        editTextPaymentDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    DialogFragment paymentDateDialogFragment = new PaymentDateDialogFragment();
                    paymentDateDialogFragment.show(getFragmentManager(), "payment_date");
                } else {
                    try {
                        dateFormat.parse(editTextPaymentDate.getText().toString());
                    } catch (ParseException e) {
                        try {
                            AppUtil.OkDialogFragment.newInstance("Invalid Date", "Payment date is invalid").show(getFragmentManager(), "invalid_date");
                            PaymentDateDialogFragment paymentDateDialogFragment = new PaymentDateDialogFragment();
                            paymentDateDialogFragment.show(getFragmentManager(), "payment_date");
                        } catch (Exception ignored) {}
                    }
                }
            }
        });

        // Both calls register listeners and start asynchronous requests; the spinners stay empty
        // until their responses arrive, in whichever order they come.
        bindBanks();
        bindPaymentModes();

        Button btnSubmit = v.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order (mode, amount parse, amount above zero, teller number,
                // date) and stop at the first failure, so only one error dialog appears per tap.
                // For example "abc" fails to parse and "-5" parses but fails the zero check; both
                // show "Amount is required".
                if (dto.getPaymentMode() == null) {
                    AppUtil.OkDialogFragment.newInstance("Payment Mode Required", "Mode of Payment is required").show(getFragmentManager(), "invalid_mode_of_payment");
                    return;
                }
                try {
                    dto.setAmount(Double.parseDouble(editTextAmount.getText().toString()));
                } catch (Exception e) {
                    AppUtil.OkDialogFragment.newInstance("Amount is required", "Amount is required").show(getFragmentManager(), "invalid_amount");
                    return;
                }
                // Teller number and remarks are written into the dto before the later checks, so
                // they stay set even when a later check rejects the form.
                dto.setTellerNumber(editTextTellerNumber.getText().toString());
                dto.setRemarks(editTextRemarks.getText().toString());
                if (dto.getAmount() <= 0) {
                    AppUtil.OkDialogFragment.newInstance("Amount is required", "Amount is required").show(getFragmentManager(), "invalid_amount");
                    return;
                }
                if (TextUtils.isEmpty(dto.getTellerNumber())) {
                    try {
                        // The dialog wording comes from the selected mode's identifier, the same
                        // text shown on the teller label, so an identifier X gives the title "X
                        // Required".
                        String requirement = ((PaymentMode) spinnerPaymentMode.getSelectedItem()).getIdentifier();
                        AppUtil.OkDialogFragment.newInstance(requirement + " Required", requirement + " is required").show(getFragmentManager(), "invalid_teller_number");
                    } catch (Exception ignored) {}
                    return;
                }

                try {
                    // Parsing again here keeps the stored date in line with the field's final
                    // text, even if it was edited after the picker set it.
                    dto.setPaymentDate(dateFormat.parse(editTextPaymentDate.getText().toString()));
                } catch (ParseException e) {
                    AppUtil.OkDialogFragment.newInstance("Invalid Date", "Payment date is invalid").show(getFragmentManager(), "invalid_date");
                    return;
                }
                confirm(dto);
            }
        });
        return v;
    }

    /**
     * Adding the transaction to the back stack lets the confirm screen's Back button pop back to
     * this form; the fragment instance and its dto are kept, while onCreateView runs again and
     * repeats both lookups.
     */
    private void confirm(PaymentRegistration dto) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.contentFrame, RegisterPaymentConfirmFragment.newInstance(dto));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void bindBanks() {

        // A fee id of 12 gives "?FeeID=12"; a fee id of 0 with student id 7 gives "?StudentID=7".
        String requestParams = dto.getFeeID() > 0 ? "?FeeID=" + dto.getFeeID() : "?StudentID=" + dto.getStudentID();

        spinnerBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Stores the chosen bank in the dto; a Spinner also reports its first item once an
                // adapter is set, so the first bank becomes the default.
                dto.setBank(banks[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        try {
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        if (null == getContext())
                            return;
                        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // Gson maps the JSON array onto Bank[]; a body that cannot be parsed ends
                        // in the catch below and leaves the spinner without an adapter.
                        banks = gson.fromJson(response, Bank[].class);

                        ArrayAdapter<Bank> dataAdapter = new ArrayAdapter<Bank>(getContext(), R.layout.item_spinner_compact2, banks) {
                            @Override
                            public View getView(final int position, View convertView, ViewGroup parent) {
                                if (convertView == null) {
                                    convertView = inflater.inflate(R.layout.item_spinner_compact2, parent, false);
                                }
                                TextView t1 = convertView.findViewById(R.id.text1);

                                Bank bank = banks[position];
                                // Each entry reads as the name followed by the account number in
                                // parentheses.
                                t1.setText(bank.getName() + " (" + bank.getAccountNumber() + ")");

                                // The currently selected row gets the altRow colour and every
                                // other row the edit-text background; getDropDownView reuses this
                                // method, so the open dropdown shows the same highlight.
                                if (spinnerBank.getSelectedItemPosition() == position) {
                                    convertView.setBackgroundResource(R.color.altRow);
                                } else {

                                    convertView.setBackgroundResource(R.drawable.back_edittext);
                                }
                                return convertView;
                            }

                            @Override
                            public View getDropDownView(final int position, View convertView, ViewGroup parent) {
                                return getView(position, convertView, parent);
                            }
                        };

                        spinnerBank.setAdapter(dataAdapter);

                    } catch (Exception e) {
                        Log.d(BANK_TAG, e.toString());
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            };

            String url = "https://api.payhub.example/api/bank/subscriber" + requestParams;

            OauthRequest bankRequest = new OauthRequest(getContext(), Request.Method.GET, url, responseListener, errorListener);
            bankRequest.setRetryPolicy(new AppRetryPolicy(90000));
            // This tag is what onDestroyView cancels.
            bankRequest.setTag(BANK_TAG);

            HttpManager.addRequest(getContext(), bankRequest);

        } catch (Exception ex) {
            Log.d("", ex.getMessage());
        }
    }

    private void bindPaymentModes() {
        spinnerPaymentMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Besides storing the mode, a selection relabels the teller field with the mode's
                // identifier and shows or hides the bank picker.
                PaymentMode paymentMode = paymentModes[position];
                dto.setPaymentMode(paymentModes[position]);

                labelTellerNumber.setText(paymentMode.getIdentifier());

                if (paymentMode.isUsesBank()) {
                    spinnerBank.setVisibility(View.VISIBLE);
                    labelBank.setVisibility(View.VISIBLE);
                } else {
                    // Clearing the bank makes the confirm screen show an empty bank and post
                    // BankID "0" for modes that take no bank.
                    dto.setBank(null);
                    spinnerBank.setVisibility(View.GONE);
                    labelBank.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        try {
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        if (null == getContext())
                            return;
                        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        paymentModes = gson.fromJson(response, PaymentMode[].class);

                        ArrayAdapter<PaymentMode> dataAdapter = new ArrayAdapter<PaymentMode>(getContext(), R.layout.item_spinner_compact2, paymentModes) {
                            @Override
                            public View getView(final int position, View convertView, ViewGroup parent) {
                                if (convertView == null) {
                                    convertView = inflater.inflate(R.layout.item_spinner_compact2, parent, false);
                                }
                                TextView t1 = convertView.findViewById(R.id.text1);
                                t1.setText(paymentModes[position].getName());


                                if (spinnerPaymentMode.getSelectedItemPosition() == position) {
                                    convertView.setBackgroundResource(R.color.altRow);
                                } else {

                                    convertView.setBackgroundResource(R.drawable.back_edittext);
                                }
                                return convertView;

                            }

                            @Override
                            public View getDropDownView(final int position, View convertView, ViewGroup parent) {
                                return getView(position, convertView, parent);
                            }
                        };

                        spinnerPaymentMode.setAdapter(dataAdapter);

                    } catch (Exception e) {
                        Log.d(PAYMENT_MODE_TAG, e.toString());
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            };

            // Payment modes are always looked up by student id, whether or not a fee id was given.
            String studentParam = String.valueOf(dto.getStudentID());

            String url = "https://api.payhub.example/api/paymentmode/subscriber" + "?StudentID=" + studentParam;
            OauthRequest pmStringRequest = new OauthRequest(getContext(), Request.Method.GET, url, responseListener, errorListener);
            pmStringRequest.setRetryPolicy(new AppRetryPolicy(90000));
            pmStringRequest.setTag(PAYMENT_MODE_TAG);
            HttpManager.addRequest(getContext(), pmStringRequest);

        } catch (Exception ex) {
            Log.d("", ex.getMessage());
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels both lookups so that their responses do not rebuild spinners on a destroyed
        // view.
        HttpManager.getRequestQueue(getContext().getApplicationContext()).cancelAll(BANK_TAG);
        HttpManager.getRequestQueue(getContext().getApplicationContext()).cancelAll(PAYMENT_MODE_TAG);
        super.onDestroyView();
    }

    public void loadFromPref() {
    }

    public void saveToPref() {
    }

    /**
     * Date picker that opens on today and, once a date is set, finds the fragment in contentFrame
     * and writes the date into its dto and its date field. The cast requires that
     * RegisterPaymentFragment be the fragment currently in that frame.
     */
    public static class PaymentDateDialogFragment extends DialogFragment {

        public PaymentDateDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Starts as the current date and time; set(year, month, day) later keeps the time of
            // day. The picker's month is zero-based like Calendar.MONTH, so the values pass
            // straight through.
            final Calendar c = Calendar.getInstance();

            DatePickerDialog dp = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    c.set(year, monthOfYear, dayOfMonth);
                    RegisterPaymentFragment form = (RegisterPaymentFragment) getFragmentManager().findFragmentById(R.id.contentFrame);
                    form.dto.setPaymentDate(c.getTime());
                    form.editTextPaymentDate.setText(dateFormat.format(c.getTime()));
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            return dp;
        }

    }
}
