/*
 * Lists payment records for one student or for all students from the local PaymentDao store and
 * lets the user delete selected rows, download receipts and see a deposit summary. onCreate builds
 * the formats, the DAO and the security preference, and registers a download-complete receiver.
 * onCreateView opens the cursor and wraps it in an adapter whose getView fills each row itself.
 * onActivityCreated starts two Volley requests: savePayments fetches payments, stores them and
 * swaps in a fresh cursor, and bindDeposits writes deposit totals into the header. The cursor
 * field is shared by the adapter, the delete action and the refresh path, and each requery
 * reassigns it before passing it to changeCursor; downloadId links download() to the receiver,
 * which opens the finished file.
 */
package com.dravator.softportals.ui.fragments;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;
import com.dravator.softportals.R;
import com.dravator.softportals.ServerBridge;
import com.dravator.softportals.http.HttpPayment;
import com.dravator.softportals.persistence.dao.PaymentDao;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.persistence.entities.Deposit;
import com.dravator.softportals.persistence.entities.Payment;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;
import com.dravator.softportals.util.PermissionUtil;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

/**
 * A list fragment showing payment history, with receipt downloads
 * and a summary of deposits.
 */
public class PaymentHistoryFragment extends ListFragment implements AbsListView.MultiChoiceModeListener {

    public static final String CURRENT_ONLY = "current_only";
    /**
     * Volley request tags, so that onDestroyView can cancel the queued deposit and payment
     * requests by tag.
     */
    private static final String DEPOSIT_TAG = "deposit";
    private static final String PAYMENTS_TAG = "payments";
    /**
     * Storage permissions that download() checks before it enqueues a receipt.
     */
    static final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    SwipeRefreshLayout swipeRefresh;
    SimpleCursorAdapter adapter;
    /**
     * Cursor over the stored payments, shared by getView, the delete action and savePayments; each
     * requery replaces it and passes it to adapter.changeCursor, so getView reads the same rows
     * the adapter counts.
     */
    Cursor cursor;
    DateFormat dateFormat;
    NumberFormat numberFormat;
    TextView textViewHeader1;

    PaymentDao paymentDao;
    ServerBridge serverBridge;

    int[] ids = new int[0];
    String[] columns = {
            "_id",
            "nbbvfde",
            "mnbbvggf",
            "nmhhgfr",
            "jkkhgggg",
            "mnbbvbbgg",
            "mnbhgf"
    };
    /**
     * Null means no student filter; when set, getPayments receives true and the deposit request
     * gets a StudentID query parameter.
     */
    Long studentId;
    private SecurityPreference securityPreference;
    /**
     * Id of the most recently enqueued receipt download; each call to download() overwrites it, so
     * the receiver reacts only to the latest one.
     */
    long downloadId;
    /**
     * Broadcast receiver for when download initiated with the DownloadManager is completed
     */
    BroadcastReceiver downloadsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // check if the broadcast message is for our Enqueued download
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Download-complete broadcasts for other downloads fail this comparison and are
            // ignored.
            if (referenceId == downloadId){
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = downloadManager.query(query);
                // The file is opened only if the query returns a row and its status is successful;
                // otherwise the cursor is just closed.
                if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    // The toast sits in its own try so a failure there does not stop the file from
                    // opening.
                    try {
                        Toast.makeText(getContext(), "Download complete", Toast.LENGTH_SHORT).show();
                    } catch (Exception e){

                    }
                    final String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    final String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                    // Builds a view intent from the local URI and MIME type that DownloadManager
                    // reported for the finished download.
                    Uri uri = Uri.parse(downloadLocalUri);
                    //Open the downloaded file
                    Intent callIntent = new Intent();
                    callIntent.setDataAndType(uri, downloadMimeType);
                    // If no activity can handle the URI and type, the exception is caught and the
                    // user sees a toast instead.
                    try {
                        startActivityForResult(callIntent, 1);
                    } catch (Exception e){
                        Toast.makeText(getContext(), "Unable to open file", Toast.LENGTH_SHORT).show();
                    }
                }
                // Reached on both branches, so the query cursor is closed whether or not the
                // download succeeded.
                cursor.close();
            }
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PaymentHistoryFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PaymentHistoryFragment.
     */
    public static PaymentHistoryFragment newInstance(Long student_id) {
        PaymentHistoryFragment fragment = new PaymentHistoryFragment();
        Bundle bundle = new Bundle();
        // The id is stored as a Serializable under the key that onCreateView reads back; a null id
        // is allowed and means all payments.
        bundle.putSerializable("hjqawert", student_id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverBridge = new ServerBridge(getContext().getApplicationContext());
        // The LONG date format both parses and re-formats payment dates in getView, so stored
        // dates must already be in this form to be shown.
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        numberFormat = NumberFormat.getNumberInstance();
        paymentDao = new PaymentDao(getContext());
        securityPreference = new SecurityPreference(getContext());
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment instance, not just its view.
        getContext().registerReceiver(downloadsReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        // Releases the payment cursor and the DAO database, then removes the receiver added in
        // onCreate.
        cursor.close();
        paymentDao.getDb().close();
        getContext().unregisterReceiver(downloadsReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.swipe_fragment, container, false);

        textViewHeader1 = view.findViewById(R.id.textViewHeader1);

        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        AppUtil.initSwipeRefresh(swipeRefresh);
        // Pull-to-refresh runs the same two network loads that onActivityCreated starts.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                savePayments();
                bindDeposits();
            }
        });
        // studentId must be read before the cursor is opened, because getPayments receives whether
        // it is null.
        studentId = (Long) getArguments().getSerializable("hjqawert");
        cursor = paymentDao.getPayments(studentId != null);
        // getView is overridden, so each row is inflated fresh from item_payment_history and
        // filled by reading the cursor directly, not through the column-to-view mapping.
        adapter = new SimpleCursorAdapter(getContext(), R.layout.item_student,
                cursor, columns, ids, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = inflater.inflate(R.layout.item_payment_history, parent, false);
                TextView textViewFeeName = view.findViewById(R.id.textViewFeeName);
                TextView textViewAmount = view.findViewById(R.id.textViewAmount);
                TextView textViewStatus = view.findViewById(R.id.textViewStatus);
                TextView textViewPaymentDate = view.findViewById(R.id.textViewPaymentDate);
                TextView textViewFullName = view.findViewById(R.id.textViewFullName);
                TextView textViewTermTitle = view.findViewById(R.id.textViewTermTitle);
                TextView textViewRemarks = view.findViewById(R.id.textViewRemarks);
                Button buttonDownloadReceipt = view.findViewById(R.id.buttonDownloadReceipt);
                final View containerDownload = view.findViewById(R.id.containerDownload);
                // Moves the shared cursor to the row for this position before any column is read.
                cursor.moveToPosition(position);
                // These values are final so the receipt button's click listener can capture them
                // for download().
                final long paymentId = cursor.getLong(cursor.getColumnIndex("nbgrew"));
                final String feeName = cursor.getString(cursor.getColumnIndex("nmhhgfr"));
                final String paymentDate = cursor.getString(cursor.getColumnIndex("mnbbvbbgg"));
                final double amount = cursor.getDouble(cursor.getColumnIndex("jkkhgggg"));
                textViewFeeName.setText(feeName);
                // Amounts get an "N" prefix and locale grouping; for example 15000.5 becomes
                // "N15,000.5" in a US locale.
                textViewAmount.setText("N" + numberFormat.format(amount));
                String middleName = cursor.getString(cursor.getColumnIndex("mkjure"));
                // The name is "zxtygl", a space, then "bnvase", with the middle name appended only
                // when it is not empty, so no trailing space appears.
                textViewFullName.setText(cursor.getString(cursor.getColumnIndex("zxtygl")) + " " +
                        cursor.getString(cursor.getColumnIndex("bnvase")) + (!TextUtils.isEmpty(middleName) ? " " + middleName : ""));
                String termTitle = cursor.getString(cursor.getColumnIndex("mnbhgf"));
                if (!TextUtils.isEmpty(termTitle)) textViewTermTitle.setText(termTitle);
                else textViewTermTitle.setText("----------");
                String remarks = cursor.getString(cursor.getColumnIndex("remarks"));
                if (TextUtils.isEmpty(remarks)) textViewRemarks.setText(R.string.nil);
                else textViewRemarks.setText(remarks);
                // Status 1 shows the download container and a blue label; -1 or -2 get the fail
                // colour; any other value keeps the layout defaults.
                short status = cursor.getShort(cursor.getColumnIndex("nbbvfde"));
                textViewStatus.setText(cursor.getString(cursor.getColumnIndex("mnbbvggf")));
                if (status == 1){
                    containerDownload.setVisibility(View.VISIBLE);
                    buttonDownloadReceipt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            download(buttonDownloadReceipt, paymentId, amount, feeName, paymentDate);
                        }
                    });
                    textViewStatus.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                } else if (status == -1 || status == -2){
                    textViewStatus.setTextColor(getResources().getColor(R.color.colorFail));
                }
                try {
                    // The date is parsed and re-formatted with the same LONG format; text that
                    // does not parse in that format is shown as dashes.
                    textViewPaymentDate.setText(dateFormat.format(dateFormat.parse(paymentDate)));
                } catch (ParseException e){
                    textViewPaymentDate.setText("-----------");
                }
                return view;
            }
        };
        manageView();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any running refresh spinner before the view goes away.
        if (swipeRefresh.isRefreshing()){
            swipeRefresh.setRefreshing(false);
        }
        // Cancels pending requests so their listeners do not run against a destroyed view.
        HttpManager.getRequestQueue(getContext()).cancelAll(DEPOSIT_TAG);
        HttpManager.getRequestQueue(getContext()).cancelAll(PAYMENTS_TAG);
        cursor.close();
        paymentDao.getDb().close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Both requests are asynchronous, and Volley delivers responses on the main thread, so
        // setListAdapter below runs before any response can call changeCursor.
        savePayments();
        bindDeposits();
        setListAdapter(adapter);
        // Resizes the list through AppUtil once the adapter is set; the delete path calls it again
        // after the row count changes.
        AppUtil.setListViewHeightBasedOnChildren(getListView());
        // Modal multi-choice mode starts an action mode on long press, with this fragment as its
        // listener.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Keeps the action mode title in step with the selection, for example "2 selected".
        mode.setTitle(String.format("%d selected", getListView().getCheckedItemCount()));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_manage_list_items, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed here.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem menuItem) {
        // The checked positions are read when the menu item is tapped, before the confirmation
        // dialog appears.
        final SparseBooleanArray selectedItems = getListView().getCheckedItemPositions();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog alertDialog = builder.setTitle("Delete Record(s)").
                setMessage("Do you want to delete the selected records?").
                setNegativeButton(getString(R.string.cancel_button_message), null).
                setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the delete menu item acts; any other item closes the dialog without
                        // changes.
                        if (menuItem.getItemId() == R.id.menu_item_delete) {
                            int counter = 0;
                            // Walks every list position and deletes, by its "_id" column, each
                            // cursor row whose position is checked.
                            for (int i = 0; i < getListView().getCount(); i++) {
                                if (selectedItems.get(i)) {
                                    cursor.moveToPosition(i);
                                    long result = paymentDao.delete(cursor.getInt(cursor.getColumnIndex("_id")));
                                    // Counts only rows that the DAO reports as removed; for
                                    // example, three selected with two removed gives a message for
                                    // 2.
                                    if (result > 0) counter++;
                                }
                            }
                            if (counter > 0) {
                                String message = String.format(getString(R.string.msg_items_deleted), counter);
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                // After a successful delete the cursor is requeried and swapped so
                                // the list no longer shows the removed rows.
                                cursor = paymentDao.getPayments(studentId != null);
                                adapter.changeCursor(cursor);
                                adapter.notifyDataSetChanged();
                                AppUtil.setListViewHeightBasedOnChildren(getListView());
                                manageView();
                            } else {
                                Toast.makeText(getContext(), getString(R.string.msg_items_delete_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }).create();
        alertDialog.show();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

    }

    private void manageView(){

    }

    /**
     * Requests deposit totals, for one student when studentId is set, and writes them into the
     * header text view.
     */
    private void bindDeposits(){
        try {
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String payload) {
                    try {
                        // The fragment may be detached when the response arrives, so the listener
                        // returns without touching views.
                        if (getContext() == null) return;
                        Deposit[] deposits = GsonManager.getGson().fromJson(payload, Deposit[].class);
                        // An empty array leaves the header as it was, so its visibility stays
                        // whatever the layout set.
                        if (deposits.length > 0){
                            // Builds lines like "DEPOSITS: Name = N1,200" with the name in black
                            // and the amount in blue, one line per deposit, each ending with a
                            // newline.
                            SpannableStringBuilder builder = new SpannableStringBuilder("DEPOSITS: ");
                            for (Deposit deposit : deposits){
                                SpannableString spannableString = new SpannableString(deposit.getStudentName());
                                spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannableString.length(), 0);
                                builder.append(spannableString);
                                builder.append(" = ");
                                spannableString = new SpannableString("N"+numberFormat.format(deposit.getAmount()));
                                spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), 0, spannableString.length(), 0);
                                builder.append(spannableString).append("\n");
                            }
                            textViewHeader1.setText(builder);
                            textViewHeader1.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception exp){

                    }

                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        if (getContext() == null) return;
                        // Only network errors produce a toast; other errors are silently ignored.
                        if (error instanceof NetworkError){
                            Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception exp){

                    }
                }
            };
            // With a student id of 42 this yields "?StudentID=42"; with no id, no query string is
            // added.
            String studentFilter = studentId != null ? "?StudentID=" + studentId : "";
            OauthRequest httpRequest =
                    new OauthRequest(getContext(), Request.Method.GET,
                            "https://portal.example/api/payment/deposit/subscriber" + studentFilter, listener, errorListener );
            httpRequest.setRetryPolicy(new AppRetryPolicy());
            // The DEPOSIT_TAG tag lets onDestroyView cancel this request.
            HttpManager.addRequest(getContext(), httpRequest, DEPOSIT_TAG);
        } catch (Exception exp){

        }
    }

    /**
     * Fetches payments newer than the most recent stored timestamp, saves them through the DAO and
     * requeries when any arrived; it also stops the refresh spinner.
     */
    public void savePayments() {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String payload) {
                try {
                    if (getContext() == null) return;
                    // The spinner is stopped as soon as any response arrives, before parsing, so a
                    // parse failure still ends the refresh.
                    swipeRefresh.setRefreshing(false);
                    Payment[] payments = GsonManager.getGson().fromJson(payload, Payment[].class);
                    List<Payment> temp = Arrays.asList(payments);
                    // The DAO save runs even for an empty array, but the cursor is swapped only
                    // when at least one payment came back.
                    paymentDao.save(temp);
                    if (temp.size() > 0){
                        cursor = paymentDao.getPayments(studentId != null);
                        adapter.changeCursor(cursor);
                        adapter.notifyDataSetChanged();
                    }

                } catch (Exception exp){

                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (getContext() == null) return;
                    // Errors also stop the spinner, so a failed refresh does not leave it
                    // spinning.
                    swipeRefresh.setRefreshing(false);
                } catch (Exception exp){

                }
            }
        };
        // The timestamp from the DAO lets the request ask only for records newer than those
        // already stored.
        long mostRecentTimeStamp = paymentDao.getMostRecentTimeStamp();
        HttpPayment.getPayments(getContext(), listener, errorListener, mostRecentTimeStamp, null, PAYMENTS_TAG);
    }

    /**
     * Enqueues an authenticated receipt download with DownloadManager and stores its id for
     * downloadsReceiver.
     */
    private void download(final Button button, long paymentId, double amount, final String feeName, String dateString) {
        try {
            // Permission is requested first; if it is still not held right after the request, the
            // download stops with a toast.
            PermissionUtil.ensurePermission(getContext(), getActivity(), permissions);
            if (!PermissionUtil.hasPermissions(getContext(), permissions)){
                Toast.makeText(getContext(), "Download aborted because downloaded file cannot be saved", Toast.LENGTH_SHORT).show();
                return;
            }
            // The button is disabled before enqueueing, so repeated taps on the same row view do
            // not start duplicate downloads.
            button.setEnabled(false);
            String url = HttpManager.getBaseUrl(getContext()) + "/file/DownloadPaymentReceiptParent?PaymentID="+paymentId;
            Uri uri=Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The file name joins the fee name, the raw date string and "_payment.pdf";
            // AppUtil.toPathString converts it before it is used as the saved path.
            String fileName = feeName + "_"+dateString+"_payment.pdf";
            // DownloadManager makes the request itself, so the bearer token from
            // SecurityPreference is attached as a header here.
            request.addRequestHeader("Authorization", "Bearer "+securityPreference.getToken());
            request.setTitle("Payment Receipt (" + feeName + "-" + AppUtil.getFormatedNumberString(amount, true) + ")");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);
            request.setDescription(fileName);
            request.allowScanningByMediaScanner();
            // A Documents destination is set only on KitKat and later, where DIRECTORY_DOCUMENTS
            // exists; older versions keep DownloadManager's default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS, AppUtil.toPathString(fileName));
            }
            DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // The returned id is what downloadsReceiver compares against when a completion
            // broadcast arrives.
            downloadId = downloadManager.enqueue(request);

            Toast.makeText(getContext().getApplicationContext(),"Downloading...",Toast.LENGTH_LONG).show();
        } catch (Exception exp){
            Toast.makeText(getContext().getApplicationContext(),"Download failed",Toast.LENGTH_LONG).show();
        }
    }
}
