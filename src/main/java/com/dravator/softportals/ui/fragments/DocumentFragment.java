/*
 * Lists the documents a subscriber can download and hands each chosen one to the system
 * DownloadManager. loadFromServer fetches a JSON array through an OAuth Volley request, parses it
 * into the documents field and installs an ArrayAdapter whose rows read from that same array by
 * position. A row's button calls download, which enqueues the file with a bearer token header and
 * records the returned id in downloadId. The broadcast receiver registered in onCreate and removed
 * in onDestroy waits for that id to finish, then tries to open the saved file and rebinds the
 * list.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.persistence.entities.Document;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;
import com.dravator.softportals.util.PermissionUtil;

/**
 * Class to show list of downloadable documents
 *
 */
public class DocumentFragment extends ListFragment {

    /**
     * Tag attached to every request this fragment queues, so onDestroy can cancel them all at
     * once.
     */
    public static final String TAG = DocumentFragment.class.getSimpleName();
    ArrayAdapter adapter;
    View emptyView;
    TextView textViewEmpty;
    /**
     * Id of the most recent enqueue; each new download overwrites it, so the receiver reacts only
     * to the last one started.
     */
    long downloadId;
    private Document[] documents = null;
    /**
     * Receives every download-complete broadcast delivered to this context, not only this
     * fragment's downloads, hence the id check below.
     */
    BroadcastReceiver downloadsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields -1, which is then compared against downloadId
            // like any other value.
            long ref = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (ref == downloadId) {
                DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
                myDownloadQuery.setFilterById(downloadId);
                DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = manager.query(myDownloadQuery);
                // Only a successful status leads to opening the file; any other status just closes
                // the cursor and rebinds the list.
                if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    try {
                        Toast.makeText(getContext(), "Download complete", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {
                    }
                    String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    Uri localUri = Uri.parse(uri);
                    // An implicit intent carrying the local URI and media type lets any installed
                    // viewer handle the file; with no matching activity the start throws and the
                    // catch shows a toast instead.
                    Intent localIntent = new Intent();
                    String type = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                    localIntent.setDataAndType(localUri, type);
                    try {
                        startActivityForResult(localIntent, 1);
                    } catch (Exception ignored) {
                        Toast.makeText(getContext(), "Unable to open file", Toast.LENGTH_SHORT).show();
                    }
                }
                cursor.close();
                // Rebinding rows runs getView again, which re-enables every download button that
                // download disabled.
                adapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Storage permissions checked before each download, since the destination is external storage.
     */
    static final String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private SecurityPreference securityPreference;
    private SwipeRefreshLayout swipeRefresh;

    public static DocumentFragment newInstance() {
        return new DocumentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered on the fragment's Context here and unregistered in onDestroy; the two calls
        // must stay paired, since unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getContext().registerReceiver(downloadsReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        getContext().unregisterReceiver(downloadsReceiver);
        // Cancelling by TAG drops pending list requests so their listeners do not run after the
        // fragment is gone.
        HttpManager.getRequestQueue(getContext()).cancelAll(TAG);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.swipe_fragment, container, false);
        emptyView = view.findViewById(android.R.id.empty);
        textViewEmpty = view.findViewById(R.id.textViewEmpty);
        // Starts blank so no empty-state text shows while the first load is running.
        textViewEmpty.setText("");
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        AppUtil.initSwipeRefresh(swipeRefresh);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        securityPreference = new SecurityPreference(getContext());
        // Loads only on a fresh creation; after a state restore nothing is fetched until the user
        // swipes to refresh.
        if (savedInstanceState == null) {
            loadFromServer();
        }
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFromServer();
            }
        });
    }

    private void loadFromServer() {
        // When notifyIfNoNetwork returns true, the spinner is stopped and no request is sent;
        // otherwise the spinner is turned on for the request.
        if (AppUtil.notifyIfNoNetwork(getContext(), emptyView, textViewEmpty)) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            return;
        } else {
            if (!swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
            }
        }
        Response.Listener listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A null context means the fragment was detached before the response arrived,
                    // so the views are left alone.
                    if (getContext() == null) {
                        return;
                    }
                    swipeRefresh.setRefreshing(false);
                    documents = GsonManager.getGson().fromJson(response, Document[].class);
                    // An empty array sets this message but installs no adapter, because of the
                    // length check further down, so the empty view keeps showing it.
                    if (documents.length == 0) {
                        textViewEmpty.setText("Nothing to download");
                    }
                    adapter = new ArrayAdapter<Document>(getContext(), R.layout.item_document, documents) {
                        @Override
                        public View getView(final int position, View itemView, ViewGroup parent) {
                            final Document document;
                            TextView title;
                            TextView textViewDescription;
                            Button btnDownload;
                            if (itemView == null) {
                                itemView = getActivity().getLayoutInflater().inflate(R.layout.item_document, parent, false);
                            }
                            title = itemView.findViewById(R.id.textViewTitle);
                            textViewDescription = itemView.findViewById(R.id.textViewDescription);
                            btnDownload = itemView.findViewById(R.id.btnDownload);
                            // Recycled rows may carry a button disabled by an earlier click, so
                            // each bind enables it again.
                            btnDownload.setEnabled(true);
                            // Rows read from the documents field, which the next successful load
                            // replaces along with the adapter.
                            document = documents[position];
                            title.setText(document.getTitle());
                            if (!TextUtils.isEmpty(document.getDescription())) {
                                textViewDescription.setText(document.getDescription());
                                textViewDescription.setVisibility(View.VISIBLE);
                            } else {
                                textViewDescription.setVisibility(View.GONE);
                            }
                            btnDownload.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    download(btnDownload, document);

                                }
                            });
                            return itemView;
                        }
                    };
                    if (documents.length > 0) {
                        setListAdapter(adapter);
                    }
                    manageView();
                } catch (Exception ignored) {
                }
            }
        };


        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (getContext() != null) {
                        swipeRefresh.setRefreshing(false);
                        AppUtil.showErrorView(getContext(), emptyView, textViewEmpty, "Unable to load documents");
                    }
                } catch (Exception ignored) {
                }
            }
        };
        OauthRequest stringRequest = new OauthRequest(getContext(), Request.Method.GET, "https://portal.example/api/document/subscriber", listener, errorListener);
        stringRequest.setRetryPolicy(new AppRetryPolicy());
        stringRequest.setTag(TAG);
        HttpManager.addRequest(getContext(), stringRequest);
    }

    private void manageView() {

    }

    /**
     * Checks storage permission, builds an authenticated DownloadManager request for the document
     * and enqueues it, disabling the row's button until the row is next bound.
     */
    private void download(Button button, Document document) {

        try {
            // If the permissions are not held right after ensurePermission returns, this click is
            // abandoned with a toast; the user must tap again once they are granted.
            PermissionUtil.ensurePermission(getContext(), getActivity(), permissions);
            if (!PermissionUtil.hasPermissions(getContext(), permissions)) {
                Toast.makeText(getContext(), "Download aborted because downloaded file cannot be saved", Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabled before enqueueing so a second tap cannot queue the same file twice; getView
            // re-enables it on the next bind.
            button.setEnabled(false);
            String downloadUrl = HttpManager.getBaseUrl(getContext()) + "/app/ddoc?d=" + document.getDocumentId();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            String fileName = document.getFileName();
            // Without a file name from the server, one is built as document_ followed by the
            // toPathString form of the class name and .pdf.
            if (TextUtils.isEmpty(fileName)) {
                fileName = "document_" + AppUtil.toPathString(document.getClassName()) + ".pdf";
            }
            // DownloadManager performs the fetch itself, so the bearer token has to travel as an
            // explicit header rather than through the app's own request classes.
            request.addRequestHeader("Authorization", "Bearer " + securityPreference.getToken());
            request.setTitle(document.getTitle());
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);
            request.setDescription(document.getTitle());
            request.allowScanningByMediaScanner();
            // The public Documents directory is set only on KITKAT and above; older versions leave
            // the destination to DownloadManager's default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS, fileName);
            }
            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            downloadId = manager.enqueue(request);
            Toast.makeText(getContext().getApplicationContext(), "Downloading...", Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
            Toast.makeText(getContext().getApplicationContext(), "Download failed", Toast.LENGTH_LONG).show();
        }
    }
}
