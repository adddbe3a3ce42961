/*
 * Shows the subscriber's list-of-books entries from the server as a pull-to-refresh list, and
 * downloads each entry's document through the system DownloadManager. loadFromServer sends an
 * authenticated GET, parses the JSON into the listOfBooks array and installs an adapter. Each
 * adapter row renders HTML in a WebView and carries a download button. download enqueues a request
 * and records its id in downloadId. The receiver, registered in onCreate and unregistered in
 * onDestroy, waits for that id to complete, opens the saved file and rebinds the rows.
 */
package com.dravator.softportals.ui.fragments;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.persistence.entities.ListOfBooks;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;
import com.dravator.softportals.util.PermissionUtil;

public class ListOfBooksFragment extends ListFragment {

    public static final String TAG = "ListOfBooksFragment";
    TextView textViewEmpty;
    View emptyView;
    /**
     * Stays null until the first successful response, and each later response replaces it; getView
     * reads rows from this field by position.
     */
    ListOfBooks[] listOfBooks = null;
    /**
     * Created in the success callback. The download receiver calls notifyDataSetChanged on it,
     * which only follows a download started from one of this adapter's rows, so it is set by then.
     */
    private ArrayAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private SecurityPreference securityPreference;

    public static ListOfBooksFragment newInstance() {
        return new ListOfBooksFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts the fragment's whole lifetime, up to the unregisterReceiver in
        // onDestroy. Removing one call without the other leaves a receiver registered, or makes
        // unregister throw IllegalArgumentException.
        getContext().registerReceiver(downloadsReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onDestroy() {
        // Stops the spinner in case a request is still in flight when the fragment is destroyed.
        if (swipeRefresh != null && swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
        getContext().unregisterReceiver(downloadsReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.swipe_fragment, container, false);
        emptyView = view.findViewById(android.R.id.empty);
        textViewEmpty = view.findViewById(R.id.textViewEmpty);
        // Cleared so no stale text shows before the first load decides what the empty view says.
        textViewEmpty.setText("");
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        AppUtil.initSwipeRefresh(swipeRefresh);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        securityPreference = new SecurityPreference(getContext());

        // Only a fresh fragment fetches automatically; one recreated with saved state waits for a
        // pull-to-refresh.
        if (savedInstanceState == null)
            loadFromServer();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFromServer();
            }
        });
    }

    public void loadFromServer() {
        // When the network check returns true, no request is sent, and a spinner started by the
        // swipe gesture is stopped so it does not keep spinning.
        if (AppUtil.notifyIfNoNetwork(getContext(), emptyView, textViewEmpty)) {
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            return;
        }

        // A swipe has already turned the spinner on; the initial load from onViewCreated has not,
        // so it is turned on here.
        if (!swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(true);

        Response.Listener successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                try {
                    // The response may arrive after the fragment has detached; with no context
                    // there is nothing to bind to, so the result is dropped.
                    if (getContext() == null)
                        return;

                    swipeRefresh.setRefreshing(false);

                    listOfBooks = GsonManager.getGson().fromJson(response, ListOfBooks[].class);

                    // An empty array still goes on to build an adapter with no rows, so the old
                    // list is replaced and the empty view shows the message.
                    if (listOfBooks.length == 0) //nothing was returned
                        AppUtil.showEmptyView(getContext(), emptyView, textViewEmpty, "List of books not available", null, null);

                    adapter = new ArrayAdapter(getContext(), R.layout.item_list_of_books, listOfBooks) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Reuses the recycled row when the list offers one, otherwise inflates
                            // item_list_of_books.
                            final View view = convertView != null ? convertView
                                    : getActivity().getLayoutInflater().inflate(R.layout.item_list_of_books, parent, false);
                            TextView textViewClassName = view.findViewById(R.id.textViewClassName);
                            final Button btnDownload = view.findViewById(R.id.btnDownload);
                            WebView webView = view.findViewById(R.id.webView);

                            final ListOfBooks book = listOfBooks[position];
                            // For student name A and class name B this reads "A (B)".
                            String className = book.getStudentName() + " (" + book.getClassName() + ")";
                            textViewClassName.setText(className);
                            webView.loadDataWithBaseURL(null, book.getBodyContent(), "text/html", "UTF-8", null);
                            // Re-enabled on every bind, so a button disabled by download becomes
                            // clickable again when the receiver calls notifyDataSetChanged.
                            btnDownload.setEnabled(true);
                            btnDownload.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The book captured here belongs to this binding, so a
                                    // recycled view's button downloads its current row.
                                    download(btnDownload, book);
                                }
                            });

                            return view;
                        }
                    };
                    setListAdapter(adapter);
                    manageView();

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

                    swipeRefresh.setRefreshing(false);

                    AppUtil.showErrorView(getContext(), emptyView, textViewEmpty, "Unable to load list of books");
                } catch (Exception e) {
                }
            }
        };

        OauthRequest request = new OauthRequest(getContext(), Request.Method.GET, "https://portal.example/api/listofbooks/subscriber",
                successListener,
                errorListener);

        // The tag lets this fragment's queued requests be cancelled together through the request
        // queue.
        request.setTag(TAG);
        HttpManager.addRequest(getContext(), request);
    }

    private void manageView() {
    }

    /**
     * Only the most recently enqueued download id is kept; it is 0 before any download. Starting a
     * second download before the first finishes means the receiver ignores the first one's
     * completion.
     */
    long downloadId;

    private void download(Button btnDownload, ListOfBooks book) {
        try {
            // The grant state is checked again after ensurePermission, and if either permission is
            // still missing the download is dropped with a toast.
            PermissionUtil.ensurePermission(getContext(), getActivity(), permissions);
            if (!PermissionUtil.hasPermissions(getContext(), permissions)) {
                Toast.makeText(getContext(), "Download aborted because downloaded file cannot be saved", Toast.LENGTH_SHORT).show();
                return;
            }

            // Disabled before enqueueing to stop repeat taps. If anything below throws, the button
            // stays disabled until the row is bound again.
            btnDownload.setEnabled(false);
            // The document is addressed by its id under the base URL from HttpManager; the bearer
            // header below carries the stored token.
            String url = HttpManager.getBaseUrl(getContext()) + "/app/ddoc?d=" + book.getDocumentId();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            String fileName = book.getFileName();
            // With no file name from the server, one is built from the student name:
            // "list_of_books_" plus toPathString of the name plus ".pdf".
            if (TextUtils.isEmpty(fileName)) {
                fileName = "list_of_books_" + AppUtil.toPathString(book.getStudentName()) + ".pdf";
            }
            String title = "List of books (" + book.getStudentName() + ")";
            request.addRequestHeader("Authorization", "Bearer " + securityPreference.getToken());
            request.setTitle(title)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setVisibleInDownloadsUi(true)
                    .setDescription(title)
                    .allowScanningByMediaScanner();

            // Environment.DIRECTORY_DOCUMENTS exists from API 19; on older releases no destination
            // is set and DownloadManager uses its default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS, AppUtil.toPathString(fileName));
            }

            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns the id that DownloadManager later reports in the completion
            // broadcast's EXTRA_DOWNLOAD_ID.
            downloadId = manager.enqueue(request);
            Toast.makeText(getContext().getApplicationContext(), "Downloading...", Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Toast.makeText(getContext().getApplicationContext(), "Download failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both storage permissions must be granted for download to proceed.
     */
    static final String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    BroadcastReceiver downloadsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries the id of whichever download finished; -1 is used when the
            // extra is missing.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == downloadId) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor c = dm.query(query);
                // Only a successful status opens the file. Any other finished status just closes
                // the cursor and rebinds the rows.
                if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    try {
                        Toast.makeText(getContext(), "Download complete", Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    }

                    String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    Uri uri = Uri.parse(uriString);

                    // The intent has no action, only the local URI and the MIME type recorded by
                    // DownloadManager; if no activity accepts it, a toast reports the failure.
                    Intent viewIntent = new Intent();
                    viewIntent.setDataAndType(uri, c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)));
                    try {
                        startActivityForResult(viewIntent, 1);
                    } catch (Exception ex) {
                        Toast.makeText(getContext(), "Unable to open file", Toast.LENGTH_SHORT).show();
                    }
                }
                c.close();
                // Rebinding runs getView again, which re-enables the button that download
                // disabled.
                adapter.notifyDataSetChanged();
            }
        }
    };
}
