/*
 * Shows the assignments fetched over HTTP for one student as a list of rows inside a
 * pull-to-refresh layout. onCreateView inflates the layout, wires the refresh gesture to
 * getAssignments and starts the first load. getAssignments builds a GET request carrying TAG and
 * queues it. The success listener stops the spinner and installs an adapter over the parsed array,
 * and the error listener shows a message instead. The assignments field is shared between the
 * success listener and the adapter's getView, and onDestroy cancels requests still carrying TAG.
 */
package com.dravator.softportals.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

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
import com.dravator.softportals.persistence.entities.Assignment;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

public class NewAssignmentsFragment extends ListFragment {
    private static final String TAG = "NewAssignmentsFragment";

    /**
     * The student id is stored under the key "hjqawert"; getAssignments reads it back with the
     * same key, so the two must change together.
     */
    public static NewAssignmentsFragment newInstance(long studentId) {

        Bundle args = new Bundle();
        args.putLong("hjqawert", studentId);

        NewAssignmentsFragment fragment = new NewAssignmentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaced on each successful load; the adapter's getView indexes into this array directly by
     * position rather than through getItem.
     */
    private Assignment[] assignments;

    TextView textViewEmpty;
    View emptyView;
    SwipeRefreshLayout swipeRefresh;

    Gson gson;

    public NewAssignmentsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by the success listener to parse the response body into an Assignment array.
        gson = GsonManager.getGson();
    }

    @Override
    public void onDestroy() {
        // Cancels pending requests tagged with TAG, which getAssignments sets on every request it
        // sends.
        HttpManager.getRequestQueue(getContext()).cancelAll(TAG);
        if (swipeRefresh != null && swipeRefresh.isRefreshing()){
            swipeRefresh.setRefreshing(false);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.swipe_fragment, container, false);

        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        AppUtil.initSwipeRefresh(swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                getAssignments();
            }
        });

        emptyView = view.findViewById(android.R.id.empty);
        textViewEmpty = view.findViewById(R.id.textViewEmpty);
        // Cleared so that no placeholder text shows before the first load finishes.
        textViewEmpty.setText("");

        getAssignments();

        return view;
    }

    public void getAssignments(){
        // When notifyIfNoNetwork returns true, the offline case has been handled on the empty
        // view, so the spinner is stopped and no request is sent.
        if (AppUtil.notifyIfNoNetwork(getContext(), emptyView, textViewEmpty)) {
            if (getContext() == null) return;

            swipeRefresh.setRefreshing(false);
            return;
        }

        Bundle args = getArguments();

        // Pull-to-refresh has already turned the spinner on, so this only turns it on for the
        // initial load from onCreateView.
        if (!swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(true);
        }

        // getLong returns 0 when the key is absent, and 0 means no query parameter: id 42 gives
        // "?StudentID=42", while 0 gives the bare endpoint.
        long studentId = args.getLong("hjqawert");

        String params = "";
        if (studentId != 0L) params = "?StudentID=" + studentId;

        String url = "https://mas.school-app.example/api/schoolwork/subscriber/assignment" + params;

        OauthRequest r = new OauthRequest(getContext(), Request.Method.GET, url, onPostsLoaded, onPostsError);
        r.setRetryPolicy(new AppRetryPolicy());
        r.setTag(TAG);
        HttpManager.addRequest(getContext(), r);
    }

    final Response.Listener<String> onPostsLoaded = new Response.Listener<String>(){
        @Override
        public void onResponse(String response) {
            try {
                // The response may arrive after the fragment has detached; getContext is then null
                // and no views are touched.
                if (getContext() == null) return;

                swipeRefresh.setRefreshing(false);

                // Malformed JSON throws here and lands in the catch below, which shows the
                // unavailable message.
                assignments = gson.fromJson(response, Assignment[].class);

                ArrayAdapter<Assignment> arrayAdapter = new ArrayAdapter<Assignment>(
                        getContext(),
                        R.layout.item_assignment,
                        assignments) {

                    @Override
                    public View getView(int position, View view, ViewGroup parent) {
                        // Reuses a recycled row when the list supplies one and inflates a new one
                        // only otherwise.
                        if (view == null) {
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            view = inflater.inflate(R.layout.item_assignment, parent, false);
                        }

                        Assignment assignment = assignments[position];

                        TextView textViewSubject = view.findViewById(R.id.textViewSubject);
                        TextView textViewTopic = view.findViewById(R.id.textViewTopic);
                        TextView textViewFullName = view.findViewById(R.id.textViewFullName);
                        WebView webViewQuestions = view.findViewById(R.id.webViewQuestions);
                        TextView textViewQuestions = view.findViewById(R.id.textViewQuestions);

                        textViewSubject.setText(assignment.getSubjectName());
                        textViewTopic.setText(assignment.getTitle());
                        textViewFullName.setText(assignment.getStudentName());


                        // Questions are HTML, so they render in a WebView with no base URL. Both
                        // branches set visibility explicitly because recycled rows keep the state
                        // of their previous assignment.
                        if (!TextUtils.isEmpty(assignment.getQuestions()))
                        {
                            webViewQuestions.loadDataWithBaseURL(null, assignment.getQuestions(), "text/html", "UTF-8", null);

                            textViewQuestions.setVisibility(View.VISIBLE);
                            webViewQuestions.setVisibility(View.VISIBLE);
                        }
                        else{
                            textViewQuestions.setVisibility(View.GONE);
                            webViewQuestions.setVisibility(View.GONE);
                        }

                        return view;
                    }
                };

                setListAdapter(arrayAdapter);

                // Called after the adapter is set so the helper works on the new rows.
                AppUtil.setListViewHeightBasedOnChildren(getListView());

                // An empty array still installs an empty adapter, and the empty view then shows
                // the no-assignments message.
                if (assignments.length == 0) {
                    AppUtil.showEmptyView(getContext(), emptyView, textViewEmpty, getString(R.string.no_assignments), R.color.colorPass, null);
                }
            } catch (Exception e){
                AppUtil.showErrorView(getContext(), emptyView, textViewEmpty, getString(R.string.assignments_unavailable));
            }
        }
    };

    final Response.ErrorListener onPostsError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                if (getContext() == null) return;

                swipeRefresh.setRefreshing(false);

                // Every request failure, whatever its status, shows this same message.
                String errorMessage = getContext().getString(R.string.assignments_unavailable);

                AppUtil.showErrorView(getContext(), emptyView, textViewEmpty, errorMessage);
            }
            catch (Exception e){
                //do nothing
            }
        }
    };
}
