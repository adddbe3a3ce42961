/*
 * Loads ballot questions from the server into a pull-to-refresh list and posts the option a user
 * taps as a vote. Each list row shows one question and one button per answer option. onCreateView
 * wires the swipe layout and empty-state views. onActivityCreated runs the first load on a fresh
 * start, and every swipe reloads. bindBallot fills the shared ballots list that backs the adapter;
 * vote removes a ballot from that same list once the server accepts the vote, and leaves the
 * screen when no ballots remain. Both requests carry tags so onDestroy can cancel them.
 */
package com.dravator.softportals.ui.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.R;
import com.dravator.softportals.http.HttpBallot;
import com.dravator.softportals.http.dtos.VoteCastDto;
import com.dravator.softportals.persistence.entities.Ballot;
import com.dravator.softportals.persistence.entities.BallotOption;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

import java.util.ArrayList;
import java.util.Arrays;

public class BallotFragment extends ListFragment {

    SwipeRefreshLayout swipeRefresh;
    View emptyView;
    TextView textViewEmpty;
    ArrayAdapter adapter;
    /**
     * Backing list for the adapter, replaced on every load and shrunk by each accepted vote, so
     * the adapter and the vote callback must see the same instance.
     */
    ArrayList<Ballot> ballots;

    private final  String TAG = "BallotFragment";
    /**
     * Request tags used only so onDestroy can cancel requests still in flight.
     */
    private final String BALLOT_QUESTIONS_GET_TAG="BALLOT_QUESTIONS_GET_TAG";
    private final String BALLOT_RESPONSE_POST_TAG="BALLOT_RESPONSE_POST_TAG";

    private final int BUTTON_HORIZONTAL_MARGIN = 10;
    private final int BUTTON_VERTICAL_MARGIN = 10;


    private void manageView() {
    }

    public static BallotFragment newInstance(){
        return new BallotFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops pending responses from touching views after the fragment is gone;
        // the callbacks also return early when getContext() is null.
        HttpManager.getRequestQueue(getContext()).cancelAll(BALLOT_QUESTIONS_GET_TAG);
        HttpManager.getRequestQueue(getContext().getApplicationContext()).cancelAll(BALLOT_RESPONSE_POST_TAG);
        if(null!=swipeRefresh && swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh creation triggers the first load; re-creation from saved state does not fetch
        // again here.
        if(savedInstanceState==null)
            bindBallot();
    }

    @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.swipe_fragment2, container, false);
        swipeRefresh = fragmentView.findViewById(R.id.swipeRefresh);
        emptyView = fragmentView.findViewById(android.R.id.empty);
        textViewEmpty = fragmentView.findViewById(R.id.textViewEmpty);
        textViewEmpty.setText("");
        AppUtil.initSwipeRefresh(swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                bindBallot();
            }
        });

        return fragmentView;
    }

    private void bindBallot() {
        // When this reports no network it has already filled the empty view, so only the spinner
        // needs stopping, in case a swipe started it.
        if (AppUtil.notifyIfNoNetwork(getContext(), emptyView, textViewEmpty)){
            if(swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            return;
        }

        // Set explicitly so the spinner also shows on the first load, not only after a swipe.
        swipeRefresh.setRefreshing(true);

        try {
            Response.Listener successListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // The response can arrive after the fragment is detached; getContext() is
                        // then null and no view is touched.
                        if (getContext() == null)
                            return;
                        swipeRefresh.setRefreshing(false);
                        // Wrapped in an ArrayList because Arrays.asList returns a fixed-size list,
                        // and vote later removes ballots from this list.
                        ballots = new ArrayList<>(Arrays.asList(GsonManager.getGson().fromJson(response.toString(), Ballot[].class)));

                        adapter = new ArrayAdapter(getContext(),R.layout.item_ballot,ballots) {
                            @Override
                            public View getView(final int position, View convertView, ViewGroup parent) {
                                // A fresh row is inflated on every call and convertView is
                                // ignored, because option rows are appended to the table; reusing
                                // a recycled row would add options onto rows already there.
                                final ViewHolder viewHolder = new ViewHolder();
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                viewHolder.view = inflater.inflate(R.layout.item_ballot, parent, false);
                                final Ballot ballot = ballots.get(position);
                                TextView textViewQuestion = viewHolder.view.findViewById(R.id.textViewQuestion);
                                TableLayout tableOptions = viewHolder.view.findViewById(R.id.tableOptions);
                                int i = 0;
                                textViewQuestion.setText(ballot.getQuestion());
                                BallotOption[] options = ballot.getOptions();
                                for (final BallotOption option : options) {
                                    TableRow tableRow = new TableRow(getContext());
                                    tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
                                    tableRow.setPadding(5,7,5,7);
                                    final Button buttonVote = new Button(getContext());
                                    // The option id is carried on the button and read back as a
                                    // Long at click time, so each button votes for its own option.
                                    buttonVote.setTag(option.getOptionId());
                                    buttonVote.setText(option.getOption());
                                    buttonVote.setPadding(10, 10, 10, 10);
                                    buttonVote.setBackgroundResource(R.drawable.row_background);
                                    buttonVote.setTextColor(getResources().getColor(android.R.color.black));
                                    buttonVote.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The button is passed along so vote can disable it
                                            // while the request runs.
                                            vote(buttonVote,ballot,ballot.getBallotId(),(Long)buttonVote.getTag());
                                        }
                                    });
                                    buttonVote.setGravity(Gravity.CENTER);
                                    buttonVote.setTypeface(Typeface.DEFAULT_BOLD);
                                    tableRow.addView(buttonVote);
                                    // Alternate row shading
                                    if(i%2 == 0)
                                        tableRow.setBackgroundResource(R.color.altRow);
                                    tableOptions.addView(tableRow, new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT ));
                                    i++;
                                }

                                return viewHolder.view;
                            }
                        };

                        setListAdapter(adapter);
                        manageView();
                        // An empty response still gets an adapter; the no_votes message then
                        // replaces the empty list.
                        if (ballots.size() == 0)
                            AppUtil.showEmptyView(getContext(), emptyView, textViewEmpty, getString(R.string.no_votes), R.color.colorPass, null);

                    } catch (Exception e) {
                        // The spinner was already stopped before parsing, so a parse or binding
                        // failure only leaves a log entry.
                        Log.d("GET_BALLOT", e.toString());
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
                        AppUtil.showErrorView(getContext(),emptyView,textViewEmpty,getString(R.string.message_ballot_load_failed));

                        Log.d("Error",error.getMessage());

                    }catch (Exception e)
                    {

                    }
                }
            };

                // Tagged with BALLOT_QUESTIONS_GET_TAG so onDestroy can cancel it.
                HttpBallot.loadQuestions(getContext(), successListener, errorListener, BALLOT_QUESTIONS_GET_TAG);
        }catch (Exception e){
            Log.d("",e.getMessage());
        }
    }

    private void vote(final View button,final Ballot ballot,long ballotId,long optionId) {
        // Local name shadows the field; for ballotId 42 it is "vote_42", used as the tag of the
        // network dialog and of log entries.
        final String TAG = "vote_"+String.valueOf(ballotId);

        // Checked before the button is disabled, so with no network the button stays usable and a
        // dialog explains why.
        if(!AppUtil.hasNetworkConnection(getContext()))
        {
            AppUtil.OkDialogFragment.newInstance(getString(R.string.title_network_failure),getString(R.string.message_network_failure))
                    .show(getFragmentManager(),"Vote");
            return;
        }

        // One vote at a time: the button comes back only when the vote fails
        button.setEnabled(false);
        try {

            Response.Listener successListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        if (getContext() == null)
                            return;

                        // Removes the very Ballot object that getView rendered for this row, so
                        // that row disappears on the next redraw.
                        ballots.remove(ballot);
                        Toast.makeText(getContext(), "Vote successfully cast",
                                Toast.LENGTH_LONG).show();
                        // Voting on the last remaining ballot closes the screen through a back
                        // press instead of showing an empty list.
                        if(ballots.isEmpty()) {
                            getActivity().onBackPressed();
                        }else {
                            adapter.notifyDataSetChanged();
                            // The list height is recomputed because one row fewer is now shown.
                            AppUtil.setListViewHeightBasedOnChildren(getListView());
                        }

                    } catch (Exception e) {
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        if (getContext() == null)
                            return;

                        // Shows the no-internet dialog, under the per-ballot tag, when the failure
                        // comes from lost connectivity.
                        AppUtil.notifyIfNoInternetConnection(getContext(), getFragmentManager(), TAG);
                        button.setEnabled(true);
                        Toast.makeText(getContext(), R.string.error_vote_cast,
                                Toast.LENGTH_LONG).show();
                    } catch (Exception e) {

                    }
                }
            };

            VoteCastDto voteCastDto = new VoteCastDto(ballotId,optionId);
            // Uses the application context, and the BALLOT_RESPONSE_POST_TAG tag lets onDestroy
            // cancel the post on that queue.
            HttpBallot.vote(getContext().getApplicationContext(),successListener, errorListener,voteCastDto,BALLOT_RESPONSE_POST_TAG);
        }catch (Exception e){
            Log.d(TAG,e.getMessage());
        }

    }

    /**
     * Holds only the row inflated in getView; a new holder is built on every call and never cached
     * on the view.
     */
    private class ViewHolder {
        private View view = null;
    }
}
