/*
 * Shows the current student's report sheets in a pull-to-refresh list loaded from the server with
 * Volley, and downloads an available sheet as a PDF through the system DownloadManager. onCreate
 * reads the stored student and registers a receiver for download-complete broadcasts, and
 * onCreateView starts the first load. A row's button first asks the server whether the sheet is
 * available, and only on success does download enqueue the file. The enqueued id is kept in a
 * field so the receiver can recognise its own download and open the file. onDestroy unregisters
 * the receiver and cancels both request tags.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.R;
import com.dravator.softportals.http.HttpReportSheet;
import com.dravator.softportals.http.dtos.error.ResponseError;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.persistence.entities.ReportSheet;
import com.dravator.softportals.persistence.entities.Student;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;
import com.dravator.softportals.util.PermissionUtil;

/**
 * A ListFragment whose rows are ReportSheet objects; the list, empty view and spinner all come
 * from the custom layout inflated in onCreateView.
 */
public class ReportSheetFragment extends ListFragment {
    public static final String TAG = "ReportSheetFragment";
    /**
     * Takes the student id, then the term id: for student 15 and term 3 the path ends in
     * report/15/3/sview.
     */
    private static final String REPORT_SHEET_VIEW_URL = "https://portal.example/s#/report/%d/%d/sview";

    Context context;
    /**
     * Stays null until the first successful response, and each refresh replaces the whole array.
     */
    ReportSheet[] reportSheets = null;
    View emptyView;
    TextView textViewEmpty;
    SwipeRefreshLayout swipeRefresh;
    private UtilityPreference utilityPreference;
    private SecurityPreference securityPreference;
    private Student student;

    /**
     * Both must be granted before download enqueues anything.
     */
    static final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    public ReportSheetFragment() {
    }

    /**
     * Attaches an empty Bundle so getArguments() is non-null.
     */
    public static ReportSheetFragment newInstance() {
        ReportSheetFragment instance = new ReportSheetFragment();
        instance.setArguments(new Bundle());
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The availability error listener and checkReportSheetAvailability use this stored
        // reference rather than calling getContext().
        context = getContext();
        utilityPreference = new UtilityPreference(getContext());
        securityPreference = new SecurityPreference(getContext());
        // Read once; every refresh reuses this object, while row titles read the current student's
        // name again when they bind.
        student = utilityPreference.getCurrentStudent();
        // Registered for the whole fragment lifetime, not just the view's, and paired with the
        // unregister call in onDestroy.
        context.registerReceiver(downloadsReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onDestroy() {
        if (swipeRefresh != null && swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);

        // Must match the registration in onCreate; Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        getContext().unregisterReceiver(downloadsReceiver);
        // These tags match the ones passed to HttpReportSheet, so callbacks for pending requests
        // are not delivered after destruction.
        HttpManager.getRequestQueue(getContext()).cancelAll("check_reportsheet_availability");
        HttpManager.getRequestQueue(getContext()).cancelAll("get_reportsheets");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Besides the three ids looked up below, ListFragment needs a list with android.R.id.list
        // for setListAdapter and getListView to work.
        View rootView = inflater.inflate(R.layout.swipe_fragment, container, false);

        emptyView = rootView.findViewById(android.R.id.empty);
        textViewEmpty = rootView.findViewById(R.id.textViewEmpty);

        // Clears any empty-state text so nothing shows while the first load runs.
        textViewEmpty.setText("");

        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);

        AppUtil.initSwipeRefresh(swipeRefresh);

        // Runs each time the view is created, so a recreated view fetches the list again.
        loadFromServer(student);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFromServer(student);
            }
        });

        return rootView;
    }

    /**
     * Fetches every sheet for the student and rebuilds the adapter on success; on failure it shows
     * an error in the empty view.
     */
    public void loadFromServer(final Student student) {

        // When the helper reports no network, no request is sent and the spinner is stopped so it
        // does not keep spinning.
        if (AppUtil.notifyIfNoNetwork(getContext(), emptyView, textViewEmpty)) {
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            return;
        }

        // A swipe already turns the spinner on; this covers the initial load started from
        // onCreateView.
        if (!swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(true);

        Response.Listener reportSheetListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String responseStr) {
                try {
                    // The response can arrive after the fragment is detached; returning here
                    // avoids touching views that no longer belong to an activity.
                    if (getContext() == null)
                        return;

                    swipeRefresh.setRefreshing(false);
                    reportSheets = GsonManager.getGson().fromJson(responseStr, ReportSheet[].class);

                    ArrayAdapter<ReportSheet> reportSheetAdapter = new ArrayAdapter<ReportSheet>(getContext(), R.layout.item_report_sheet, reportSheets) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Reuses a recycled row when the list supplies one, so every visible
                            // state below must be set on each bind.
                            if (convertView == null)
                                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_report_sheet, parent, false);

                            final TextView textViewTitle = convertView.findViewById(R.id.textViewTitle);
                            final TextView textViewInfo = convertView.findViewById(R.id.textViewInfo);
                            final Button btnDownload = convertView.findViewById(R.id.btnDownload);

                            final ReportSheet reportSheet = reportSheets[position];

                            // For example "First Term Report Sheet (<full name>)".
                            textViewTitle.setText(reportSheet.getTitle() + " Report Sheet (" + utilityPreference.getCurrentStudent().getFullName() + ")");

                            // Both branches set the button and message, because a recycled row
                            // would otherwise keep the previous sheet's state.
                            if (!reportSheet.isResultAvailable()) {
                                btnDownload.setEnabled(false);
                                textViewInfo.setText("Report sheet not yet available");
                                textViewInfo.setVisibility(View.VISIBLE);
                            }
                            else {
                                btnDownload.setEnabled(true);
                                textViewInfo.setVisibility(View.GONE);
                            }

                            btnDownload.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The response body is ignored; any success response from the
                                    // availability check starts the download.
                                    Response.Listener availabilityListener = new Response.Listener () {
                                        @Override
                                        public void onResponse(Object responseStr) {
                                            download(btnDownload, student, reportSheet.getTermId());
                                        }
                                    };

                                    Response.ErrorListener availabilityErrorListener = new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Shows the server's own message when one can be
                                            // parsed from the error, otherwise a generic one.
                                            ResponseError responseError = ResponseError.getResponseError(error);
                                            if (responseError != null) {
                                                AppUtil.showToast(context, responseError.getMessage());
                                            }
                                            else {
                                                AppUtil.showToast(context, getString(R.string.message_error_occured));
                                            }
                                        }
                                    };

                                    // Tagged so onDestroy can cancel a check that is still
                                    // pending.
                                    HttpReportSheet.checkReportSheetAvailability(context, availabilityListener, availabilityErrorListener, student.getStudentID(), reportSheet.getTermId(), "check_reportsheet_availability");

                                }
                            });

                            return convertView;
                        }
                    };

                    setListAdapter(reportSheetAdapter);
                    // Measures the rows the adapter produces, so it must come after
                    // setListAdapter.
                    AppUtil.setListViewHeightBasedOnChildren(getListView());
                }
                catch (Exception e) {
                }
            }
        };

        Response.ErrorListener reportSheetErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (getContext() == null)
                        return;

                    swipeRefresh.setRefreshing(false);
                    // Replaces the list with the load-failed message in the empty view.
                    AppUtil.showErrorView(getContext(), emptyView, textViewEmpty, getString(R.string.report_sheet_load_failed));
                }
                catch (Exception e) {
                }
            }
        };

        // Tagged "get_reportsheets", which onDestroy cancels.
        HttpReportSheet.getReportSheets(getContext(), reportSheetListener, reportSheetErrorListener, student.getStudentID(), "get_reportsheets");
    }

    private void viewReport(long studentId, int termId) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(String.format(REPORT_SHEET_VIEW_URL, studentId, termId)));
        startActivity(i);
    }

    /**
     * Holds only the most recent enqueued id; if a second download starts before the first
     * finishes, the receiver ignores the first one's completion.
     */
    long downloadId;

    private void download(Button button, Student student, int termId) {
        try {
            // ensurePermission may show a request, but the check below runs straight away, so a
            // grant that is still pending aborts this download.
            PermissionUtil.ensurePermission(getContext(), getActivity(), permissions);
            if (!PermissionUtil.hasPermissions(getContext(), permissions)) {
                Toast.makeText(getContext(), "Download aborted because downloaded file cannot be saved", Toast.LENGTH_SHORT).show();
                return;
            }

            // Stops repeat taps while the download runs; the receiver's notifyDataSetChanged
            // rebinds the rows, which enables the button again for available sheets.
            button.setEnabled(false);

            // For student 15 and term 3 the URL ends in
            // /file/DownloadResult?StudentID=15&TermID=3.
            String resultUrl = HttpManager.getBaseUrl(getContext()) + "/file/DownloadResult?StudentID=" + student.getStudentID() + "&TermID=" + termId;

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(resultUrl));

            String fileName = student.getFullName() + "_report_sheet.pdf";
            String token = securityPreference.getToken();

            // DownloadManager makes the HTTP request itself, outside Volley, so the stored bearer
            // token is added here.
            request.addRequestHeader("Authorization", ("Bearer " + token));
            request.setTitle("Report sheet (" + student.getFullName() + ")");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);
            request.setDescription(fileName);
            request.allowScanningByMediaScanner();
            // Environment.DIRECTORY_DOCUMENTS exists only from KitKat on; on older versions
            // DownloadManager chooses the default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS, AppUtil.toPathString(fileName));
            }
            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // Stored so downloadsReceiver can match the completion broadcast to this request.
            downloadId = manager.enqueue(request);

            Toast.makeText(getContext().getApplicationContext(), "Downloading...", Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {
            // Covers failures from the permission helpers, the URL, the request setup or enqueue;
            // if the failure follows setEnabled(false), the button stays disabled.
            Toast.makeText(getContext().getApplicationContext(), "Download failed", Toast.LENGTH_LONG).show();
        }
    }

    // Opens the downloaded report sheet once the enqueued download has completed successfully
    BroadcastReceiver downloadsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Download-complete broadcasts for other downloads carry other ids and fail the
            // comparison below.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == ReportSheetFragment.this.downloadId) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(ReportSheetFragment.this.downloadId);
                DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = manager.query(query);
                // moveToFirst is false when the download no longer exists, so a failed or removed
                // download opens nothing.
                if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    try {
                        Toast.makeText(getContext(), "Download complete", Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception e) {
                    }

                    // The local file URI and the media type DownloadManager recorded build the
                    // view intent.
                    String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    Intent i = new Intent();
                    i.setDataAndType(Uri.parse(uri), cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)));
                    try {
                        // Throws when no activity can handle the file, which the catch turns into
                        // a toast.
                        ReportSheetFragment.this.startActivityForResult(i, 1);
                    }
                    catch (Exception e) {
                        Toast.makeText(getContext(), "Unable to open file", Toast.LENGTH_SHORT).show();
                    }
                }
                // The cursor is closed whether or not the download succeeded; the following
                // notifyDataSetChanged rebinds rows so the download button's state is set again.
                cursor.close();
                ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
            }
        }
    };
}
