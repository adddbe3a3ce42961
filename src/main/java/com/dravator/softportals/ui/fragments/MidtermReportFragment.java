/*
 * Checks whether a midterm report is available for the current student and downloads it through
 * the system DownloadManager, then opens the saved file. onCreate loads the student from
 * preferences and registers a receiver for finished downloads; onDestroy unregisters it and
 * cancels the availability request by its tag. loadFromServer drives the swipe spinner and enables
 * the download button only after a successful check. download enqueues an authorized request and
 * stores its id in downloadId; the receiver compares each broadcast against that id, so it acts
 * only on this fragment's own download.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.R;
import com.dravator.softportals.http.HttpMidtermReport;
import com.dravator.softportals.http.dtos.error.ResponseError;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.persistence.entities.ReportSheet;
import com.dravator.softportals.persistence.entities.Student;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.PermissionUtil;

public class MidtermReportFragment extends Fragment {
    public static final String TAG = MidtermReportFragment.class.getSimpleName();
    private static final String REPORT_SHEET_VIEW_URL = "https://portal.example/s#/report/%d/%d/sview";
    SwipeRefreshLayout swipeRefresh;
    TextView textViewEmpty;
    View emptyView;
    /**
     * Captured in onCreate and used by the listeners, the availability request and receiver
     * registration.
     */
    Context context;
    ReportSheet reportSheet = null;
    private SecurityPreference securityPreference;
    private UtilityPreference utilityPreference;
    private Student student;
    private TextView textViewInfo;
    private TextView textViewTitle;
    private Button btnDownload;


    public MidtermReportFragment() {
    }

    public static MidtermReportFragment newInstance() {
        return new MidtermReportFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        utilityPreference = new UtilityPreference(getContext());
        securityPreference = new SecurityPreference(getContext());
        // The student is read once per fragment instance, so the check and the download both use
        // it until the fragment is recreated.
        student = utilityPreference.getCurrentStudent();
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives for the
        // fragment's whole lifetime rather than its view's.
        context.registerReceiver(downloadsReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onDestroy() {
        if (swipeRefresh != null && swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
        getContext().unregisterReceiver(downloadsReceiver);
        // The tag must match the one passed in loadFromServer for the cancel to reach that
        // request.
        HttpManager.getRequestQueue(getContext()).cancelAll("check_midterm_report_availability");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_midterm_report, parent, false);
        emptyView = view.findViewById(android.R.id.empty);
        textViewEmpty = view.findViewById(R.id.textViewEmpty);
        textViewEmpty.setText("");
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        AppUtil.initSwipeRefresh(swipeRefresh);
        textViewTitle = view.findViewById(R.id.textViewTitle);
        textViewInfo = view.findViewById(R.id.textViewInfo);
        btnDownload = view.findViewById(R.id.btnDownload);
        // Checks availability as soon as the view is built.
        loadFromServer(student);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                download(btnDownload, student);
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFromServer(student);
            }
        });
        return view;
    }

    public void loadFromServer(final Student student) {
        // When this reports no network, the spinner is stopped and no request is sent.
        if (AppUtil.notifyIfNoNetwork(getContext(), emptyView, textViewEmpty)) {
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            return;
        }
        if (!swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(true);
        final Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // On success, the button is enabled and the body is shown as the title with each
                // double quote replaced by a space, so "Ready" in quotes becomes " Ready ".
                swipeRefresh.setRefreshing(false);
                btnDownload.setEnabled(true);
                textViewTitle.setText(response.replace('"', ' '));
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefresh.setRefreshing(false);
                // Any failed check disables the button; the server's message is shown when one can
                // be read from the error, otherwise a generic one.
                btnDownload.setEnabled(false);
                final ResponseError responseError = ResponseError.getResponseError(error);
                if (responseError != null) {
                    String message = responseError.getMessage();
                    AppUtil.showToast(context, message);
                    textViewTitle.setText(message);
                } else {
                    AppUtil.showToast(context, getString(R.string.message_error_occured));
                }
            }
        };
        HttpMidtermReport.checkMidtermReportAvailability(context, responseListener, errorListener, student.getStudentID(), "check_midterm_report_availability");
    }

    /**
     * Set by download() from the enqueue result and 0 before any download; the receiver ignores
     * broadcasts for other ids.
     */
    long downloadId;
    BroadcastReceiver downloadsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == downloadId) {
                Intent viewDownloadIntent = new Intent();
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = dm.query(query);
                // The download's row gives the status, and for a successful download the local URI
                // and media type used to build the intent that opens the file.
                if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    try {
                        Toast.makeText(getContext(), "Download complete", Toast.LENGTH_SHORT).show();
                    } catch (Exception exc) {
                    }

                    Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                    viewDownloadIntent.setDataAndType(uri, cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)));
                    try {
                        // If no activity can open the file, the exception is caught and a toast is
                        // shown.
                        startActivityForResult(viewDownloadIntent, 1);
                    } catch (Exception exc) {
                        Toast.makeText(getContext(), "Unable to open file", Toast.LENGTH_SHORT).show();
                    }
                }
                cursor.close();
            }
        }

    };

    /**
     * Both storage permissions are required before saving the file.
     */
    static final String permissions[] = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private void download(Button button, Student student) {
        try {
            // Permission is requested first, then checked again; if it is still not held, the
            // download stops, so the user has to tap again after granting it.
            PermissionUtil.ensurePermission(getContext(), getActivity(), permissions);
            if (!PermissionUtil.hasPermissions(getContext(), permissions)) {
                Toast.makeText(getContext(), "Download aborted because downloaded file cannot be saved", Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabled to block repeat taps; only a later successful availability check enables it
            // again.
            button.setEnabled(false);
            String downlaodUrl = HttpManager.getBaseUrl(getContext()) + "/file/" + "DownloadMidtermReport?StudentID=" + student.getStudentID();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downlaodUrl));
            // The name becomes the student's full name followed by "_midterm_report.pdf", and it
            // is also used as the description.
            String fileName = student.getFullName() + "_midterm_report.pdf";
            // The stored token goes in as a bearer header so the server can authorize the
            // download.
            request.addRequestHeader("Authorization", "Bearer " + securityPreference.getToken());
            request.setTitle("Midterm report (" + student.getFullName() + ")");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);
            request.setDescription(fileName);

            request.allowScanningByMediaScanner();
            // The destination is set only on KitKat and later; earlier versions keep
            // DownloadManager's default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS, AppUtil.toPathString(fileName));
            }
            DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // The id returned by enqueue is what the receiver matches when the download finishes.
            downloadId = downloadManager.enqueue(request);
            Toast.makeText(getContext().getApplicationContext(), "Downloading...", Toast.LENGTH_LONG).show();

        } catch (Exception exc) {
            // Any failure while building or enqueuing the request ends in a single "Download
            // failed" toast.
            Toast.makeText(getContext().getApplicationContext(), "Download failed", Toast.LENGTH_LONG).show();
        }
    }

}
