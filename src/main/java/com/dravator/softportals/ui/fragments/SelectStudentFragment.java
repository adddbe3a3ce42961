/*
 * Shows the locally stored students as a list, refreshes them and the centers from the server, and
 * opens per-student screens. onCreate opens four DAOs and an initial student cursor, onCreateView
 * starts the network fetches, and onActivityCreated attaches a SimpleCursorAdapter whose getView
 * builds each row by hand from that cursor. A successful student response saves the rows, queries
 * a new cursor and swaps it into the adapter. Row taps, the payment icon and the overflow menu all
 * move the shared cursor to their row, store it as the current student through UtilityPreference
 * and set the active term for that student's center before starting an activity. onDestroyView
 * cancels pending requests by their two tags, and onDestroy closes the cursor and the DAO
 * databases.
 */
package com.dravator.softportals.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.ApplicationSingleton;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.R;
import com.dravator.softportals.http.HttpCenter;
import com.dravator.softportals.http.HttpStudent;
import com.dravator.softportals.persistence.dao.CenterDao;
import com.dravator.softportals.persistence.dao.SchoolDao;
import com.dravator.softportals.persistence.dao.StudentDao;
import com.dravator.softportals.persistence.dao.TermDao;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.persistence.entities.Center;
import com.dravator.softportals.persistence.entities.Student;
import com.dravator.softportals.ui.HairstyleActivity;
import com.dravator.softportals.ui.IncidentActivity;
import com.dravator.softportals.ui.LateComerActivity;
import com.dravator.softportals.ui.ListOfBooksActivity;
import com.dravator.softportals.ui.MainActivity;
import com.dravator.softportals.ui.MidtermReportActivity;
import com.dravator.softportals.ui.NewAssignmentsActivity;
import com.dravator.softportals.ui.PaymentActivity;
import com.dravator.softportals.ui.ProgressReportActivity;
import com.dravator.softportals.ui.ReportSheetsActivity;
import com.dravator.softportals.ui.SuggestionActivity;
import com.dravator.softportals.ui.TrackerActivity;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class SelectStudentFragment extends ListFragment implements AdapterView.OnItemClickListener {
    /**
     * Serves both as the log tag and as the Volley tag of the student request, so cancelAll(TAG)
     * drops only that request.
     */
    private static final String TAG = "SelectStudentFragment";
    /**
     * Tags the center request separately so it can be cancelled on its own.
     */
    private static final String CENTER_TAG = "center";
    /**
     * Column names handed to the adapter constructor; getView is overridden without calling super
     * and reads every column by name itself, so editing this array alone does not change what a
     * row shows.
     */
    String[] columns = new String[]{"bnvase", "zxtygl", "mkjure", "vbfrpoy", "zaqwcx"};
    private static final int[] ids = new int[]{R.id.textViewFullName, R.id.imageViewCurrentStudent, R.id.textViewClassName};
    SwipeRefreshLayout swipeRefresh;
    /**
     * One cursor is shared by the adapter, every row and every click handler, so each reader moves
     * it to its own position first; saveStudents replaces it after each successful refresh.
     */
    Cursor cursor;
    SimpleCursorAdapter adapter;
    StudentDao studentDao;
    TermDao termDao;
    SchoolDao schoolDao;
    CenterDao centerDao;
    UtilityPreference utilityPreference;
    /**
     * Captured in onCreate and used by the overflow-menu handlers to build their Intents.
     */
    Context context;

    /**
     * Sets no arguments, so the fragment needs no Bundle to restore.
     */
    public static SelectStudentFragment newInstance() {
        SelectStudentFragment fragment = new SelectStudentFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        studentDao = new StudentDao(getContext());
        // Queried before any view exists, so the list first shows rows saved earlier; the fetch
        // started in onCreateView then replaces this cursor.
        cursor = studentDao.getStudents();
        termDao = new TermDao(getContext());
        schoolDao = new SchoolDao(getContext());
        centerDao = new CenterDao(getContext());
        utilityPreference = new UtilityPreference(getContext());
    }

    @Override
    public void onDestroy() {
        // The cursor is closed before the databases that back it; nothing may query these DAOs
        // after this point.
        cursor.close();
        studentDao.getDb().close();
        schoolDao.getDb().close();
        termDao.getDb().close();
        centerDao.getDb().close();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The tags match those passed in saveStudents and saveCenters; the student listeners also
        // return early when getContext() is null.
        HttpManager.getRequestQueue(getContext()).cancelAll(TAG);
        HttpManager.getRequestQueue(getContext()).cancelAll(CENTER_TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.swipe_fragment, container, false);

        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        AppUtil.initSwipeRefresh(swipeRefresh);
        // Pull-to-refresh repeats only the student fetch; centers are fetched once each time the
        // view is created.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                saveStudents();
            }
        });

        saveStudents();
        saveCenters();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Flags 0 register no content observer, so the list changes only when saveStudents swaps
        // in a new cursor.
        adapter = new SimpleCursorAdapter(getContext(), R.layout.item_student, cursor, columns, ids, 0) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Positions the shared cursor on this row before any read; click handlers repeat
                // the move because by then the cursor may sit on another row.
                cursor.moveToPosition(position);
                // A new row view is inflated on every call, so the handler, thread and listeners
                // set below belong to this row alone.
                final View itemView = getActivity().getLayoutInflater().inflate(R.layout.item_student, parent, false);

                final int studentId = cursor.getInt(cursor.getColumnIndex("hjqawert"));
                short classId = cursor.getShort(cursor.getColumnIndex("mnbgfr"));
                String className = cursor.getString(cursor.getColumnIndex("zaqwcx"));

                TextView txtClassName = itemView.findViewById(R.id.textViewClassName);
                txtClassName.setText(className);

                String middleName = cursor.getString(cursor.getColumnIndex("mkjure"));
                // Joins the "zxtygl" value, the "bnvase" value and the middle name with spaces;
                // with "Ada", "Lovelace" and an empty middle name the result is "Ada Lovelace "
                // with a trailing space.
                String fullName = cursor.getString(cursor.getColumnIndex("zxtygl")) + ' ' + cursor.getString(cursor.getColumnIndex("bnvase")) + ' ' + (TextUtils.isEmpty(middleName) ? "" : middleName);

                final TextView txtFreshCount = itemView.findViewById(R.id.textViewFreshCount);

                final TextView txtFullName = itemView.findViewById(R.id.textViewFullName);
                final TextView txtStatus = itemView.findViewById(R.id.textViewStatus);
                final ImageView imgCurrentStudent = itemView.findViewById(R.id.imageViewCurrentStudent);
                final ImageView imgPayment = itemView.findViewById(R.id.imageViewPayment);

                txtFullName.setText(fullName);
                String photoPath = cursor.getString(cursor.getColumnIndex("vbfrpoy"));
                String status = cursor.getString(cursor.getColumnIndex("lmnqawez"));
                final int hasVerified = cursor.getInt(cursor.getColumnIndex("ijkbqwas"));
                final int isEnabled = cursor.getInt(cursor.getColumnIndex("mnsjqapo"));

                // A "Normal" status is shown as the deactivated string only when both "mnsjqapo"
                // and "ijkbqwas" are 0; if either is 1 the stored status text is kept.
                if (isEnabled == 0 && hasVerified == 0 && status.equals("Normal")) {
                    status = getString(R.string.deactivated);
                }
                // The label is made visible only for a status other than "Normal"; for "Normal" it
                // keeps the visibility the layout gives it.
                if (!status.equals("Normal")) {
                    txtStatus.setVisibility(View.VISIBLE);
                }

                txtStatus.setText('[' + status + ']');

                // Black only for enabled 1 with verified 0; every other combination, including any
                // row with verified 1, is red.
                if (isEnabled == 1 && hasVerified == 0) {
                    txtStatus.setTextColor(Color.BLACK);
                } else {
                    txtStatus.setTextColor(Color.RED);
                }

                bindImage(photoPath, imgCurrentStudent, R.drawable.nopix);

                // Created inside getView, which runs on the main thread, so handleMessage updates
                // the row's views on the main thread.
                final Handler freshHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Bundle bundle = msg.getData();
                        // A missing key reads as 0 and hides the counter, as does any count of
                        // zero or less.
                        int count = bundle.getInt("fresh_count", 0);
                        if (count > 0) {
                            txtFreshCount.setText(String.valueOf(count));
                            txtFreshCount.setVisibility(View.VISIBLE);
                        } else {
                            txtFreshCount.setVisibility(View.GONE);
                        }
                    }
                };

                // Count fresh items off the UI thread and post the result back to the handler
                Runnable freshCountTask = new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the worker thread and uses studentId captured when the row was
                        // built, so it does not depend on where the shared cursor is now.
                        int count = schoolDao.getFreshCount(studentId);
                        Message message = freshHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putInt("fresh_count", count);
                        message.setData(bundle);
                        freshHandler.sendMessage(message);
                    }
                };
                // Each getView call starts its own thread, so scrolling re-counts the fresh items
                // for every row shown.
                new Thread(freshCountTask).start();

                imgPayment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cursor.moveToPosition(position);
                        Intent intent = new Intent(getContext(), PaymentActivity.class);
                        // setCurrentStudent reads whatever row the cursor is on, which is why the
                        // move to position comes first.
                        utilityPreference.setCurrentStudent(cursor);
                        short center = utilityPreference.getCurrentStudent().getCenter();
                        intent.putExtra("hjqawert", utilityPreference.getCurrentStudent().getStudentID());

                        Bundle bundle = new Bundle();
                        // Only this icon sends "current_only" true; the Payments menu entry starts
                        // PaymentActivity without it.
                        bundle.putBoolean("current_only", true);
                        intent.putExtras(bundle);
                        // Any failure while looking up or setting the active term is swallowed and
                        // the activity still starts.
                        try {
                            ApplicationSingleton.getInstance(getContext()).setActiveTerm(termDao.getCurrentTerm(center), center, true);
                        } catch (Exception ignore) {
                        }
                        startActivity(intent);
                    }
                });

                View menuOverflow = itemView.findViewById(R.id.btnOverflow);
                menuOverflow.setVisibility(View.VISIBLE);
                // Each row gets its own PopupMenu anchored to its overflow button; it is shown
                // only when that button is clicked.
                final PopupMenu popup = new PopupMenu(getContext(), menuOverflow);
                popup.inflate(R.menu.menu_student_item);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        cursor.moveToPosition(position);
                        utilityPreference.setCurrentStudent(cursor);
                        short center = utilityPreference.getCurrentStudent().getCenter();
                        try {
                            ApplicationSingleton.getInstance(getContext()).setActiveTerm(termDao.getCurrentTerm(center), center, true);
                        } catch (Exception ignore) {
                        }
                        // Hairstyles, incident, assignments and payments pass the student id as
                        // "hjqawert"; the other entries start their activities with no extras.
                        switch (menuItem.getItemId()) {
                            case R.id.action_latecomer: {
                                Intent intent = new Intent(context, LateComerActivity.class);
                                startActivity(intent);
                                break;
                            }
                            case R.id.action_hairstyles: {
                                Intent intent = new Intent(context, HairstyleActivity.class);
                                intent.putExtra("hjqawert", utilityPreference.getCurrentStudent().getStudentID());
                                startActivity(intent);
                                break;
                            }
                            case R.id.action_incident: {
                                Intent intent = new Intent(context, IncidentActivity.class);
                                intent.putExtra("hjqawert", utilityPreference.getCurrentStudent().getStudentID());
                                startActivity(intent);
                                break;
                            }
                            case R.id.action_assignments: {
                                Intent intent = new Intent(context, NewAssignmentsActivity.class);
                                intent.putExtra("hjqawert", utilityPreference.getCurrentStudent().getStudentID());
                                startActivity(intent);
                                break;
                            }
                            case R.id.action_list_of_books: {
                                Intent intent = new Intent(context, ListOfBooksActivity.class);
                                startActivity(intent);
                                break;
                            }
                            case R.id.action_payments: {
                                Intent intent = new Intent(context, PaymentActivity.class);
                                intent.putExtra("hjqawert", utilityPreference.getCurrentStudent().getStudentID());
                                startActivity(intent);
                                break;
                            }
                            case R.id.action_report_sheets: {
                                startActivity(new Intent(context, ReportSheetsActivity.class));

                                break;
                            }
                            case R.id.action_midterm_report: {
                                startActivity(new Intent(context, MidtermReportActivity.class));

                                break;
                            }
                            case R.id.action_progress_report: {
                                startActivity(new Intent(context, ProgressReportActivity.class));
                                break;
                            }
                            case R.id.action_suggestion: {
                                Intent intent = new Intent(context, SuggestionActivity.class);
                                startActivity(intent);
                                break;
                            }
                            case R.id.action_tracker: {
                                Intent intent = new Intent(context, TrackerActivity.class);
                                startActivity(intent);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // Returns true for every item, the default branch included, so the click
                        // is always reported as handled.
                        return true;
                    }
                });

                menuOverflow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.show();
                    }
                });

                return itemView;
            }
        };
        // setDivider replaces the divider height with the drawable's own height, so the 1-pixel
        // height has to be set after it.
        getListView().setDividerHeight(0);
        setListAdapter(adapter);
        getListView().setDivider(getResources().getDrawable(R.color.colorListDivider));
        getListView().setDividerHeight(1);

        // Also re-run in saveStudents after each new cursor, since the row count can change.
        AppUtil.setListViewHeightBasedOnChildren(getListView());
        getListView().setOnItemClickListener(this);

    }

    /**
     * Same preparation as the payment icon and the menu: move the cursor, store the current
     * student, set the active term, then open MainActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        cursor.moveToPosition(position);
        Intent intent = new Intent(getContext(), MainActivity.class);
        utilityPreference.setCurrentStudent(cursor);
        short center = utilityPreference.getCurrentStudent().getCenter();

        ApplicationSingleton applicationSingleton;
        try {
            applicationSingleton = ApplicationSingleton.getInstance(getContext());
            applicationSingleton.setActiveTerm(termDao.getCurrentTerm(center), center, true);
        } catch (Exception ignore) {
        }
        startActivity(intent);
    }

    /**
     * Fetches students changed since the newest local modification time; errors while starting the
     * request are only logged.
     */
    private void saveStudents() {
        try {
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // The response can arrive after the fragment is detached, when
                        // getContext() is null and the views must not be touched.
                        if (getContext() == null) return;
                        if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);

                        // Any parsing or saving failure is swallowed, leaving the current rows and
                        // cursor in place.
                        List<Student> students = Arrays.asList(GsonManager.getGson().fromJson(response, Student[].class));
                        studentDao.save(students);
                        cursor = studentDao.getStudents();
                        adapter.notifyDataSetChanged();
                        // changeCursor closes the previous cursor, so the field always holds the
                        // only open one for onDestroy to close.
                        adapter.changeCursor(cursor);
                        AppUtil.setListViewHeightBasedOnChildren(getListView());

                    } catch (Exception e) {
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        if (getContext() == null) return;
                        // On failure only the refresh spinner is stopped; the list keeps its
                        // current rows.
                        swipeRefresh.setRefreshing(false);
                    } catch (Exception e) {
                    }
                }
            };

            long timeStamp = studentDao.getLastModified();
            HttpStudent.getStudents(getContext(), listener, errorListener, timeStamp, TAG);

        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Saves centers newer than the stored timestamp; no error listener is passed and the list is
     * not redrawn afterwards.
     */
    public void saveCenters() {
        long timeStamp = centerDao.getMostRecentTimeStamp();
        // Uses the application context rather than the fragment's.
        HttpCenter.getCenters(getContext().getApplicationContext(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    List<Center> centers = Arrays.asList(GsonManager.getGson().fromJson(response, Center[].class));
                    centerDao.save(centers);
                } catch (Exception ignore) {
                }
            }
        }, null, timeStamp, CENTER_TAG);
    }

    /**
     * A non-empty path names a file in the app's private storage; an empty or null path loads the
     * given drawable instead.
     */
    private void bindImage(String photoPath, ImageView imageView, int defaultImageId) {
        if (!TextUtils.isEmpty(photoPath)) {
            Bitmap bitmap = null;
            try (FileInputStream stream = getContext().openFileInput(photoPath)) {
                // decodeStream returns null for unreadable data, which clears the image; if
                // opening the file throws IOException, the view keeps its previous image.
                bitmap = BitmapFactory.decodeStream(stream);
                imageView.setImageBitmap(bitmap);
            } catch (IOException e) {
            }
        } else {
            imageView.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), defaultImageId));
        }
    }
}
