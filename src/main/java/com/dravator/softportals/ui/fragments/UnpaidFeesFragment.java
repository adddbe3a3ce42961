/*
 * Shows a student's or subscriber's unpaid fees in a pull-to-refresh list and lets the user open
 * payment, bank and breakdown screens for each fee. getUnpaidFees checks the network, starts the
 * refresh spinner and sends a tagged GET through HttpManager. The success listener parses the JSON
 * into the shared unPaidFees array, shows the debt total and binds an adapter whose rows read from
 * that same array. Views must exist before getUnpaidFees runs, so the first load waits for
 * onActivityCreated. Pending requests carrying the fragment's tag are cancelled in onDestroyView
 * so callbacks do not touch a torn-down layout.
 */
package com.dravator.softportals.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.entities.Fee;
import com.dravator.softportals.ui.BankListActivity;
import com.dravator.softportals.ui.FeeItemActivity;
import com.dravator.softportals.ui.RegisterPaymentActivity;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

import java.text.DateFormat;

public class UnpaidFeesFragment extends ListFragment{

    private static final String TAG = "UnpaidFeesFragment";
    /**
     * Tag attached to every fee request so onDestroyView can cancel all of them at once through
     * the request queue.
     */
    private static final String UNPAID_FEES_TAG = "unpaid_fees";

    Button btnMakeDeposit;
    Button btnBulk;

	SwipeRefreshLayout swipeRefresh;
	TextView textViewHeader1;
	View emptyView;
	TextView textViewEmpty;

	/**
	 * Replaced on each successful load; the adapter's getView indexes into this field directly, so
	 * it must stay in step with the array given to the adapter.
	 */
	private Fee[] unPaidFees;
    private DateFormat dateFormat;
    Gson gson;


    public UnpaidFeesFragment() {

    }

    /**
     * Stores the id under the key "hjqawert"; that same key is read back in the bulk button, in
     * getUnpaidFees and in the empty-list branch. The id may be null, which makes the request use
     * no query filter.
     */
    public static UnpaidFeesFragment newInstance(Long studentId) {
	    UnpaidFeesFragment fragment = new UnpaidFeesFragment();
        Bundle args = new Bundle();
        args.putSerializable("hjqawert", studentId);
        fragment.setArguments(args);
	    return fragment;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Long, locale-dependent date style used for each row's payment deadline.
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        gson = GsonManager.getGson();
    }

    @Override
    public void onDestroyView() {
        // Cancels in-flight requests before the view goes away; the listeners also bail out when
        // getContext() is null as a second guard.
        HttpManager.getRequestQueue(getContext()).cancelAll(UNPAID_FEES_TAG);
        if (swipeRefresh != null) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }
        super.onDestroyView();
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_unpaid_fees,
                container, false);

        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);

        AppUtil.initSwipeRefresh(swipeRefresh);

        // A swipe simply re-runs the whole load, which rebuilds the adapter from the fresh
        // response.
        swipeRefresh.setOnRefreshListener(
	        new SwipeRefreshLayout.OnRefreshListener() {
		        @Override
		        public void onRefresh() {

			        getUnpaidFees();
		        }
	        }
        );

        textViewHeader1 = rootView.findViewById(R.id.textViewHeader1);
        emptyView = rootView.findViewById(android.R.id.empty);
        textViewEmpty = rootView.findViewById(R.id.textViewEmpty);

        // Starts blank so no stale text shows before the first response or network check.
        textViewEmpty.setText("");

        btnMakeDeposit = rootView.findViewById(R.id.btnDeposit);
        btnBulk = rootView.findViewById(R.id.btnBulk);

        // Bulk payment needs only the student id; the button stays hidden until a load finds at
        // least one fee for a non-null student id.
        btnBulk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle args = getArguments();
                Long studentId = (Long) args.getSerializable("hjqawert");

                Intent intent = new Intent(getContext(), RegisterPaymentActivity.class);
                intent.putExtra("hjqawert", studentId);
                intent.putExtra("type", "bulk");
                getContext().startActivity(intent);
            }
        });

        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loads only on a fresh creation; on recreation with saved state no request is sent here
        // and the list waits for a manual refresh.
        if (savedInstanceState == null) {

			getUnpaidFees();
        }

        ListView listView = getListView();
        // Zero divider height lets the row layout supply its own spacing.
        listView.setDividerHeight(0);

    }

    public void getUnpaidFees() {

        // When the helper returns true the spinner is stopped and no request is sent, so a swipe
        // without network does not leave the indicator spinning.
        if (AppUtil.notifyIfNoNetwork(getContext(), emptyView
            , textViewEmpty)) {
	        if (swipeRefresh.isRefreshing()) {
		        swipeRefresh.setRefreshing(false);
            }
            return;
        }

        final Bundle args = getArguments();

        // Turns the spinner on for the initial load too, where no swipe started it.
        if (!swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(true);
        }

        final Long studentId = (Long) args.getSerializable("hjqawert");

        // With studentId 42 the URL ends in "?StudentID=42"; with null the query is empty and the
        // endpoint is called without a filter.
        String searchQuery = studentId != null ? "?StudentID=" + studentId : "";

        // Request a string response from the provided URL.
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    // Response can arrive after the fragment detaches; returning early avoids
                    // using a null context.
                    if (getContext() == null) {
                        return;
                    }

                    swipeRefresh.setRefreshing(false);

                    // Parses the body into the shared array; malformed JSON or a null result
                    // throws and lands in the catch below, which shows the error view.
                    unPaidFees = gson.fromJson(response, Fee[].class);

                    // Bulk payment is offered only when there is something to pay and the list is
                    // for one specific student.
                    if (unPaidFees.length > 0 && studentId != null) {

                        btnBulk.setVisibility(View.VISIBLE);
                    }

                    // Total is computed over every parsed fee before any row is built.
                    String totalDebts = AppUtil.getFormatedNumberString(AppUtil.getTotalDebts(unPaidFees), true);

                    textViewHeader1.setText("Total Debts = " + totalDebts);
                    textViewHeader1.setVisibility(View.VISIBLE);

                    final LayoutInflater inflater = getActivity().getLayoutInflater();

                    // Anonymous adapter over the parsed array; each row is fully built in getView.
                    ArrayAdapter<Fee> adapter = new ArrayAdapter<Fee>(getContext(), R.layout.item_unpaid_fees, unPaidFees) {

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {

                            // A new row is inflated on every call and convertView is ignored, so
                            // no visibility or listener state carries over from a recycled row.
                            View row = inflater.inflate(R.layout.item_unpaid_fees, parent, false);

                            // Reads the fee from the shared field, which holds the same array
                            // passed to the adapter above.
                            final Fee fee = unPaidFees[position];

                            View viewContainerViewBreakDown = row.findViewById(R.id.containerViewBreakDown);

                            // Breakdown link is shown only for fees that report a breakdown; its
                            // click passes id, student, name and balance to the item screen.
                            if (fee.isHasBreakDown()) {
                                viewContainerViewBreakDown.setVisibility(View.VISIBLE);
                                TextView textViewBreakDown = row.findViewById(R.id.textViewBreakDown);
                                textViewBreakDown.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Intent intent = new Intent(getContext(), FeeItemActivity.class);
                                        intent.putExtra("fee_id", fee.getFeeID());
                                        intent.putExtra("hjqawert", fee.getStudentID());
                                        intent.putExtra("fee_name", fee.getFeeName());
                                        intent.putExtra("amount", fee.getBalance());
                                        getContext().startActivity(intent);
                                    }
                                });
                            }

                            View viewContainerScholarship = row.findViewById(R.id.containerScholarship);
                            TextView textViewScholarship = row.findViewById(R.id.textViewScholarship);
                            TextView textViewFeeName = row.findViewById(R.id.textViewFeeName);
                            TextView textViewAmount = row.findViewById(R.id.textViewAmount);
                            TextView textViewPartPaymentTotal = row.findViewById(R.id.textViewPartPaymentTotal);
                            TextView textViewPaymentDeadline = row.findViewById(R.id.textViewPaymentDeadline);
                            TextView textViewFullName = row.findViewById(R.id.textViewFullName);
                            TextView textViewTermTitle = row.findViewById(R.id.textViewTermTitle);

                            textViewFullName.setText(fee.getStudentName());
                            textViewFeeName.setText(fee.getFeeName());

                            String partPaymentTotal = AppUtil.getFormatedNumberString(fee.getPartPaymentTotal(), true);
                            textViewPartPaymentTotal.setText(partPaymentTotal);

                            // The ", " separator is added only when both term and session names
                            // are non-empty, so "Term A" and "Session B" give "Term A, Session B"
                            // while a missing part leaves no dangling comma.
                            String termTitle = AppUtil.setEmpty(fee.getTermName())
                                    + (TextUtils.isEmpty(fee.getTermName()) || TextUtils.isEmpty(fee.getSessionName()) ? "" : ", ")
                                    + AppUtil.setEmpty(fee.getSessionName());
                            textViewTermTitle.setText(termTitle);

                            String amount = AppUtil.getFormatedNumberString(fee.getBalance(), true);
                            textViewAmount.setText(amount);

                            // Scholarship container is revealed only for a strictly positive
                            // amount; zero keeps it at its layout default.
                            if (fee.getScholarship() > 0.0) {
                                viewContainerScholarship.setVisibility(View.VISIBLE);
                                String scholarshipValue = AppUtil.getFormatedNumberString(fee.getScholarship(), true);
                                textViewScholarship.setText(scholarshipValue);
                            }

                            // A missing deadline shows the "not specified" string instead of
                            // formatting null.
                            if (fee.getDeadline() != null) {

                                textViewPaymentDeadline.setText(dateFormat.format(fee.getDeadline()));
                            } else {

                                textViewPaymentDeadline.setText(R.string.not_specified);
                            }

                            Button btnRegisterPayment = row.findViewById(R.id.buttonRegisterPayment);
                            Button btnMakePayment = row.findViewById(R.id.buttonMakePayment);

                            // Registering a payment for this fee passes the same four extras as
                            // the breakdown screen.
                            btnRegisterPayment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(getContext(), RegisterPaymentActivity.class);
                                    intent.putExtra("fee_id", fee.getFeeID());
                                    intent.putExtra("hjqawert", fee.getStudentID());
                                    intent.putExtra("amount", fee.getBalance());
                                    intent.putExtra("fee_name", fee.getFeeName());
                                    getContext().startActivity(intent);

                                }
                            });

                            // Online payment needs only the fee id; the bank list screen receives
                            // nothing else.
                            btnMakePayment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(getContext(), BankListActivity.class);
                                    intent.putExtra("fee_id", fee.getFeeID());
                                    getContext().startActivity(intent);

                                }
                            });

                            return row;
                        }

                    };

                    setListAdapter(adapter);

                    // Resizes the list to fit all rows, which suits a list placed inside another
                    // scrolling layout.
                    AppUtil.setListViewHeightBasedOnChildren(getListView());

                    // An empty array means everything is paid: a toast and a pass-coloured empty
                    // view are shown instead of rows.
                    if (unPaidFees.length == 0) {

                        Toast.makeText(getContext(),
                                getString(R.string.all_fees_paid),
                                Toast.LENGTH_SHORT).show();

                        AppUtil.showEmptyView(getContext(), emptyView, textViewEmpty,
                            getString(R.string.all_fees_paid), R.color.colorPass, null);

                        // Reads the id again from the arguments; when present, a deposit button is
                        // offered even though no fee is due.
                        final Long studentId = (Long) args.getSerializable("hjqawert");

                        if (studentId != null) {
                            btnMakeDeposit.setVisibility(View.VISIBLE);
                            btnMakeDeposit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getContext(), RegisterPaymentActivity.class);
                                    intent.putExtra("hjqawert", studentId);
                                    startActivity(intent);
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    // Any exception while parsing or binding falls back to the same unavailable
                    // message used for network errors.
                    AppUtil.showErrorView(getContext(), emptyView, textViewEmpty,
                        getString(R.string.unpaid_fees_unavailable));
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                try {
                    // Same detach guard as the success path; exceptions here are swallowed so an
                    // error callback cannot crash the screen.
                    if (getContext() == null) {
                        return;
                    }

                    swipeRefresh.setRefreshing(false);

                    String message = getContext().getString(R.string.unpaid_fees_unavailable);

                    AppUtil.showErrorView(getContext(), emptyView, textViewEmpty,
	                    message);
                } catch (Exception e) {

                }

            }
        };

        // OauthRequest is given the context along with method, URL and both listeners.
        OauthRequest request = new OauthRequest(getContext(), Request.Method.GET,
                "https://api.feeportal.example/api/fee/unpaid/subscriber" + searchQuery, listener, errorListener);

        request.setRetryPolicy(new AppRetryPolicy());
        // Retry policy and tag are set before the request is queued, so cancellation by tag covers
        // it from the start.
        request.setTag(UNPAID_FEES_TAG);

        HttpManager.addRequest(getContext(), request);

    }

}
