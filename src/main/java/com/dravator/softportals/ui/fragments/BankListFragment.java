/*
 * Shows the bank accounts tied to the fee id passed in through the fragment arguments, in a
 * pull-to-refresh list. newInstance stores the fee id. getBanks reads it to build the query, sends
 * an OauthRequest tagged with TAG, and binds the parsed array to an adapter. Each row shows the
 * bank name, account number and account name. An empty array shows the empty view, and a failed
 * request or binding shows the error view. onDestroy cancels the tagged request.
 */
package com.dravator.softportals.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.entities.Bank;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

public class BankListFragment extends ListFragment {


    SwipeRefreshLayout swipeRefresh;
    ImageButton btnRefresh;
    View emptyView;
    TextView textViewEmpty;
    private final  String TAG = "BankListFragment";


    public BankListFragment(){}

    /**
     * Use this factory so the "fee_id" argument exists; getBanks reads it through getArguments(),
     * which has no arguments when the fragment is built with the plain constructor.
     */
    public static BankListFragment newInstance(long feeId){
        BankListFragment bankListFragment = new BankListFragment();
        Bundle args = new Bundle();
        args.putLong("fee_id",feeId);
        bankListFragment.setArguments(args);
        return bankListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.swipe_fragment2, container, false);
        swipeRefresh = fragmentView.findViewById(R.id.swipeRefresh);
        btnRefresh = fragmentView.findViewById(R.id.btnRefresh);
        emptyView = fragmentView.findViewById(android.R.id.empty);
        textViewEmpty = fragmentView.findViewById(R.id.textViewEmpty);
        textViewEmpty.setText("");
        AppUtil.initSwipeRefresh(swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                getBanks();
            }
        });

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        // TAG doubles as the request tag, so this cancels the bank request if it is still pending.
        HttpManager.getRequestQueue(getContext()).cancelAll(TAG);
        if(null!=swipeRefresh && swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
        super.onDestroy();

    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loads only on a fresh start; after re-creation from saved state no request is sent here.
        if(savedInstanceState==null)
            getBanks();

        super.onActivityCreated(savedInstanceState);
    }

    public void getBanks(){
        // A true result means there is no network and the empty view already says so, so the
        // spinner is just stopped.
        if (AppUtil.notifyIfNoNetwork(getContext(), emptyView, textViewEmpty)){
            if(swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            return;
        }

        swipeRefresh.setRefreshing(true);

        Response.Listener bankListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The reply may arrive after detach, when getContext() is null and the views
                    // must not be touched.
                    if (getContext() == null)
                        return;
                    swipeRefresh.setRefreshing(false);
                    final Bank[] banks = GsonManager.getGson().fromJson(response.toString(), Bank[].class);

                    // An empty array returns before any adapter is set and shows the empty message
                    // instead.
                    if (banks.length == 0) {
                        AppUtil.showEmptyView(getContext(), emptyView, textViewEmpty, "No bank accounts available", null, null);
                        return;
                    }

                    ArrayAdapter bankAdapter = new ArrayAdapter(getContext(), R.layout.item_bank, banks) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Recycled rows are reused because every text and the click listener
                            // are set again for the new position.
                            View listItem = convertView;
                            if (listItem == null)
                                listItem = getActivity().getLayoutInflater().inflate(R.layout.item_bank, parent, false);


                            final Bank bank = banks[position];

                            final TextView txtBankName = listItem.findViewById(R.id.textViewBankName);
                            final TextView txtAccountNumber = listItem.findViewById(R.id.textViewAccountNumber);
                            final TextView txtAccountName = listItem.findViewById(R.id.textViewAccountName);

                            txtBankName.setText(bank.getName());
                            txtAccountNumber.setText(bank.getAccountNumber());
                            txtAccountName.setText(bank.getAccountName());
                            // Tapping the account number copies it to the clipboard
                            txtAccountNumber.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtil.copyToClipboard(getContext(), bank.getAccountNumber(), getString(R.string.label_account_number));
                                }
                            });
                            return listItem;
                        }
                    };

                    setListAdapter(bankAdapter);
                    getListView().setDivider(getResources().getDrawable(R.color.colorListDivider));
                    getListView().setDividerHeight(2);
                    // After the adapter is set, the list height is recomputed from its child rows.
                    AppUtil.setListViewHeightBasedOnChildren(getListView(), 200);

                } catch (Exception e) {
                    // Any exception while parsing or binding shows the same request_failed message
                    // as a network error.
                    AppUtil.showErrorView(getContext(), emptyView, textViewEmpty, getString(R.string.request_failed));
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (getContext() == null)
                        return;
                    swipeRefresh.setRefreshing(false);
                    AppUtil.showErrorView(getContext(), emptyView, textViewEmpty, getString(R.string.request_failed));
                } catch (Exception e) {

                }
            }
        };

        String url = "https://portal-api.example/api/bank/subscriber";
        // A fee id of 7 gives the query "?FeeID=7".
        String queryString = "?FeeID="+getArguments().getLong("fee_id");
        OauthRequest bookedBankRequest = new OauthRequest(getContext(), com.android.volley.Request.Method.GET,url+queryString,  bankListener,  errorListener);
        // The request uses the app's own retry policy instead of Volley's default.
        bookedBankRequest.setRetryPolicy(new AppRetryPolicy());
        // Queued under TAG, the same tag onDestroy cancels.
        HttpManager.addRequest(getContext(), bookedBankRequest, TAG);
    }
}
