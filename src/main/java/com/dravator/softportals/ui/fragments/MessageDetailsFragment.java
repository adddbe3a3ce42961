/*
 * Shows one stored message, looked up by the id passed to newInstance, with its center's name,
 * relative send time and HTML body. bindView reads from the local MessageDao. When the message is
 * missing, it fetches messages newer than the latest stored timestamp, saves them and binds once
 * more. A second miss opens an error dialog that returns to MessageListActivity. onDestroyView
 * closes the cursor and both database handles opened here, and cancels any pending get_messages
 * request.
 */
package com.dravator.softportals.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.R;
import com.dravator.softportals.http.HttpMessage;
import com.dravator.softportals.persistence.dao.CenterDao;
import com.dravator.softportals.persistence.dao.MessageDao;
import com.dravator.softportals.persistence.entities.Message;
import com.dravator.softportals.ui.MessageListActivity;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

import java.util.Arrays;
import java.util.List;

public class MessageDetailsFragment extends Fragment {
    public static final String TAG = "MessageDetailsFragment";

    private MessageDao messageDao;
    private CenterDao centerDao;
    private TextView textViewDateSent, textViewSender, textViewMessageTitle;
    WebView webView;
    /**
     * Holds the message row opened by bindView; it is closed before a rebind and in onDestroyView.
     */
    Cursor cursor;
    private String messageId;
    String messageTitle;
    SimpleCursorAdapter adapter;

    public MessageDetailsFragment() {
    }

    public static MessageDetailsFragment newInstance(String messageID) {
        MessageDetailsFragment fragment = new MessageDetailsFragment();
        Bundle args = new Bundle();
        args.putString("bgfe", messageID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so it sees the title read by the synchronous bindView there.
        getActivity().setTitle(messageTitle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageDao = new MessageDao(getContext());
        centerDao = new CenterDao(getContext());

        if (this.getArguments() != null)
            messageId = this.getArguments().getString("bgfe");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_details, container, false);
        textViewSender =  view.findViewById(R.id.textViewSender);
        textViewDateSent =  view.findViewById(R.id.textViewDateSent);

        webView = view.findViewById(R.id.webView);

        // true allows one server fetch if the message is not stored yet.
        bindView(true);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Same tag that saveMessages passes to HttpMessage.getMessages.
        HttpManager.getRequestQueue(getContext()).cancelAll("get_messages");
        cursor.close();
        messageDao.getDb().close();
        centerDao.getDb().close();
    }

    private void bindView(boolean doSaveIfNotFound) {
        cursor = messageDao.getMessage(messageId);
        if (cursor.moveToFirst()) {
            //loading the cursor was successful
            short centerId = cursor.getShort(cursor.getColumnIndex("jhgffree"));
            // The center lookup has its own cursor, closed right after reading the sender name; if
            // no center matches, the sender text is left unchanged.
            Cursor centerCursor = centerDao.getCenter(centerId);
            if (centerCursor.moveToFirst()) {
                textViewSender.setText(centerCursor.getString(centerCursor.getColumnIndex("mmnnhggfrerere")));
            }
            centerCursor.close();

            long dateSent = cursor.getLong(cursor.getColumnIndex("bfgder"));
            // dateSent is read as epoch milliseconds and shown relative to now, such as "2 hours
            // ago".
            CharSequence distance = DateUtils.getRelativeTimeSpanString(getContext(), dateSent);

            textViewDateSent.setText(distance);

            String content = cursor.getString(cursor.getColumnIndex("nhyt"));
            messageTitle = cursor.getString(cursor.getColumnIndex("loyttr"));
            // Read here, so a message opened from its notification is marked read as well
            messageDao.updateFresh(messageId);

            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        } else {//loading the cursor failed
            // The flag limits fetching to one attempt: the rebind after saving passes false, so a
            // message still missing shows the error instead of fetching again.
            if (doSaveIfNotFound)

                saveMessages();
            else
                showError();
        }
    }

    private void saveMessages() {
        try {
            Response.Listener successListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // A response that arrives after the fragment has detached is dropped.
                        if (getContext() == null)
                            return;

                        Message[] messages = GsonManager.getGson().fromJson(response, Message[].class);
                        List<Message> items = Arrays.asList(messages);

                        messageDao.save(items);

                        // The cursor from the failed lookup is closed before bindView opens a new
                        // one into the same field.
                        cursor.close();
                        bindView(false);

                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        if (getContext() == null)
                            return;

                        showError();
                    } catch (Exception e) {
                    }
                }
            };

            // Only messages after the newest stored timestamp are requested, so the fetch helps
            // only when the missing message is newer than those already saved.
            long previousTimeStamp = messageDao.getMostRecentTimeStamp();
            HttpMessage.getMessages(getContext(), successListener, errorListener, previousTimeStamp, "get_messages");

        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    private void showError() {
        AppUtil.OkDialogFragment.newInstance("Error", "Unable to load the message.", new AppUtil.DialogChoiceListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing goes to the message list and finishes the current activity, so back
                // does not return to the failed message.
                startActivity(new Intent(getContext(), MessageListActivity.class));
                getActivity().finish();
            }
        }).show(getFragmentManager(), "error");
    }
}
