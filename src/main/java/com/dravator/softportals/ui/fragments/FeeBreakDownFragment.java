/*
 * Shows the breakdown of one fee for one student, fetched from the server, with the summed total
 * in a header above the list. The factory stores the ids, fee name and amount in arguments;
 * onCreate reads them back and onViewCreated sets the fee name as the activity title before the
 * first load. loadFeeItems sends an OAuth Volley GET for the student and fee pair, parses the JSON
 * array of FeeBreakDown items, writes the total header and installs an adapter over that array. On
 * error a connectivity check picks between a load-failure message and a network-failure message,
 * each shown as a toast and in the empty view.
 */
package com.dravator.softportals.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import com.dravator.softportals.persistence.dao.StudentDao;
import com.dravator.softportals.persistence.entities.FeeBreakDown;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

import java.util.Map;

/**
 * Fragment for viewing fee break down
 *
 */
public class FeeBreakDownFragment extends ListFragment {

    /**
     * Tag on every request queued here, cancelled as a group in onDestroy.
     */
    private static final String TAG = FeeBreakDownFragment.class.getSimpleName();
    TextView textViewHeader1;
    SwipeRefreshLayout swipeRefresh;
    View emptyView;
    TextView textViewEmpty;
    private double feeAmount;
    private String feeName;
    private Gson gson;
    private long studentId;
    private long feeId;
    private Map<Long, String> names;

    public static FeeBreakDownFragment newInstance(long studentId, long feeId, String feeName, double feeAmount) {
        Bundle args = new Bundle();
        // Keys written here must match those read in onCreate; a mismatched key reads back as 0 or
        // null without any error.
        args.putLong("hjqawert", studentId);
        args.putLong("fee_id", feeId);
        args.putDouble("amount", feeAmount);
        args.putString("fee_name", feeName);

        FeeBreakDownFragment fragment = new FeeBreakDownFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = GsonManager.getGson();
        names = new StudentDao(getContext()).getStudentNames();
        Bundle bundle = getArguments();
        // Without arguments the ids stay 0 and the fee name null, and the request is still sent
        // with the path suffix 0/0.
        if (bundle != null) {
            feeAmount = bundle.getDouble("amount");
            feeName = bundle.getString("fee_name");
            studentId = bundle.getLong("hjqawert");
            feeId = bundle.getLong("fee_id");
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling by TAG keeps pending responses from reaching this fragment after it is
        // destroyed.
        HttpManager.getRequestQueue(getContext()).cancelAll(TAG);
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.swipe_fragment, container, false);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        AppUtil.initSwipeRefresh(swipeRefresh);
        // The refresh listener is attached here, so each newly created view gets its own.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFeeItems();
            }
        });
        textViewHeader1 = view.findViewById(R.id.textViewHeader1);
        // The header is only filled and made visible by the response listener.
        textViewHeader1.setBackgroundResource(R.color.colorTertiary);
        emptyView = view.findViewById(android.R.id.empty);
        textViewEmpty = view.findViewById(R.id.textViewEmpty);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(feeName);
        // Loads only on first creation; a restored instance waits for a swipe to refresh.
        if (savedInstanceState == null) {
            loadFeeItems();
        }
    }

    public void loadFeeItems() {
        // No network check runs before the request; connectivity is examined only in the error
        // listener.
        if (!swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(true);
        }
        // Path suffix of student then fee, e.g. studentId 12 and feeId 7 give 12/7.
        String feeIds = String.valueOf(studentId) + "/" + String.valueOf(feeId);
        Response.Listener listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A null context means the fragment detached before the response arrived, so
                    // nothing is touched.
                    if (getContext() == null) {
                        return;
                    }
                    swipeRefresh.setRefreshing(false);
                    // Malformed JSON throws here and the catch swallows it, leaving the previous
                    // list and header in place with the spinner already stopped.
                    final FeeBreakDown[] feeBreakDowns = gson.fromJson(response, FeeBreakDown[].class);
                    // Header text is the total_amount string, an equals sign and the formatted sum
                    // from getTotal, all coloured black.
                    SpannableString content = new SpannableString(getString(R.string.total_amount) + " = " + AppUtil.getFormatedNumberString(getTotal(feeBreakDowns), true));
                    content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlack)), 0, content.length(), 0);
                    SpannableStringBuilder ssb = new SpannableStringBuilder(content);

                    textViewHeader1.setText(ssb);
                    textViewHeader1.setVisibility(View.VISIBLE);
                    // Rows read from the array parsed from this response, so each load builds a
                    // fresh adapter over its own data.
                    ArrayAdapter adapter = new ArrayAdapter<FeeBreakDown>(getContext(), android.R.layout.simple_list_item_1, feeBreakDowns) {
                        @Override
                        public View getView(final int position, View convertView, ViewGroup parent) {
                            View itemView = convertView;
                            FeeBreakDown feeBreakDown;
                            TextView nameView;

                            if (itemView == null) {
                                itemView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
                            }
                            feeBreakDown = feeBreakDowns[position];
                            nameView = itemView.findViewById(android.R.id.text1);

                            // Each row reads name - (amount), with [OPTIONAL] appended for
                            // optional items; only the name part is coloured black.
                            SpannableString content = new SpannableString(feeBreakDown.getName() + " - ");
                            content.setSpan(new ForegroundColorSpan(Color.BLACK), 0, content.length(), 0);
                            SpannableStringBuilder ssb = new SpannableStringBuilder(content);
                                String amount;
                                amount = AppUtil.getFormatedNumberString(feeBreakDown.getAmount(), true);
                                ssb.append(new SpannableString(" (" + amount + ")"));

                            if(feeBreakDown.isOptional()){
                                    ssb.append(new SpannableString(" [OPTIONAL]"));
                               }
                                nameView.setText(ssb);
                            return itemView;
                            }

                        };


                        setListAdapter(adapter);
                    AppUtil.setListViewHeightBasedOnChildren(getListView());

                } catch (Exception ignored) {
                }
            }
        };


        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request triggers a connectivity check, and its result chooses which
                // message is shown.
                AppUtil.checkInternetConnection(getContext(), new AppUtil.InternetCheckCompleteListener() {
                    @Override
                    public void onInternetAvailable() {
                        try {
                            if (getContext() != null) {
                                swipeRefresh.setRefreshing(false);
                                String message = getContext().getString(R.string.unpaid_fees_unavailable);
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                textViewEmpty.setText(message);
                                textViewEmpty.setBackgroundResource(R.color.colorFailDark);
                                swipeRefresh.setRefreshing(false);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onInternetUnavailable() {
                        if (getContext() != null) {
                            String title = getString(R.string.title_network_failure);
                            String message = getString(R.string.message_network_failure);
                            swipeRefresh.setRefreshing(false);
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            textViewEmpty.setText(message);
                            textViewEmpty.setBackgroundResource(R.color.colorFailDark);
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                });
            }
        };
        OauthRequest stringRequest = new OauthRequest(getContext(), Request.Method.GET, "https://portal.example/api/feeitem/subscriber/student/" + feeIds, listener, errorListener);
        stringRequest.setRetryPolicy(new AppRetryPolicy());
        stringRequest.setTag(TAG);
        HttpManager.addRequest(getContext(), stringRequest);
    }


    /**
     * Sums item amounts in array order; an empty array gives 0, and two items of 1500.0 and 250.5
     * give 1750.5. A null array throws, which the response listener's catch absorbs.
     */
    private double getTotal(FeeBreakDown[] breakDowns) {
        double total = 0;
        for (FeeBreakDown feeBreakDown : breakDowns) {
            total += feeBreakDown.getAmount();
        }
        return total;
    }
}
