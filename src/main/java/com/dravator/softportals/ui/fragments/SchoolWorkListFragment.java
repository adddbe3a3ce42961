/*
 * Shows the subjects of one work type as a filterable list, where each row has the subject's
 * initial tile, a count of fresh items and up to three recent marks. The work type comes from the
 * arguments set by newInstance. onViewCreated queries SchoolDao for grouped subjects and builds a
 * SimpleCursorAdapter whose getView binds each row and starts one thread per row to load its
 * marks. It then calls saveSchoolWorks, which fetches works from the server, stores them and swaps
 * in a fresh cursor. The shared cursor field is replaced by that download, by onResume and by
 * filtering through changeCursor, and getView and onItemClick read it; tapping a row opens
 * WorkDetailsActivity for that subject.
 */
package com.dravator.softportals.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.R;
import com.dravator.softportals.ServerBridge;
import com.dravator.softportals.http.HttpSchoolWork;
import com.dravator.softportals.persistence.dao.SchoolDao;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.persistence.entities.SchoolWork;
import com.dravator.softportals.ui.MainActivity;
import com.dravator.softportals.ui.WorkDetailsActivity;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;
import com.dravator.softportals.util.TaskRunner;
import com.dravator.softportals.util.TextDrawableFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Registers itself as the list's item click listener once the adapter is in place, so onItemClick
 * reads the same cursor that getView binds from.
 */
public class SchoolWorkListFragment extends ListFragment implements AdapterView.OnItemClickListener {

    View view;

    /**
     * Paired index by index for the SimpleCursorAdapter constructor: "vbfrt" goes with
     * textViewSubject and "fresh_count" with textViewFreshCount. The overridden getView fills
     * those same views itself.
     */
    final String[] dataColumns = {"vbfrt", "fresh_count"};
    final int[] idList = {R.id.textViewSubject, R.id.textViewFreshCount};

    SchoolDao schoolDao;
    /**
     * Current subject cursor shared by getView, onItemClick, changeCursor and onDestroy. It is
     * replaced by the first query, by onResume, by the download listener and by filtering.
     */
    Cursor cursor;
    /**
     * Captured in onCreate and tested again by the download listener before it touches the
     * adapter.
     */
    Context context;
    UtilityPreference utilityPreference;

    SimpleCursorAdapter adapter;
    /**
     * Work type read from the arguments. It is passed to every DAO query, to updateFresh and to
     * the detail screen's intent, and it stays 0 if no arguments were set.
     */
    byte type;

    /**
     * Built on the application context and used only by the click handler's background thread.
     */
    private ServerBridge serverBridge;
    TextView textViewEmpty;
    ProgressBar progressBar;
    private static final String TAG = "SchoolWorkListFragment";

    /**
     * These keys name both this fragment's argument and the extras that onItemClick puts on the
     * WorkDetailsActivity intent.
     */
    public static final String ARG_WORK_TYPE = "type";
    public static final String ARG_SUBJECT_ID = "subject_id";
    public static final String ARG_SUBJECT_NAME = "subject_name";


    /**
     * Puts the work type in the argument bundle so that onCreate can read it back into the type
     * field when the fragment is created or recreated.
     */
    public static SchoolWorkListFragment newInstance(byte workType) {
        SchoolWorkListFragment fragment = new SchoolWorkListFragment();

        Bundle args = new Bundle();
        args.putByte(ARG_WORK_TYPE, workType);
        fragment.setArguments(args);

        return fragment;
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Closes the cursor before the database that produced it, so the cursor is not left pointing
     * at a closed database.
     */
    @Override
    public void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        schoolDao.getDb().close();

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, as onCreateView requires. The empty text
        // reads "loading" until the first query's callback changes it to no_data.
        view = inflater.inflate(R.layout.listfragment_listview, container, false);
        progressBar = view.findViewById(R.id.progressBar);
        textViewEmpty = view.findViewById(R.id.textViewEmpty);
        textViewEmpty.setText(R.string.loading);

        return view;
    }

    /**
     * Filters the list adapter by the given text through the FilterQueryProvider set in
     * onViewCreated. Any exception, such as a null adapter before the first query finishes, is
     * swallowed, so an early call simply does nothing.
     */
    public void requery(String query) {
        try {
            SimpleCursorAdapter listAdapter =
                    (SimpleCursorAdapter) getListView().getAdapter();
            // The filter passes the text to runQuery and hands the resulting cursor to the
            // overridden changeCursor, which also updates the shared field.
            listAdapter.getFilter().filter(query);
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the progress bar, loads the grouped subjects through TaskRunner, and in the callback
     * builds the adapter, wires filtering, the header and clicks, and then starts the download.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TaskRunner progressTaskRunner;
        progressBar.setVisibility(View.VISIBLE);

        progressTaskRunner = new TaskRunner();
        progressTaskRunner.executeAsync(new Callable<Cursor>() {
            @Override
            public Cursor call() {
                // Uses the same empty query that runQuery substitutes for a null constraint.
                return schoolDao.getGroupedSubjects(type, "");
            }
        }, new TaskRunner.Callback<Cursor>() {
            @Override
            public void onComplete(Cursor cursor) {
                progressBar.setVisibility(View.GONE);
                textViewEmpty.setText(R.string.no_data);

                // The field is set before the adapter exists, because getView and onItemClick read
                // the field rather than the adapter's own cursor.
                SchoolWorkListFragment.this.cursor = cursor;
                // Flags 0 register no content observer, so the list changes only when a cursor is
                // swapped in explicitly.
                adapter = new SimpleCursorAdapter(getContext(), R.layout.item_subject_list,
                        SchoolWorkListFragment.this.cursor, dataColumns, idList, 0) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View view = convertView;
                        // A recycled row view is reused as it is, so every part bound below must
                        // be reset or overwritten for the new position.
                        if (convertView == null) {
                            view = getActivity().getLayoutInflater()
                                    .inflate(R.layout.item_subject_list, parent, false);
                        }

                        // With a null or empty cursor the row is returned unbound.
                        if (SchoolWorkListFragment.this.cursor != null && SchoolWorkListFragment.this.cursor.getCount() > 0) {

                            TextView textViewSubject = view.findViewById(R.id.textViewSubject);
                            TextView textViewFreshCount = view.findViewById(R.id.textViewFreshCount);
                            final TextView textViewScore1 = view.findViewById(R.id.textViewScore1);
                            final TextView textViewScore2 = view.findViewById(R.id.textViewScore2);
                            final TextView textViewScore3 = view.findViewById(R.id.textViewScore3);
                            final TextView textViewTotalMarks1 = view.findViewById(R.id.textViewTotalMarks1);
                            final TextView textViewTotalMarks2 = view.findViewById(R.id.textViewTotalMarks2);
                            final TextView textViewTotalMarks3 = view.findViewById(R.id.textViewTotalMarks3);
                            final TextView scoresDivider1 = view.findViewById(R.id.scoresDivider1);
                            final TextView scoresDivider2 = view.findViewById(R.id.scoresDivider2);
                            final TextView scoresDivider3 = view.findViewById(R.id.scoresDivider3);

                            final LinearLayout linearScore1 = view.findViewById(R.id.linearScore1);
                            final LinearLayout linearScore2 = view.findViewById(R.id.linearScore2);
                            final LinearLayout linearScore3 = view.findViewById(R.id.linearScore3);


                            final int subjectId;
                            final String subjectName;
                            Map<Character, TextDrawable> tiles = null;
                            ImageView imageView;

                            try {
                                // The cursor is shared, so it must be positioned on this row
                                // before each read.
                                SchoolWorkListFragment.this.cursor.moveToPosition(position);
                                subjectId = SchoolWorkListFragment.this.cursor.getInt(SchoolWorkListFragment.this.cursor.getColumnIndex("mnbcvcds"));
                                subjectName = SchoolWorkListFragment.this.cursor.getString(SchoolWorkListFragment.this.cursor.getColumnIndex("vbfrt"));
                                tiles = TextDrawableFactory.getInstance().getTextDrawables();
                                imageView = view.findViewById(R.id.image_view);
                                // The tile is looked up by the upper-cased first letter, for
                                // example "biology" gives 'B'. An empty name throws here and is
                                // caught below, which returns the row without marks. A letter
                                // missing from the map yields a null drawable.
                                imageView.setImageDrawable(tiles.get(subjectName.toUpperCase().charAt(0)));
                                int freshCount = SchoolWorkListFragment.this.cursor.getInt(SchoolWorkListFragment.this.cursor.getColumnIndex("fresh_count"));
                                textViewSubject.setText(subjectName);
                                // Zero or a negative count hides the badge with INVISIBLE, which
                                // keeps its space so the row layout does not shift.
                                if (freshCount > 0) {
                                    textViewFreshCount.setText(String.valueOf(freshCount));
                                    textViewFreshCount.setVisibility(View.VISIBLE);
                                } else {
                                    textViewFreshCount.setVisibility(View.INVISIBLE);
                                }

                                // Bound to the main looper so that handleMessage can touch this
                                // row's views after the marks thread finishes.
                                final Handler marksHandler = new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message inputMessage) {
                                        // The row was bound again since: its latest marks are the ones to show
                                        if (textViewScore1.getTag() != this) return;
                                        // Clears text left over from a recycled row before the new
                                        // marks are applied.
                                        textViewScore1.setText("");
                                        textViewTotalMarks1.setText("");
                                        textViewScore2.setText("");
                                        textViewTotalMarks2.setText("");
                                        textViewScore3.setText("");
                                        textViewTotalMarks3.setText("");

                                        Bundle data = inputMessage.getData();
                                        Marks marks1 = (Marks) data.getSerializable("marks1");
                                        Marks marks2 = (Marks) data.getSerializable("marks2");
                                        Marks marks3 = (Marks) data.getSerializable("marks3");

                                        if (marks1 != null) {
                                            // A score of -1 marks an absence: the block then shows
                                            // the absent text on the fail colour and hides the
                                            // divider and total.
                                            if (marks1.score != -1.0f) {
                                                linearScore1.setVisibility(View.VISIBLE);
                                                linearScore1.setBackgroundResource(R.color.colorTertiary);
                                                scoresDivider1.setVisibility(View.VISIBLE);
                                                textViewTotalMarks1.setVisibility(View.VISIBLE);

                                                // Score and total are rounded only for display,
                                                // while pass or fail compares the raw floats. For
                                                // example, a score of 12.6 with a pass mark of 13
                                                // shows "13" in the fail colour.
                                                textViewScore1.setText(String.valueOf(Math.round(marks1.score)));
                                                textViewTotalMarks1.setText(String.valueOf(Math.round(marks1.totalMarks)));
                                                boolean passed = marks1.score >= marks1.passMark;

                                                textViewScore1.setTextColor(passed ? getResources().getColor(R.color.colorPass) :
                                                        getResources().getColor(R.color.colorFail));
                                            } else {
                                                linearScore1.setVisibility(View.VISIBLE);
                                                textViewScore1.setText(getString(R.string.absent_text));
                                                linearScore1.setBackgroundResource(R.color.colorFail);
                                                textViewScore1.setTextColor(getResources().getColor(R.color.colorTertiary));
                                                scoresDivider1.setVisibility(View.GONE);
                                                textViewTotalMarks1.setVisibility(View.GONE);
                                            }
                                        } else {
                                            // Without a first mark the whole block is hidden, so
                                            // rows with no marks show no score area.
                                            linearScore1.setVisibility(View.GONE);
                                        }

                                        // Unlike marks1, the second and third blocks are first
                                        // reset to the present-mark look and then overridden for
                                        // an absence; both paths end in the same state.
                                        if (marks2 != null) {
                                            linearScore2.setVisibility(View.VISIBLE);
                                            linearScore2.setBackgroundResource(R.color.colorTertiary);
                                            scoresDivider2.setVisibility(View.VISIBLE);
                                            textViewTotalMarks2.setVisibility(View.VISIBLE);

                                            if (marks2.score != -1.0f) {
                                                textViewScore2.setText(String.valueOf(Math.round(marks2.score)));
                                                textViewTotalMarks2.setText(String.valueOf(Math.round(marks2.totalMarks)));
                                                boolean passed = marks2.score >= marks2.passMark;
                                                textViewScore2.setTextColor(passed ? getResources().getColor(R.color.colorPass) :
                                                        getResources().getColor(R.color.colorFail));
                                            } else {
                                                textViewScore2.setText(getString(R.string.absent_text));
                                                linearScore2.setBackgroundResource(R.color.colorFail);
                                                textViewScore2.setTextColor(getResources().getColor(R.color.colorTertiary));
                                                scoresDivider2.setVisibility(View.GONE);
                                                textViewTotalMarks2.setVisibility(View.GONE);
                                            }
                                        } else {
                                            linearScore2.setVisibility(View.GONE);
                                        }

                                        // Same handling as marks2, for the third most recent row
                                        // of the marks cursor.
                                        if (marks3 != null) {
                                            linearScore3.setVisibility(View.VISIBLE);
                                            linearScore3.setBackgroundResource(R.color.colorTertiary);
                                            scoresDivider3.setVisibility(View.VISIBLE);
                                            textViewTotalMarks3.setVisibility(View.VISIBLE);

                                            if (marks3.score != -1.0f) {
                                                textViewScore3.setText(String.valueOf(Math.round(marks3.score)));
                                                textViewTotalMarks3.setText(String.valueOf(Math.round(marks3.totalMarks)));
                                                boolean passed = marks3.score >= marks3.passMark;
                                                textViewScore3.setTextColor(passed ? getResources().getColor(R.color.colorPass) :
                                                        getResources().getColor(R.color.colorFail));
                                            } else {
                                                textViewScore3.setText(getString(R.string.absent_text));
                                                linearScore3.setBackgroundResource(R.color.colorFail);
                                                textViewScore3.setTextColor(getResources().getColor(R.color.colorTertiary));
                                                scoresDivider3.setVisibility(View.GONE);
                                                textViewTotalMarks3.setVisibility(View.GONE);
                                            }
                                        } else {
                                            linearScore3.setVisibility(View.GONE);
                                        }
                                    }
                                };

                                // Loads up to three marks of the subject off the main thread
                                Runnable marksRunnable = new Runnable() {
                                    Cursor marksCursor;

                                    @Override
                                    public void run() {
                                        float score = 0.0f;
                                        float passMark = 0.0f;
                                        int totalMarks = 0;
                                        Marks marks1 = null;
                                        Marks marks2 = null;
                                        Marks marks3 = null;
                                        // Asks for at most three marks of this subject and type.
                                        // Rows are read in the order the DAO returns them.
                                        marksCursor = schoolDao.getSubjectMarks(type, subjectId, 3);
                                        // The message is obtained from marksHandler, so it is
                                        // delivered to that handler on the main thread.
                                        Message message = marksHandler.obtainMessage();
                                        Bundle bundle = new Bundle();

                                        // An empty cursor fails here, and then each moveToNext
                                        // fails too. Missing rows leave their bundle key unset, so
                                        // the handler reads null and hides that block.
                                        if (marksCursor.moveToFirst()) {
                                            score = marksCursor.getFloat(marksCursor.getColumnIndex("iouter"));
                                            passMark = marksCursor.getFloat(marksCursor.getColumnIndex("werwsd"));
                                            // The total is rounded to a whole number before it is
                                            // stored, for example 49.6 becomes 50, while score and
                                            // pass mark stay as floats.
                                            totalMarks = Math.round(marksCursor.getFloat(marksCursor.getColumnIndex("uitre")));
                                            marks1 = new Marks(score, totalMarks, passMark);
                                            bundle.putSerializable("marks1", marks1);
                                        }

                                        if (marksCursor.moveToNext()) {
                                            score = marksCursor.getFloat(marksCursor.getColumnIndex("iouter"));
                                            passMark = marksCursor.getFloat(marksCursor.getColumnIndex("werwsd"));
                                            totalMarks = Math.round(marksCursor.getFloat(marksCursor.getColumnIndex("uitre")));
                                            marks2 = new Marks(score, totalMarks, passMark);
                                            bundle.putSerializable("marks2", marks2);
                                        }

                                        if (marksCursor.moveToNext()) {
                                            score = marksCursor.getFloat(marksCursor.getColumnIndex("iouter"));
                                            passMark = marksCursor.getFloat(marksCursor.getColumnIndex("werwsd"));
                                            totalMarks = Math.round(marksCursor.getFloat(marksCursor.getColumnIndex("uitre")));
                                            marks3 = new Marks(score, totalMarks, passMark);
                                            bundle.putSerializable("marks3", marks3);
                                        }

                                        // Closed before sending, since the bundle carries only
                                        // Marks objects and not the cursor.
                                        marksCursor.close();
                                        message.setData(bundle);
                                        marksHandler.sendMessage(message);
                                    }
                                };

                                // The tag is set before the thread starts, so that only this
                                // latest handler passes its own check. A handler from an earlier
                                // bind of a recycled row finds a different tag and returns.
                                textViewScore1.setTag(marksHandler);
                                Thread marksThread = new Thread(marksRunnable);
                                marksThread.start();

                                return view;
                            } catch (Exception ex) {
                                return view;
                            }
                        } else {
                            return view;
                        }
                    }

                    // The filter's cursor arrives here on the main thread, where getView and onItemClick read the field
                    @Override
                    public void changeCursor(Cursor cursor) {
                        // The field must change before super.changeCursor, which closes the old
                        // cursor and notifies the list, so that no redraw reads the closed one.
                        SchoolWorkListFragment.this.cursor = cursor;
                        super.changeCursor(cursor);
                    }
                };

                // Filter runs runQuery on its own worker thread, and the cursor it returns goes to
                // changeCursor.
                adapter.setFilterQueryProvider(new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery(CharSequence constraint) {
                        String query = constraint != null ? constraint.toString() : "";
                        return schoolDao.getGroupedSubjects(type, query);
                    }
                });

                setListAdapter(adapter);
                // Called again after every cursor swap so the list height follows the current row
                // count.
                AppUtil.setListViewHeightBasedOnChildren(getListView());
                AppUtil appUtil = new AppUtil(getContext());
                appUtil.bindHeaderView(view, "");
                // Lets typed text drive the adapter's Filter, which ends in the same runQuery path
                // as requery.
                getListView().setTextFilterEnabled(true);
                getListView().setFastScrollEnabled(true);
                getListView().setOnItemClickListener(SchoolWorkListFragment.this);

                // Started last because its response listener calls adapter.changeCursor, which
                // needs the adapter created above.
                saveSchoolWorks();
            }
        });
    }

    /**
     * Sets up the bridge, the DAO and preferences before any view exists, because onViewCreated
     * and onResume query schoolDao straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        serverBridge = new ServerBridge(getContext().getApplicationContext());
        schoolDao = new SchoolDao(getContext());
        utilityPreference = new UtilityPreference(getContext());
        final Bundle bundle = getArguments();

        // Without arguments, type keeps its default of 0.
        if (getArguments() != null) {
            type = bundle.getByte(ARG_WORK_TYPE);
        }
    }

    /**
     * Reloads the subjects on each resume so that fresh counts changed on the detail screen show
     * up, then applies the activity's current search text.
     */
    @Override
    public void onResume() {
        super.onResume();
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(new Callable<Cursor>() {
            @Override
            public Cursor call() {
                Cursor cursor = schoolDao.getGroupedSubjects(type, "");
                int count = cursor.getCount();
                cursor = schoolDao.getGroupedSubjects(type, "");
                return cursor;
            }
        }, new TaskRunner.Callback<Cursor>() {
            @Override
            public void onComplete(Cursor cursor) {
                SchoolWorkListFragment.this.cursor = cursor;
                // On the first resume the adapter may still be null if the first query has not
                // finished, and then nothing is swapped.
                if (SchoolWorkListFragment.this.cursor != null && adapter != null) {
                    SchoolWorkListFragment.this.cursor = schoolDao.getGroupedSubjects(type, "");
                    // Goes through the overridden changeCursor, which closes the previous cursor.
                    adapter.changeCursor(SchoolWorkListFragment.this.cursor);
                    adapter.notifyDataSetChanged();
                    AppUtil.setListViewHeightBasedOnChildren(getListView());
                }
            }
        });

        try {
            // Reapplies a non-empty search held in MainActivity.queryText, so that a filtered list
            // stays filtered after returning.
            if (!TextUtils.isEmpty(MainActivity.queryText)) {
                requery(MainActivity.queryText);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the details screen for the tapped subject and, at the same time, starts updateFresh
     * for it.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        try {
            // Positions the shared cursor on the tapped row. If the move fails, nothing happens;
            // exceptions are swallowed.
            if (cursor.moveToPosition(position)) {
                final int subjectId = cursor.getInt(cursor.getColumnIndex("mnbcvcds"));
                String subjectName = cursor.getString(cursor.getColumnIndex("vbfrt"));
                Intent intent = new Intent(getContext(), WorkDetailsActivity.class);
                intent.putExtra(ARG_SUBJECT_ID, subjectId);
                intent.putExtra(ARG_SUBJECT_NAME, subjectName);
                intent.putExtra(ARG_WORK_TYPE, type);

                // Runs on its own thread so that starting the activity does not wait on the bridge
                // call.
                Runnable runnable = () -> serverBridge.updateFresh(type, subjectId);
                Thread updateFreshThread = new Thread(runnable);
                updateFreshThread.start();

                startActivity(intent);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Requests school works from the server using the newest stored timestamp and saves the
     * response. If anything arrived, it reloads the subject list; request failures are only
     * logged.
     */
    public void saveSchoolWorks() {
        try {

            Response.Listener listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // A null context means the fragment is detached, so the response is
                        // neither saved nor shown.
                        if (getContext() != null) {
                            // The body is parsed as a JSON array of SchoolWork, and each item is
                            // passed to the DAO in one save call.
                            List<SchoolWork> loadedItems = Arrays.asList(GsonManager.getGson().fromJson(response, SchoolWork[].class));
                            schoolDao.save(loadedItems);

                            // An empty array leaves the current cursor in place. Otherwise the
                            // list is re-queried so new fresh counts and subjects appear.
                            if (loadedItems.size() > 0) {
                                if (context != null) {
                                    cursor = schoolDao.getGroupedSubjects(type, "");
                                    adapter.changeCursor(cursor);
                                    adapter.notifyDataSetChanged();
                                    AppUtil.setListViewHeightBasedOnChildren(getListView());
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, ex.toString());
                    }

                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley leaves networkResponse null when no response came back, such as on a
                    // timeout or with no connection, so only server replies have a body to log.
                    if (error.networkResponse != null) {
                        Log.d(TAG, new String(error.networkResponse.data));
                    }
                }
            };

            // The DAO's most recent timestamp is sent with the request, and TAG is passed along as
            // well.
            long timeStamp = schoolDao.getMostRecentTimeStamp();
            HttpSchoolWork.getSchoolWorks(getContext(), listener, errorListener, timeStamp, null, TAG);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Carries one mark from the loader thread to the row's handler inside a Bundle. A score of -1
     * means absent, and totalMarks holds the already rounded total.
     */
    private class Marks implements Serializable {

        float score;
        private float totalMarks;
        private float passMark;

        private Marks(float score, float totalMarks, float passMark) {
            this.passMark = passMark;
            this.score = score;
            this.totalMarks = totalMarks;
        }
    }
}
