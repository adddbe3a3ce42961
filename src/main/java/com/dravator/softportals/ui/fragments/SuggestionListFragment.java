/*
 * Shows stored suggestions in a list, fetches newer ones from the server, and lets the user delete
 * several at once. onCreateView opens the DAO, queries the cursor and starts the fetch, and
 * onActivityCreated later wraps that cursor in the adapter and turns on multi-select, so the
 * cursor must exist before the adapter is built. A successful fetch or delete saves or removes
 * rows, queries a fresh cursor and swaps it into the adapter. onDestroyView closes the cursor and
 * the DAO's database that onCreateView opened.
 */
package com.dravator.softportals.ui.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.SuggestionDao;
import com.dravator.softportals.persistence.entities.Suggestion;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

public class SuggestionListFragment extends ListFragment implements
        AbsListView.MultiChoiceModeListener {

    /**
     * Cursor columns handed to the adapter together with ids, matched by index; getView reads
     * these same names directly, so renaming one means changing both places.
     */
    private static final String[] columns = {
            "nhqas",
            "rtyrte",
            "nmhy"
    };

    /**
     * Target views for columns, pairwise: the first column goes to the suggestion text, the second
     * to the sent time and the third to the title.
     */
    private static int[] ids = {
            R.id.textViewSuggestion,
            R.id.textViewTimeSent,
            R.id.textViewTitle
    };

    private static final String TAG = SuggestionListFragment.class.getSimpleName();

    SimpleCursorAdapter adapter;
    /**
     * Result set shared by getView, the delete handler and the network listener; each refresh
     * replaces it, and the adapter's changeCursor closes the previous one.
     */
    Cursor cursor;
    /**
     * Long date style in the default locale, used both to parse the stored sent time and to print
     * it, so a stored string already in that style round-trips unchanged.
     */
    DateFormat dateFormat;

    private SuggestionDao suggestionDao;

    public static SuggestionListFragment newInstance() {
        return new SuggestionListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The DAO and cursor are created here because onActivityCreated, which runs after this,
        // builds the adapter around this cursor.
        suggestionDao = new SuggestionDao(getContext());
        cursor = suggestionDao.getSuggestions();
        saveSuggestions();

        return inflater.inflate(R.layout.listfragment_listview, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both resources were opened in onCreateView, so each view creation is paired with one
        // close here.
        cursor.close();
        suggestionDao.getDb().close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getView is overridden to bind rows by hand, reusing convertView when the list supplies
        // one and inflating item_suggestion otherwise.
        adapter = new SimpleCursorAdapter(getContext(), R.layout.item_suggestion, cursor, columns, ids, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater()
                            .inflate(R.layout.item_suggestion, parent, false);
                }
                TextView title = convertView.findViewById(R.id.textViewTitle);
                TextView suggestion = convertView.findViewById(R.id.textViewSuggestion);
                TextView timeSent = convertView.findViewById(R.id.textViewTimeSent);
                // Reads from the fragment's cursor field rather than the adapter's own, which
                // matches because every refresh passes that same field to changeCursor.
                cursor.moveToPosition(position);
                title.setText(cursor.getString(cursor.getColumnIndex("nmhy")));
                suggestion.setText(cursor.getString(cursor.getColumnIndex("nhqas")));
                try {
                    // A value that does not parse as a long date throws ParseException and setText
                    // is skipped for that row.
                    timeSent.setText(dateFormat.format(dateFormat.parse(cursor.getString(cursor.getColumnIndex("rtyrte")))));
                } catch (ParseException ex) {
                    // unparseable dates leave the field as it is
                }
                return convertView;
            }
        };

        setListAdapter(adapter);
        // Modal multiple choice starts an action mode on long press and sends its callbacks to
        // this fragment.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position,
                                          long id, boolean checked) {
        // Counts every checked row, e.g. three checked rows give the title "3 selected".
        actionMode.setTitle(String.format("%d selected", getListView().getCheckedItemCount()));
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater menuInflater = actionMode.getMenuInflater();
        // Supplies the delete item whose id onActionItemClicked compares against.
        menuInflater.inflate(R.menu.menu_manage_list_items, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework the menu was left unchanged.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        final MenuItem item = menuItem;
        // Checked positions are captured when the item is tapped and read later when the dialog is
        // confirmed.
        final SparseBooleanArray selectedItems = getListView().getCheckedItemPositions();
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle("Delete Record(s)")
                .setMessage("Do you want to delete the selected records?")
                .setNegativeButton(getString(R.string.cancel_button_message), null)
                .setPositiveButton(getString(R.string.yes_button_message), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the delete item acts; any other item still opens the dialog, but
                        // confirming it does nothing.
                        if (item.getItemId() == R.id.menu_item_delete) {
                            int deletedItems = 0;
                            // Walks every list position, and for each checked one moves the cursor
                            // there and deletes by its _id; a row counts only when delete reports
                            // more than zero rows affected.
                            for (int x = 0; x < getListView().getCount(); x++){
                                if (selectedItems.get(x)) {
                                    cursor.moveToPosition(x);
                                    if ( suggestionDao.delete(cursor.getInt(cursor.getColumnIndex("_id"))) > 0)
                                        deletedItems++;
                                }
                            }

                            // With deletedItems of 2 the msg_items_deleted format receives 2; with
                            // none removed the failure message is shown and the cursor is kept.
                            if (deletedItems > 0) {
                                cursor = suggestionDao.getSuggestions();
                                adapter.changeCursor(cursor);
                                adapter.notifyDataSetChanged();
                                String s = String.format(getString(R.string.msg_items_deleted), deletedItems);
                                Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
                            } else {
                                String s = getString(R.string.msg_items_delete_fail);
                                Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .create();
        dialog.show();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {

    }

    private void saveSuggestions() {
        // Without connectivity no request is made and the list shows only stored rows.
        if ( !AppUtil.hasNetworkConnection(getContext()))
            return;

        try {
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // The response can arrive after the fragment has left its host; a null
                        // context drops it.
                        if (getContext() == null)
                            return;
                        Suggestion[] suggestions = GsonManager.getGson().fromJson(response, Suggestion[].class);
                        List<Suggestion> suggestionList = Arrays.asList(suggestions);
                        suggestionDao.save(suggestionList);
                        // An empty array such as [] leaves the current cursor in place; any rows
                        // received trigger a requery and swap.
                        if (suggestionList.size() > 0) {
                            cursor = suggestionDao.getSuggestions();
                            adapter.changeCursor(cursor);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        // malformed responses are ignored
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            };
            // The request path ends with /subscriber/ and the DAO's most recent stored timestamp.
            String lastRefresh = "/subscriber/" + suggestionDao.getMostRecentTimeStamp();
            OauthRequest request = new OauthRequest(getContext().getApplicationContext(),
                    Request.Method.GET,
                        "https://mas.example/api/suggestionbox" + lastRefresh,
                            listener, errorListener);
            // The request is tagged with TAG and queued through HttpManager under the same tag.
            request.setRetryPolicy(new AppRetryPolicy());
            request.setTag(TAG);
            HttpManager.addRequest(getContext().getApplicationContext(), request, TAG);
        } catch (Exception e) {
        }
    }

}
