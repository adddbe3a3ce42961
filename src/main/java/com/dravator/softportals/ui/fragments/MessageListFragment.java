/*
 * Shows locally stored messages in a multi-select list and pulls newer ones from the server into
 * the local store. Rows come from messageDao.getTitles() into the shared cursor that backs a
 * SimpleCursorAdapter. Every path that changes the data (resume, server response, delete all,
 * delete read, delete selected) re-queries, swaps the new cursor into the adapter, notifies it and
 * calls manageView. onCreate must run before onCreateView, because the DAO is built there and
 * onCreateView queries it straight away. Server requests carry MESSAGE_TAG so onDestroyView can
 * cancel them before it closes the cursor and the database.
 */
package com.dravator.softportals.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amulyakhare.textdrawable.TextDrawable;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.R;
import com.dravator.softportals.http.HttpMessage;
import com.dravator.softportals.persistence.dao.MessageDao;
import com.dravator.softportals.persistence.entities.Message;
import com.dravator.softportals.ui.MessageActivity;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;
import com.dravator.softportals.util.TextDrawableFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MessageListFragment extends ListFragment implements AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener {
    private static final String MESSAGE_TAG = "Message";
    /**
     * Passed to the adapter as its from/to mapping, but getView is overridden and binds rows by
     * hand, reading these same column names directly.
     */
    private static final String[] columns = new String[]{"loyttr", "bfgder", "nbfeer"};
    public static final String TAG = MessageListFragment.class.getSimpleName();
    private static int[] ids = {R.id.textViewTitle, R.id.textViewDateSent};
    private MessageDao messageDao;
    /**
     * Shared by getView, onItemClick and the selected-delete loop, which all move it by list
     * position, so it must be the cursor the adapter holds; each reload assigns this field before
     * calling changeCursor, which closes the previous one.
     */
    Cursor cursor;
    private Parcelable listState;
    private SwipeRefreshLayout swipeRefresh;
    private TextView textViewEmpty;
    SimpleCursorAdapter adapter;

    public MessageListFragment() {
    }

    public static MessageListFragment newInstance() {
        return new MessageListFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both fields are non-null only after onCreateView has run; the re-query picks up changes
        // made while another screen was showing, such as the fresh flag updated in onItemClick.
        if (cursor != null && adapter != null) {
            cursor = messageDao.getTitles();
            adapter.changeCursor(cursor);
            adapter.notifyDataSetChanged();
            manageView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.swipe_fragment, parent, false);
        // Queried before the adapter is built so the list has rows on first display.
        cursor = messageDao.getTitles();
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        AppUtil.initSwipeRefresh(swipeRefresh);
        // Starts a server fetch at once; its listener uses adapter, which is assigned further down
        // in this method.
        saveMessages();
        textViewEmpty = view.findViewById(R.id.textViewEmpty);
        textViewEmpty.setText(R.string.message_no_messages);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Keeps the spinner showing for the whole fetch; both listeners in saveMessages
                // turn it off.
                swipeRefresh.setRefreshing(true);
                saveMessages();
            }
        });
        // getView reads the fragment's cursor field rather than the adapter's own cursor, so the
        // two must stay the same object through every reload.
        adapter = new SimpleCursorAdapter(getContext(), R.layout.item_message, cursor, columns, ids, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row view when the list supplies one and inflates a new one
                // only when it does not.
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.item_message, parent, false);
                }
                TextView textViewTitle = convertView.findViewById(R.id.textViewTitle);
                TextView textViewDateSent = convertView.findViewById(R.id.textViewDateSent);
                // If the position cannot be reached, the view is returned unchanged and may still
                // show a recycled row's content.
                if (cursor.moveToPosition(position)) {
                    long dateSend = cursor.getLong(cursor.getColumnIndex("bfgder"));
                    // The long value is treated by DateUtils as epoch milliseconds and shown
                    // relative to now, such as "5 minutes ago".
                    textViewDateSent.setText(DateUtils.getRelativeTimeSpanString(getContext(), dateSend));
                    String title = cursor.getString(cursor.getColumnIndex("loyttr"));
                    textViewTitle.setText(title);
                    Map<Character, TextDrawable> drawableMap = TextDrawableFactory.getInstance().getTextDrawables();
                    ImageView imageView = convertView.findViewById(R.id.image_view);
                    // The map key is the first character of the upper-cased title, so a title
                    // "exam" uses the drawable for 'E'; a character with no entry gives null,
                    // which clears the image.
                    TextDrawable myDrawable = drawableMap.get(title.toUpperCase().charAt(0));
                    imageView.setImageDrawable(myDrawable);
                    short fresh = cursor.getShort(cursor.getColumnIndex("nbfeer"));
                    // Only the value 1 gets the bold blue style; any other value gets the plain
                    // style.
                    if (fresh == 1) {
                        textViewDateSent.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                        textViewDateSent.setTypeface(Typeface.DEFAULT_BOLD);
                        textViewTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        // Every attribute is reset in this branch as well, because a recycled row
                        // could otherwise keep the bold styling of the row it last showed.
                        textViewTitle.setTypeface(Typeface.DEFAULT);
                        // Uses the title's default color so the date matches ordinary text.
                        textViewDateSent.setTextColor(textViewTitle.getTextColors().getDefaultColor());
                        textViewDateSent.setTypeface(Typeface.DEFAULT);
                    }
                }
                return convertView;
            }
        };
        setListAdapter(adapter);
        manageView();
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancels pending fetches so no response listener runs against a destroyed view.
        HttpManager.getRequestQueue(getContext()).cancelAll(MESSAGE_TAG);
        // The cursor is closed before the database it reads from.
        cursor.close();
        messageDao.getDb().close();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemClickListener(this);
        // Multiple modal mode starts an action mode on long press, and the MultiChoiceModeListener
        // callbacks below drive it.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_message_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                getActivity().onBackPressed();
                return true;
            }
            case R.id.action_delete_all: {
                // With an empty list, the confirmation dialog is not shown.
                if (adapter.getCount() == 0) return true;
                AppUtil.OkCancelDialogFragment.newInstance(getContext(), "Confirm delete", "All messages will be deleted", new AppUtil.DialogChoiceListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only on the positive choice of the dialog; the re-query then leaves
                        // the list empty.
                        messageDao.deleteAll();
                        cursor = messageDao.getTitles();
                        adapter.changeCursor(cursor);
                        adapter.notifyDataSetChanged();
                        manageView();
                    }
                }, null).show(getFragmentManager(), "delete_all");
                return true;
            }
            case R.id.action_delete_read: {
                // Same empty-list shortcut as delete all; the DAO decides which rows count as
                // read.
                if (adapter.getCount() == 0) return true;
                AppUtil.OkCancelDialogFragment.newInstance(getContext(), "Confirm delete", "All read messages will be deleted", new AppUtil.DialogChoiceListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        messageDao.deleteRead();
                        cursor = messageDao.getTitles();
                        adapter.changeCursor(cursor);
                        adapter.notifyDataSetChanged();
                        manageView();
                    }
                }, null).show(getActivity().getSupportFragmentManager(), "delete_read");
                return true;
            }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position is the cursor row, so the cursor is moved first and the "bgfe"
        // value read from it is passed to MessageActivity under the same key.
        cursor.moveToPosition(position);
        final String messageID = cursor.getString(cursor.getColumnIndex("bgfe"));
        // The fresh-flag update runs on a new thread with its own MessageDao, so the UI thread
        // does not wait for the database; the activity starts without waiting for the update to
        // finish.
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                MessageDao messageDao = new MessageDao(getContext());
                messageDao.updateFresh(messageID);
                messageDao.getDb().close();
                listState = getListView().onSaveInstanceState();
            }
        };
        new Thread(worker).start();
        startActivity(new Intent(getContext(), MessageActivity.class).putExtra("bgfe", messageID));
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
        // Shows the running count of checked rows, such as "3 selected".
        actionMode.setTitle(String.format("%d selected", getListView().getCheckedItemCount()));
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater menuInflater = actionMode.getMenuInflater();
        // Inflates the menu for the action mode, which holds the delete item handled in
        // onActionItemClicked.
        menuInflater.inflate(R.menu.menu_manage_list_items, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {
        // Captured before the dialog opens; its positions refer to the cursor as it was when the
        // items were selected.
        final SparseBooleanArray selectedItems = getListView().getCheckedItemPositions();
        new AlertDialog.Builder(getContext())
                .setTitle("Delete message(s)")
                .setMessage("Do you want to delete the selected messages?")
                .setNegativeButton(getString(R.string.cancel_button_message), null)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the delete item acts; for any other item, pressing Continue does
                        // nothing and the action mode stays open.
                        if (menuItem.getItemId() == R.id.menu_item_delete) {
                            int itemsDeleted = 0;
                            // Walks every list position and deletes those marked checked, by the
                            // row's "_id". The cursor is not re-queried inside the loop, so
                            // positions stay aligned with the selection.
                            for (int j = 0; j < getListView().getCount(); j++) {
                                if (selectedItems.get(j)) {
                                    cursor.moveToPosition(j);
                                    long rowsAffected = messageDao.delete(cursor.getInt(cursor.getColumnIndex("_id")));
                                    if (rowsAffected > 0) {
                                        itemsDeleted++;
                                    }
                                }
                            }
                            // Reloads only when at least one row was removed; otherwise a failure
                            // toast is shown and the list is left as it is.
                            if (itemsDeleted > 0) {
                                // reload the list with the remaining messages
                                cursor = messageDao.getTitles();
                                adapter.changeCursor(cursor);
                                adapter.notifyDataSetChanged();
                                manageView();
                                // The count fills the format string, for example 2 rows deleted
                                // gives the message with 2.
                                String message = String.format(getString(R.string.msg_items_deleted), itemsDeleted);
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), getString(R.string.msg_items_delete_fail), Toast.LENGTH_SHORT).show();
                            }
                            // Ends the action mode, which clears the selection.
                            actionMode.finish();
                        }
                    }
                })
                .create()
                .show();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
    }

    private void manageView() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here because onCreateView and the other callbacks use it.
        messageDao = new MessageDao(getContext());
    }

    /**
     * Passes the newest stored timestamp and MESSAGE_TAG to HttpMessage.getMessages and stores
     * whatever array the server returns.
     */
    private void saveMessages() {
        try {
            final Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // The response is ignored once the fragment has no context.
                        if (getContext() == null) return;
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        // The JSON body is parsed as an array of Message and saved as a list
                        // through the DAO.
                        Message[] messages = GsonManager.getGson().fromJson(response, Message[].class);
                        List<Message> messageList = Arrays.asList(messages);
                        messageDao.save(messageList);
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        int count = messageList.size();
                        // The list is reloaded only when the server returned messages; 3 messages
                        // give the toast "3 new message(s)".
                        if (count > 0) {
                            if (getContext() != null)
                                Toast.makeText(getContext(), count + " new message(s)", Toast.LENGTH_SHORT).show();
                            cursor = messageDao.getTitles();
                            adapter.changeCursor(cursor);
                            adapter.notifyDataSetChanged();
                            manageView();
                        }
                    } catch (Exception exc) {
                        // A parse or save failure is logged and the list stays as it was.
                        Log.d(TAG, exc.toString());
                    }
                }
            };
            final Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        // On a failed request, the spinner stops and a connectivity check runs,
                        // but both of its callbacks are empty.
                        if (getContext() == null) return;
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
                    } catch (Exception exc) {

                    }
                }
            };
            // Read from the local store just before the request, so it reflects any messages saved
            // by earlier fetches.
            long mostRecentTimeStamp = messageDao.getMostRecentTimeStamp();
            HttpMessage.getMessages(getContext(), responseListener, errorListener, mostRecentTimeStamp, MESSAGE_TAG);
        } catch (Exception exc) {
            Log.d(TAG, exc.getMessage());
        }
    }
}
