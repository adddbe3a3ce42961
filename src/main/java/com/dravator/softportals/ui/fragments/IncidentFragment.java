/*
 * Shows incident records from the local database in a list, pulls newer records from the server
 * when the fragment starts, and lets the user delete checked rows from a contextual action bar.
 * onCreate builds the date format, server helper and DAO. onCreateView reads the optional student
 * id, opens the first cursor and builds an adapter that inflates each row itself.
 * onActivityCreated then starts the server sync and attaches that adapter. The cursor field is
 * shared by the adapter, the sync callback and the delete handler; the latter two replace it with
 * a fresh query and pass it to changeCursor.
 */
package com.dravator.softportals.ui.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.R;
import com.dravator.softportals.ServerBridge;
import com.dravator.softportals.http.HttpIncident;
import com.dravator.softportals.persistence.dao.IncidentDao;
import com.dravator.softportals.persistence.entities.Incident;
import com.dravator.softportals.util.GsonManager;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

public class IncidentFragment extends ListFragment implements AbsListView.MultiChoiceModeListener {
    public static final String CURRENT_ONLY = "current_only";
    /**
     * Attached to the incident request so that onDestroyView can cancel any request still pending
     * in the shared queue.
     */
    private static final String TAG_INCIDENTS = "get_incidents";
    SimpleCursorAdapter adapter;
    Cursor cursor;
    IncidentDao incidentDao;
    Long studentId;
    DateFormat dateFormat;
    NumberFormat numberFormat;
    ServerBridge serverBridge;
    TextView textViewheader1;
    /**
     * Left empty because the overridden getView fills every row view itself, so the adapter's own
     * column-to-view binding has no targets.
     */
    int[] ids = new int[]{};
    String[] columns = new String[]{
            "_id",
            "mjhggfff",
            "juytrr",
            "ghrtr",
            "mngfftrr"
    };

    /**
     * The id is stored under "hjqawert" and onCreateView reads it back under the same key; a null
     * id is allowed and is treated as "no student given".
     */
    public static IncidentFragment newInstance(Long studentId) {
        IncidentFragment fragment = new IncidentFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("hjqawert", studentId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverBridge = new ServerBridge(getContext().getApplicationContext());
        // The same LONG-style format both parses and re-formats the stored date in getView, so a
        // stored date string must already be in this locale's long form or the row shows dashes.
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        numberFormat = NumberFormat.getNumberInstance();
        incidentDao = new IncidentDao(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        cursor.close();
        incidentDao.getDb().close();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        textViewheader1 = view.findViewById(R.id.textViewHeader1);
        studentId = (Long) getArguments().getSerializable("hjqawert");

        // The DAO receives only a boolean, true when a student id was supplied and false when it
        // was null, never the id itself.
        cursor = incidentDao.getIncidents(studentId != null);
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_incident, cursor, columns, ids, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call and convertView is ignored, so each row
                // starts from the layout's default text; that is why an empty description,
                // punishment or remarks value simply leaves the default in place.
                View incidentView = inflater.inflate(R.layout.item_incident, parent, false);
                TextView textViewIncidentType = incidentView.findViewById(R.id.textViewIncidentType);
                TextView textViewPunishment = incidentView.findViewById(R.id.textViewPunishment);
                TextView textViewDescription = incidentView.findViewById(R.id.textViewDescription);
                TextView textViewRemarks = incidentView.findViewById(R.id.textViewRemarks);
                TextView textViewIncidentDate = incidentView.findViewById(R.id.textViewIncidentDate);
                TextView textViewTermTitle = incidentView.findViewById(R.id.textViewTermTitle);
                TextView textViewStudentName = incidentView.findViewById(R.id.textViewStudentName);

                // The shared cursor is positioned before every read, and all columns are looked up
                // by name.
                cursor.moveToPosition(position);
                String middleName = cursor.getString(cursor.getColumnIndex("mkjure"));
                // The name is "zxtygl", a space, then "bnvase", with the middle name appended only
                // when non-empty; values "Ann", "Lee" and "" give "Ann Lee".
                textViewStudentName.setText(
                        cursor.getString(cursor.getColumnIndex("zxtygl")) +
                                " " + cursor.getString(cursor.getColumnIndex("bnvase")) +
                                ((!TextUtils.isEmpty(middleName)) ? " " + middleName : ""));
                textViewIncidentType.setText(cursor.getString(cursor.getColumnIndex("juytrr")));
                textViewTermTitle.setText(cursor.getString(cursor.getColumnIndex("t_t")));

                String punishment = cursor.getString(cursor.getColumnIndex("pio_ui"));
                String description = cursor.getString(cursor.getColumnIndex("ghrtr"));
                String remarks = cursor.getString(cursor.getColumnIndex("juy_oi"));

                if (!TextUtils.isEmpty(description)) textViewDescription.setText(description);
                if (!TextUtils.isEmpty(punishment)) textViewPunishment.setText(punishment);
                if (!TextUtils.isEmpty(remarks)) textViewRemarks.setText(remarks);

                String dateString = cursor.getString(cursor.getColumnIndex("mjhggfff"));
                try {
                    textViewIncidentDate.setText(dateFormat.format(dateFormat.parse(dateString)));
                } catch (ParseException e) {
                    textViewIncidentDate.setText("-----------");
                }
                return incidentView;
            }
        };
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter already exists from onCreateView, so the sync callback can swap its cursor
        // even if the response arrives before or after setListAdapter.
        saveIncidents();
        setListAdapter(adapter);

        // With modal multiple choice, a long press starts an action mode and the
        // MultiChoiceModeListener methods below receive its events.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HttpManager.getRequestQueue(getActivity()).cancelAll(TAG_INCIDENTS);
        cursor.close();
        incidentDao.getDb().close();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The title tracks the list's checked count, e.g. three checked rows show "3 selected".
        mode.setTitle(String.format("%d selected", getListView().getCheckedItemCount()));

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_manage_list_items, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, final MenuItem menuItem) {
        // The checked positions are captured now and read later, when Continue is pressed in the
        // dialog.
        final SparseBooleanArray selectedItems = getListView().getCheckedItemPositions();
        new AlertDialog.Builder(getActivity())
                .setTitle("Delete Record(s)")
                .setMessage("Do you want to delete the selected records?")
                .setNegativeButton(getString(R.string.cancel_button_message), null)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the delete item acts; any other action item opens the same dialog,
                        // but Continue then does nothing.
                        if (menuItem.getItemId() == R.id.menu_item_delete) {
                            int deletedCount = 0;  // determine number of records deleted
                            // Each list position is tested; for a checked one the cursor moves
                            // there and the row's _id goes to the DAO, and only deletes that
                            // report more than zero rows are counted, so three checked rows with
                            // one failure give 2.
                            for (int i = 0; i < getListView().getCount(); i++) {
                                if (selectedItems.get(i)) {
                                    cursor.moveToPosition(i);
                                    int count = incidentDao.delete(cursor.getInt(cursor.getColumnIndex("_id")));
                                    if (count > 0) {
                                        deletedCount += 1;
                                    }
                                }
                            }

                            if (deletedCount > 0) {
                                String msg = String.format(getString(R.string.msg_items_deleted), deletedCount);
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                // The list is re-queried only when something was actually deleted;
                                // otherwise the old cursor stays and a failure toast is shown.
                                cursor = incidentDao.getIncidents((studentId != null));
                                adapter.changeCursor(cursor);
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.msg_items_delete_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .create().show();

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }


    /**
     * Sends the DAO's most recent stored timestamp with a request tagged TAG_INCIDENTS. On success
     * the JSON array is parsed into Incident objects and saved, and only a non-empty list triggers
     * a re-query and cursor swap. Both callbacks return early once the fragment has no context,
     * and every exception is swallowed, so a parse failure leaves the list unchanged.
     */
    public void saveIncidents() {
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (getContext() != null) {
                        List<Incident> incidents = Arrays.asList(GsonManager.getGson().fromJson(response, Incident[].class));
                        // Saving runs even for an empty list; the re-query below is skipped when
                        // nothing came back.
                        incidentDao.save(incidents);
                        if (incidents.size() > 0) {
                            cursor = incidentDao.getIncidents(studentId != null);
                            adapter.changeCursor(cursor);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception ignored) {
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
                } catch (Exception ignored) {

                }
            }
        };
        long timeStamp = incidentDao.getMostRecentTimeStamp();
        HttpIncident.getIncidents(getActivity(), successListener, errorListener, timeStamp, TAG_INCIDENTS);
    }
}
