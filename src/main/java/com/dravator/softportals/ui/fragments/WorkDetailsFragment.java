/*
 * Shows one subject's school-work entries of a single kind as a filterable list and lets the user
 * delete several at once. The fragment's arguments fix the work kind, subject id and name;
 * onCreateView opens the data access object, queries the subject's rows and builds a cursor
 * adapter whose getView fills each row by hand. onActivityCreated attaches that adapter and turns
 * on modal multi-select, whose delete action removes the checked rows by id and reloads the list.
 * The cursor field is shared by getView, the filter, the delete path and onDestroyView, and it is
 * replaced whenever the adapter's cursor changes.
 */
package com.dravator.softportals.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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
import android.widget.FilterQueryProvider;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;

import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.SchoolDao;
import com.dravator.softportals.persistence.entities.SchoolWork;
import com.dravator.softportals.ui.MainActivity;
import com.dravator.softportals.util.AppUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * A list fragment that is also its own multi-choice listener, so the list's contextual action mode
 * calls back into the methods below.
 */
public class WorkDetailsFragment extends ListFragment implements
        AbsListView.MultiChoiceModeListener {

    private static final String TAG = "WorkDetailsFragment";
    SimpleCursorAdapter adapter;
    /**
     * The cursor currently shown; getView and the delete dialog position it by list index, so it
     * must stay the same cursor the adapter holds.
     */
    Cursor cursor;
    /**
     * Created in onCreateView and used for the query, filtering and deletes; its database is
     * closed in onDestroyView.
     */
    SchoolDao schoolDao;
    /**
     * The queried columns: "_id" followed by every projection entry.
     */
    String[] columns;

    /**
     * Parallel to ids: the column at index i is bound to the view id at the same index, so both
     * arrays must keep the same length and order.
     */
    private static final String[] projection = new String[]{
            "mnmbvgg",
            "iouter",
            "uitre",
            "iouter",
            "uitre",
            "werwsd",
            "mnhyter",
            "mkjhgnq",
            "qaswqas",
            "lkhyrteswe",
            "snmbbgtre",
            "qazxsdc",
            "poiiokjyui",
            "kjhgty",
            "mnbvcvbn"
    };

    /**
     * Target views in R.layout.item_work_details, one for each projection entry at the same index.
     */
    private static final int[] ids = new int[]{
            R.id.textViewTitle,
            R.id.textViewScoreLarge,
            R.id.textViewTotalMarksLarge,
            R.id.textViewScoreLarge,
            R.id.textViewTotalMarksLarge,
            R.id.textViewPassMark,
            R.id.textViewPosition,
            R.id.textViewAverageScore,
            R.id.textViewPercentageAbove,
            R.id.textViewWorkDate,
            R.id.textViewPercentageAtPar,
            R.id.textViewPercentageBelow,
            R.id.textViewTotalStudents,
            R.id.textViewHighestScore,
            R.id.textViewPassedCount
    };

    /**
     * One long-style date format, used both to parse the stored date text and to print it again.
     */
    private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

    /**
     * The work kind, compared with the SchoolWork constants in getSchoolWorkTypeLabel and passed
     * to every query.
     */
    private byte type;
    /**
     * Root view from onCreateView, kept so onActivityCreated can bind the header into it.
     */
    private View view;
    String subjectName;

    private int subjectId;

    /**
     * Builds the fragment with its arguments bundle; the keys here must match those read back in
     * onCreate.
     */
    public static WorkDetailsFragment newInstance(byte type, int subjectId, String subjectName) {
        WorkDetailsFragment fragment = new WorkDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("subject_id", subjectId);
        args.putString("subject_name", subjectName);
        args.putByte("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults: type and subjectId are 0 and
        // subjectName is null.
        if (getArguments() != null) {
            type = getArguments().getByte("type");
            subjectId = getArguments().getInt("subject_id");
            subjectName = getArguments().getString("subject_name");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the cursor opened in onCreateView, or its latest replacement, and then the
        // database behind schoolDao.
        cursor.close();
        schoolDao.getDb().close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter already exists here because onCreateView runs before onActivityCreated.
        setListAdapter(adapter);
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(this);
        // Writes the label into the header of the view inflated in onCreateView.
        new AppUtil(getActivity()).bindHeaderView(view, getSchoolWorkTypeLabel());
        // Typing into the list sends the text to the adapter's filter, which ends up in runQuery
        // below.
        getListView().setTextFilterEnabled(true);
        getListView().setFastScrollEnabled(true);

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Joins the subject name with a plural word for the work kind, such as "Maths Tests" for a
     * TEST fragment.
     */
    private String getSchoolWorkTypeLabel() {
        String label;

        switch (type) {

            case SchoolWork.HOMEWORK:
                label = subjectName + " Homework";
                break;
            case SchoolWork.CLASSWORK:
                label = subjectName + " Classwork";
                break;
            case SchoolWork.TEST:
                label = subjectName + " Tests";
                break;
            case SchoolWork.EXAM:
                label = subjectName + " Exams";
                break;
            // Any type other than the four constants gives an empty header label.
            default:
                label = "";
        }
        return label;
    }

    /**
     * Adds an English ordinal suffix from the last digit, with 11, 12 and 13 taking "th": 21 gives
     * "21st", 12 gives "12th" and 40 gives "40th".
     */
    private String formatPosition(int position) {
        String positionSpecifier;
        String input = String.valueOf(position);
        if (position == 11 || position == 12 || position == 13) {
            positionSpecifier = "th";
        } else if (input.endsWith("1")) {
            positionSpecifier = "st";
        } else if (input.endsWith("2")) {
            positionSpecifier = "nd";
        } else if (input.endsWith("3")) {
            positionSpecifier = "rd";
        } else {
            positionSpecifier = "th";
        }
        return position + positionSpecifier;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        schoolDao = new SchoolDao(getActivity());

        // Shifts the projection one place right so "_id" sits at index 0; SimpleCursorAdapter
        // needs a column named "_id" in its cursor.
        columns = new String[projection.length + 1];
        columns[0] = "_id";

        for (int i = 1; i < columns.length; i++) {
            columns[i] = projection[i - 1];
        }

        // Initial load with no filter text, sorted by two columns in descending order; the same
        // sort string is used again by the filter and after deletes.
        cursor = schoolDao.getForSubject(type, subjectId, columns,
                "oiutyuyt DESC,lkhyrteswe DESC", null);

        // The from/to arrays only set up the standard binding; getView below overrides it and
        // fills every view itself.
        adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.item_work_details, cursor, projection, ids, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row;
                // A fresh row is inflated for each position, so visibilities and backgrounds set
                // for one item never carry over to another.
                row = getActivity().getLayoutInflater().inflate(R.layout.item_work_details, parent, false);
                try {
                    final TableLayout tableWorkStat = row.findViewById(R.id.tableStat);
                    final TextView textViewAbsent = row.findViewById(R.id.textViewAbsent);

                    // Defaults for an item with a score; the absent branch below reverses all
                    // three.
                    textViewAbsent.setVisibility(View.GONE);
                    tableWorkStat.setVisibility(View.VISIBLE);

                    View layoutLargeScores = row.findViewById(R.id.layoutLargeScores);

                    layoutLargeScores.setVisibility(View.VISIBLE);

                    // The adapter's positions match the cursor's rows, so position i reads cursor
                    // row i.
                    cursor.moveToPosition(position);

                    TextView textViewWorkDate = row.findViewById(R.id.textViewWorkDate);
                    TextView textViewEntryTitle = row.findViewById(R.id.textViewTitle);
                    TextView textViewTotalStudents = row.findViewById(R.id.textViewTotalStudents);
                    TextView textViewPosition = row.findViewById(R.id.textViewPosition);

                    TextView textViewLargeScore = row.findViewById(R.id.textViewScoreLarge);
                    TextView textViewTotalLargeMarks = row.findViewById(R.id.textViewTotalMarksLarge);
                    TextView textViewAverageScore = row.findViewById(R.id.textViewAverageScore);

                    TextView textViewPassMark = row.findViewById(R.id.textViewPassMark);
                    TextView textViewPercentageAbove = row.findViewById(R.id.textViewPercentageAbove);
                    TextView textViewPercentageBelow = row.findViewById(R.id.textViewPercentageBelow);
                    TextView textViewPercentageAtPar = row.findViewById(R.id.textViewPercentageAtPar);
                    TextView textViewHighestScore = row.findViewById(R.id.textViewHighestScore);
                    TextView textViewPassedCount = row.findViewById(R.id.textViewPassedCount);

                    String workDate = cursor.getString(cursor
                            .getColumnIndex("lkhyrteswe"));

                    try {
                        // The stored text must be in the same long date format for the parse to
                        // work; otherwise the date view is left empty and the error is logged.
                        Date date = dateFormat.parse(workDate);
                        textViewWorkDate.setText(dateFormat.format(date));
                    } catch (ParseException e) {
                        textViewWorkDate.setText("");
                        Log.d(TAG, e.getMessage());
                    }

                    try {
                        String title = cursor.getString(cursor
                                .getColumnIndex("mnmbvgg"));

                        textViewEntryTitle.setText(title);

                        final float passMark = cursor.getFloat(cursor
                                .getColumnIndex("werwsd"));
                        // Rounded to a whole number for display; for example, 49.6 becomes 50.
                        final int totalMarks = Math.round(cursor.getFloat(cursor
                                .getColumnIndex("uitre")));

                        final float score = cursor.getFloat(cursor
                                .getColumnIndex("iouter"));

                        // A score of -1 marks the entry as absent: only the absent text is shown
                        // and none of the statistics are read.
                        if (score == -1) {
                            textViewAbsent.setVisibility(View.VISIBLE);
                            tableWorkStat.setVisibility(View.GONE);
                            layoutLargeScores.setVisibility(View.GONE);
                            return row;
                        }

                        Integer totalStudents = cursor.getInt(cursor
                                .getColumnIndex("poiiokjyui"));

                        // The same -1 marks each missing statistic; its table row is made visible
                        // only when a real value is present.
                        if (totalStudents != -1) {

                            textViewTotalStudents.setText(String.valueOf(totalStudents));
                            row.findViewById(R.id.tableRowTotalStudents).setVisibility(View.VISIBLE);
                        }

                        Integer studentPosition = cursor.getInt(cursor
                                .getColumnIndex("mnhyter"));

                        if (studentPosition != -1) {
                            String positionWithSpecifier = formatPosition(studentPosition);
                            textViewPosition.setText(positionWithSpecifier);
                            row.findViewById(R.id.tableRowPosition).setVisibility(View.VISIBLE);
                        }

                        Integer passedCount = cursor.getInt(cursor
                                .getColumnIndex("qaswqas"));

                        // A percentage needs both a count and the class size; for example, 7 of 20
                        // gives round(0.35 × 100) = 35 and the text "7 (35%) ". A class size of
                        // zero is a float division, so it gives no exception.
                        if (passedCount != -1 && totalStudents != -1) {

                            int passedPercentage = Math.round(((float) passedCount / (float) totalStudents) * 100f);

                            textViewPercentageAbove.setText(passedCount + " (" + passedPercentage + "%) ");
                            row.findViewById(R.id.tableRowScoresAbove).setVisibility(View.VISIBLE);
                        }

                        Integer failedCount = cursor.getInt(cursor
                                .getColumnIndex("qazxsdc"));

                        if (failedCount != -1 && totalStudents != -1) {

                            int failedPercentage = Math.round(((float) failedCount / (float) totalStudents) * 100f);

                            textViewPercentageBelow.setText(failedCount + " (" + failedPercentage + "%) ");
                            row.findViewById(R.id.tableRowScoresBelow).setVisibility(View.VISIBLE);
                        }

                        Integer scoresAtPassScore = cursor.getInt(cursor
                                .getColumnIndex("snmbbgtre"));

                        if (scoresAtPassScore != -1 && totalStudents != -1) {

                            int scoresAtPassScorePercentage =
                                    Math.round(((float) scoresAtPassScore / (float) totalStudents) * 100f);

                            textViewPercentageAtPar.setText(scoresAtPassScore + "  (" + scoresAtPassScorePercentage + "%) ");
                            row.findViewById(R.id.tableRowScoresAtPar).setVisibility(View.VISIBLE);
                        }

                        Integer passedAlsoCount = cursor.getInt(cursor
                                .getColumnIndex("mnbvcvbn"));

                        if (passedAlsoCount != -1 && totalStudents != -1) {

                            int passedAlsoPercentage =
                                    Math.round(((float) passedAlsoCount / (float) totalStudents) * 100f);

                            textViewPassedCount.setText(passedAlsoCount + "  (" + passedAlsoPercentage + "%) ");
                            row.findViewById(R.id.tableRowPassedCount).setVisibility(View.VISIBLE);
                        }

                        // Rounded before the -1 check, so a stored -1.0 is still treated as
                        // missing.
                        int highestScore = Math.round(cursor.getFloat(cursor
                                .getColumnIndex("kjhgty")));

                        if (highestScore != -1) {
                            textViewHighestScore.setText(String.valueOf(highestScore));
                            row.findViewById(R.id.tableRowHighestScore).setVisibility(View.VISIBLE);
                        }

                        int average = Math.round(cursor.getFloat(cursor
                                .getColumnIndex("mkjhgnq")));

                        if (average != -1) {
                            textViewAverageScore.setText(String.valueOf(average));
                            row.findViewById(R.id.tableRowAverageScore).setVisibility(View.VISIBLE);
                        }

                        // Removes a trailing ".0" so whole scores print as integers: 7.0 shows as
                        // "7", while 7.5 stays "7.5".
                        String scoreAsString = String.valueOf(score);
                        String scoreText = scoreAsString.endsWith(".0") ?
                                scoreAsString.substring(0, scoreAsString.lastIndexOf(".0")) : scoreAsString;
                        textViewLargeScore.setText(scoreText);
                        textViewTotalLargeMarks.setText(String.valueOf(totalMarks));

                        String passMarkAsString = String.valueOf(passMark);
                        String passMarkText = passMarkAsString.endsWith(".0") ?
                                passMarkAsString.substring(0, passMarkAsString.lastIndexOf(".0")) : passMarkAsString;
                        textViewPassMark.setText(passMarkText);

                        // A score equal to the pass mark counts as a pass and gets the pass
                        // background.
                        if (score < passMark) {
                            row.findViewById(R.id.layoutLargeScores).setBackgroundResource(R.drawable.fail_background);
                        } else {
                            row.findViewById(R.id.layoutLargeScores).setBackgroundResource(R.drawable.pass_background);
                        }

                        // Collects only the statistic rows that ended up visible, so the stripes
                        // follow the rows on screen and not the layout order.
                        final ArrayList<TableRow> alteredRows = new ArrayList<>();

                        for (int i = 0; i < tableWorkStat.getChildCount(); i++) {
                            TableRow tableRow = (TableRow) tableWorkStat.getChildAt(i);
                            if (tableRow.getVisibility() != View.GONE) {
                                alteredRows.add(tableRow);
                            }
                        }

                        // Visible rows 0, 2, 4 and so on get the alternate colour, and the rows
                        // between them keep their own background.
                        for (int i = 0; i < alteredRows.size(); i++) {
                            TableRow tableRow = alteredRows.get(i);
                            if (i % 2 == 0) {
                                tableRow.setBackgroundResource(R.color.altRow);
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    // The row is returned as filled so far.
                }
                return row;
            }

            // The filter's cursor arrives here on the main thread, where getView and the delete read the field
            @Override
            public void changeCursor(Cursor newCursor) {
                // The field is updated before super.changeCursor closes the old cursor, so getView
                // and the delete code never read a closed cursor.
                cursor = newCursor;
                super.changeCursor(newCursor);
            }
        };

        // Re-runs the subject query with the filter text.
        adapter
                .setFilterQueryProvider(new FilterQueryProvider() {
                    // Runs the same subject query as onCreateView with the typed text as the last
                    // argument; the cursor it returns reaches the adapter through changeCursor.
                    public Cursor runQuery(CharSequence partialName) {
                        return schoolDao.getForSubject(type, subjectId, columns,
                                "oiutyuyt DESC,lkhyrteswe DESC",
                                partialName.toString());
                    }
                });

        // Only the list layout is inflated here; the list itself is set up later in
        // onActivityCreated.
        view = inflater.inflate(R.layout.list_fragment, container, false);
        return view;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position,
                                          long id, boolean checked) {

        // Recounts the checked items on every change, so the title stays right after both checking
        // and unchecking.
        int checkedCount = getListView().getCheckedItemCount();
        mode.setTitle(String.format("%d selected", checkedCount));

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        // Returning true starts the action mode with the list-management menu.
        inflater.inflate(R.menu.menu_manage_list_items, menu);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        // Read when the action item is tapped, before the dialog opens, so the delete acts on the
        // selection as it was at that moment.
        final SparseBooleanArray selectedItems = getListView()
                .getCheckedItemPositions();

        String title = "Confirm delete";
        String message = "The selected item(s) will be deleted";

        AppUtil.OkCancelDialogFragment dialog = AppUtil.OkCancelDialogFragment
                .newInstance(getContext(), title, message,
                        new AppUtil.DialogChoiceListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the delete menu item does anything; other items just close
                                // the dialog.
                                if (item.getItemId() == R.id.menu_item_delete) {
                                    int count = 0;
                                    // Goes through every list position and deletes the checked
                                    // ones, using each row's "_id" from the cursor.
                                    for (int i = 0; i < getListView().getCount(); i++) {
                                        if (selectedItems.get(i)) {
                                            cursor.moveToPosition(i);

                                            // Only results above zero are counted as successful
                                            // deletes, and that count is shown in the message.
                                            long result = schoolDao
                                                    .delete(cursor.getInt(cursor.getColumnIndex("_id")));
                                            if (result > 0) {
                                                count++;
                                            }
                                        }
                                    }
                                    if (count > 0) {

                                        // Reloads without any filter text, so an active filter is
                                        // dropped after a delete.
                                        cursor = schoolDao.getForSubject(type, subjectId, columns,
                                                "oiutyuyt DESC,lkhyrteswe DESC", null);

                                        // Goes through the override above, which stores the cursor
                                        // again and closes the one used during the deletes.
                                        adapter.changeCursor(cursor);
                                        adapter.notifyDataSetChanged();
                                        String message = String.format(
                                                getString(R.string.msg_items_deleted),
                                                count);
                                        Toast.makeText(getActivity(),
                                                message,
                                                Toast.LENGTH_SHORT).show();

                                        // When nothing of this kind is left for the subject, the
                                        // app returns to MainActivity.
                                        if (cursor.getCount() == 0) {
                                            startActivity(new Intent(getActivity(), MainActivity.class));
                                        }
                                    } else {
                                        String message = getString(R.string.msg_items_delete_fail);
                                        Toast.makeText(getActivity(), message,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }, null);

        // Nothing is deleted until the user confirms in this dialog; cancelling leaves the data
        // unchanged.
        dialog.show(getFragmentManager(), "delete_work");

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    /**
     * Filters through the adapter attached to the list, so it has the same effect as typing in the
     * list; it needs the view and adapter from onActivityCreated.
     */
    public void requery(String query) {
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListView()
                .getAdapter();

        adapter.getFilter().filter(query);
    }
}
