/*
 * Lists late-comer records from the local database in a swipe-to-refresh list, fetching newer
 * records from the server when the view is built and on each pull-down. onCreate creates the
 * preference helper and DAO, onCreateView opens the first cursor and starts the fetch, and
 * onViewCreated wraps that cursor in the adapter. The success callback saves the parsed records,
 * swaps in a fresh cursor and resizes the list to its rows. Requests carry the LateComer class
 * name as tag, so onDestroyView can cancel them before closing the cursor and database.
 */
package com.dravator.softportals.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.R;
import com.dravator.softportals.http.HttpLateComer;
import com.dravator.softportals.persistence.dao.LateComerDao;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.persistence.entities.LateComer;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

import java.util.Arrays;
import java.util.List;

public class LateComerFragment extends ListFragment {
    public static final String TAG = LateComerFragment.class.getSimpleName();
    private static final String LateComer_TAG = LateComer.class.getSimpleName();
    /**
     * Only "eredfe" is read by the getView override below, which sets the row title itself.
     */
    private static final String[] columns = new String[]{
            "eredfe",
            "zbgfxcvcx",
            "poasdpiuy"};
    private static int[] ids = new int[]{
            R.id.textViewTitle,
            R.id.textViewDateSent};
    SimpleCursorAdapter adapter;
    Cursor cursor;
    UtilityPreference utilityPreference;
    private LateComerDao lateComerDao;
    private SwipeRefreshLayout swipeRefresh;
    private TextView textViewEmpty;

    public static LateComerFragment newInstance() {
        return new LateComerFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both fields stay null until onCreateView and onViewCreated have run; after that, each
        // resume re-queries so records saved meanwhile appear, then resizes the list to fit its
        // rows.
        if (cursor != null && adapter != null) {
            cursor = lateComerDao.getLateComers();
            adapter.changeCursor(cursor);
            adapter.notifyDataSetChanged();
            AppUtil.setListViewHeightBasedOnChildren(getListView());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.swipe_fragment, container, false);
        // All setup runs inside this try, so an exception skips the remaining steps silently and
        // the view is still returned.
        try {

            cursor = lateComerDao.getLateComers();

            swipeRefresh = view.findViewById(R.id.swipeRefresh);
            AppUtil.initSwipeRefresh(swipeRefresh);

            // The adapter used by the response handler is created in onViewCreated, after this
            // method returns.
            saveLateComers();
            textViewEmpty = view.findViewById(R.id.textViewEmpty);
            textViewEmpty.setText(R.string.no_data);

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is turned on explicitly here, and both the success and error
                    // listeners turn it off.
                    swipeRefresh.setRefreshing(true);
                    saveLateComers();
                }
            });

        } catch (Exception e) {

        }
        return view;
    }

    @Override
    public void onDestroyView() {
        HttpManager.getRequestQueue(getContext()).cancelAll(LateComer_TAG);
        cursor.close();
        lateComerDao.getDb().close();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new SimpleCursorAdapter(getContext(), R.layout.item_late_comer, cursor, columns, ids, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A recycled row is reused, and only its title is overwritten below.
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.item_late_comer, parent, false);
                }

                TextView textViewTitle = convertView.findViewById(R.id.textViewTitle);

                // moveToPosition returns false for a position outside the cursor, in which case a
                // recycled row keeps its previous title.
                if (cursor.moveToPosition(position)) {
                    textViewTitle.setText(cursor.getString(cursor.getColumnIndex("eredfe")));
                }
                return convertView;
            }
        };
        setListAdapter(adapter);
        manageView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utilityPreference = new UtilityPreference(getContext());
        lateComerDao = new LateComerDao(getContext());
    }

    private void saveLateComers() {
        try {
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        if (getContext() == null) {
                            return;
                        }

                        // The spinner is stopped before parsing, so a malformed response that
                        // throws below still leaves it hidden.
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }

                        List<LateComer> lateComers = Arrays.asList(GsonManager.getGson().fromJson(response, LateComer[].class));
                        lateComerDao.save(lateComers);

                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }

                        // The count is the number of records in this response; 4 gives a "4 new
                        // lateComer(s)" toast, while 0 shows nothing and skips the re-query.
                        int count = lateComers.size();

                        if (count > 0) {
                            if (getContext() != null)
                                Toast.makeText(getContext(), count + " new lateComer(s)", Toast.LENGTH_SHORT).show();
                            cursor = lateComerDao.getLateComers();
                            adapter.changeCursor(cursor);
                            adapter.notifyDataSetChanged();
                            // The list height is recomputed from its children after every cursor
                            // swap so all new rows are laid out.
                            AppUtil.setListViewHeightBasedOnChildren(getListView());
                        }
                    } catch (Exception e) {
                        Log.d(TAG, String.valueOf(e.getMessage()));
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        if (getContext() == null) {
                            return;
                        }
                        // On error the spinner is stopped and a connectivity check is run; both of
                        // its callbacks are empty, so no message is shown.
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        AppUtil.checkInternetConnection(getContext(), new AppUtil.InternetCheckCompleteListener() {
                            @Override
                            public void onInternetAvailable() {

                            }

                            @Override
                            public void onInternetUnavailable() {

                            }
                        });
                    } catch (Exception e) {

                    }
                }
            };
            // The DAO's most recent stored timestamp is sent with the request.
            long timeStamp = lateComerDao.getMostRecentTimeStamp();
            HttpLateComer.getLateComers(getContext(), responseListener, errorListener, timeStamp, LateComer_TAG);
        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
        }
    }

    private void manageView() {

    }

}
