/*
 * Lists stored tracker records, each expanded into a table of key/value rows, fetches newer
 * records from the server and supports multi-select deletion. onCreateView creates the DAO;
 * onViewCreated queries the cursor, builds the adapter, sizes the list to its rows and starts the
 * fetch tagged "tracker". After a fetch or a delete, a fresh cursor is queried, swapped into the
 * adapter and the list height recomputed. onDestroyView closes the cursor and database and cancels
 * pending requests carrying that tag.
 */
package com.dravator.softportals.ui.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.R;
import com.dravator.softportals.http.HttpTracker;
import com.dravator.softportals.persistence.dao.TrackerDao;
import com.dravator.softportals.persistence.entities.Tracker;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TrackerFragment
        extends ListFragment
        implements AbsListView.MultiChoiceModeListener {

    private static final String TRACKER_TAG = "tracker";
    private static final String TAG = TrackerFragment.class.getSimpleName();
    /**
     * getView never calls the superclass binding and reads these columns by name itself, so these
     * arrays are not what fills the rows; _id is read by the delete handler.
     */
    private String[] columns = { "popiuy",
            "eredfe",
            "nmqaoi",
            "_id"};
    private int[] ids = {R.id.textViewTrackedWeek,
                        R.id.tableTracker,
                        R.id.textViewTrackedDate};

    SimpleCursorAdapter adapter;
    Cursor cursor;
    DateFormat dateFormat;
    /**
     * Pixel padding read from dimension resources in onViewCreated and applied to every table
     * cell.
     */
    int horizontal;
    int vertical;
    /**
     * Deletes, saves, the timestamp lookup and the final database close go through this instance,
     * while cursor queries use new TrackerDao instances.
     */
    TrackerDao trackerDao;

    public static TrackerFragment newInstance() {
        return new TrackerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        horizontal = getResources().getDimensionPixelOffset(R.dimen.table_item_horizontal_margin);
        vertical = getResources().getDimensionPixelOffset(R.dimen.table_item_vertical_margin);
        cursor = new TrackerDao(getContext()).getTrackers();
        adapter = new SimpleCursorAdapter(getContext(), R.layout.item_tracker, cursor, columns, ids, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call instead of reusing convertView, so the table
                // starts empty and detail rows added below never pile up from an earlier position.
                View view = getActivity().getLayoutInflater()
                        .inflate(R.layout.item_tracker, parent, false);

                TableLayout tableLayout = view.findViewById(R.id.tableTracker);
                TextView dateTextView = view.findViewById(R.id.textViewTrackedDate);
                TextView weekTextView = view.findViewById(R.id.textViewTrackedWeek);

                cursor.moveToPosition(position);

                String date = cursor.getString(cursor.getColumnIndex("eredfe"));
                // A popiuy value of 12 shows as "Week 12".
                weekTextView.setText("Week " + cursor.getInt(cursor.getColumnIndex("popiuy")));

                // Any failure while parsing or formatting blanks the date field for that row.
                try {
                    String trackedDate = dateFormat.format(dateFormat.parse(date));
                    dateTextView.setText(trackedDate);
                } catch (Exception e) {
                    dateTextView.setText("");
                }

                // One table row is added per map entry, in the map's iteration order.
                Map<String, String> details = Tracker.getDetails(cursor.getString(cursor.getColumnIndex("nmqaoi")));

                int i = 0;
                for (Map.Entry<String, String> detail : details.entrySet()) {
                    TableRow row = new TableRow(getContext());
                    row.setPadding(2, 7, 2, 7);
                    TextView keyTextView = new TextView(getContext());
                    TextView valueTextView = new TextView(getContext());
                    keyTextView.setText(detail.getKey().toString());
                    keyTextView.setPadding(horizontal, vertical, horizontal, vertical);
                    valueTextView.setPadding(horizontal, vertical, horizontal, vertical);
                    // An empty value is shown as an empty string.
                    if (!TextUtils.isEmpty(detail.getValue().toString())) {
                        valueTextView.setText(detail.getValue().toString());
                    } else {
                        valueTextView.setText("");
                    }

                    keyTextView.setGravity(Gravity.LEFT);
                    keyTextView.setTypeface(Typeface.DEFAULT_BOLD);

                    valueTextView.setGravity(Gravity.LEFT);
                    row.addView(keyTextView);
                    row.addView(valueTextView);
                    // alternate rows get a shaded background
                    if (i % 2 == 0) {
                        row.setBackgroundResource(R.drawable.row_alt_background);
                    }
                    tableLayout.addView(row);
                    // i numbers the rows from zero, so with three entries the first and third rows
                    // get the shaded background.
                    i++;
                }
                return view;
            }
        };

        setListAdapter(adapter);
        // Sets the list height from the rows the adapter now supplies; it is repeated after each
        // cursor swap so the height follows the row count.
        AppUtil.setListViewHeightBasedOnChildren(getListView());
        // The fetch starts after the adapter and cursor are set, which the listener's null check
        // requires before it refreshes anything.
        saveTrackers();
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        trackerDao = new TrackerDao(getContext());
        return inflater.inflate(R.layout.listfragment_listview, container, false);
    }

    @Override
    public void onDestroyView() {
        // Closes what onViewCreated and onCreateView opened, and cancels requests tagged
        // TRACKER_TAG so Volley does not deliver a pending response once the view is gone.
        cursor.close();
        trackerDao.getDb().close();
        HttpManager.getRequestQueue(getContext()).cancelAll(TRACKER_TAG);
        super.onDestroyView();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
        actionMode.setTitle(String.format("%d selected", getListView().getCheckedItemCount()));
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater menuInflater = actionMode.getMenuInflater();
        menuInflater.inflate(R.menu.menu_manage_list_items, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        final MenuItem item = menuItem;
        // Checked positions are captured when the item is tapped and read later when the dialog is
        // confirmed.
        final SparseBooleanArray selectedItems = getListView().getCheckedItemPositions();
        AlertDialog commitDialog = new AlertDialog.Builder(getContext())
                .setTitle("Delete Record(s)")
                .setMessage("Do you want to delete the selected records?")
                .setNegativeButton(getString(R.string.cancel_button_message), null)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the delete item acts; any other item still opens the dialog, but
                        // confirming it does nothing.
                        if (item.getItemId() == R.id.menu_item_delete) {
                            int deletedItems = 0;
                            // Walks every list position, moves the cursor to each checked one and
                            // deletes by its _id, counting a row only when delete reports more
                            // than zero rows affected.
                            for (int x = 0; x < getListView().getCount(); x++){
                                if (selectedItems.get(x)) {
                                    cursor.moveToPosition(x);
                                    if ( trackerDao.delete(cursor.getInt(cursor.getColumnIndex("_id"))) > 0)
                                        deletedItems++;
                                }
                            }

                            // With deletedItems of 2 the list is requeried, resized and
                            // msg_items_deleted is formatted with 2; with none removed the cursor
                            // is kept and the failure message is shown.
                            if (deletedItems > 0) {
                                cursor = new TrackerDao(getContext()).getTrackers();
                                adapter.notifyDataSetChanged();
                                adapter.changeCursor(cursor);
                                AppUtil.setListViewHeightBasedOnChildren(getListView());
                                String s = String.format(getString(R.string.msg_items_deleted), deletedItems);
                                Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
                            } else {
                                String s = getString(R.string.msg_items_delete_fail);
                                Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }).create();

        commitDialog.show();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {

    }

    private void saveTrackers() {
        try {
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // The response can arrive after the fragment has left its host; a null
                        // context drops it.
                        if (getContext() == null)
                            return;
                        Tracker[] trackers = GsonManager.getGson().fromJson(response, Tracker[].class);
                        List<Tracker> trackerList = Arrays.asList(trackers);
                        trackerDao.save(trackerList);
                        // An empty result changes nothing; a non-empty one requeries and swaps
                        // only if the adapter and cursor have been set up.
                        if ( !trackerList.isEmpty()) {
                            if (cursor != null && adapter != null) {
                                cursor = new TrackerDao(getContext()).getTrackers();
                                adapter.notifyDataSetChanged();
                                adapter.changeCursor(cursor);
                                AppUtil.setListViewHeightBasedOnChildren(getListView());
                            }
                        }
                    } catch (Exception e) {
                        // Parse, save or refresh failures are logged at debug level and the list
                        // keeps its current rows.
                        Log.d(TAG, e.toString());
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            };
            // The fetch passes the most recent stored timestamp and the tag that onDestroyView
            // cancels by.
            long timeStamp = trackerDao.getMostRecentTimeStamp();
            HttpTracker.getTrackers(getContext(), listener, errorListener,
                    timeStamp, null, TRACKER_TAG);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

}
