/*
 * Shows the failed topics of one subject and topic type from a local database cursor, with
 * filtering by search text. The factory packs type, subject id and name into arguments, which
 * onCreate reads back before onCreateView opens the first cursor from SchoolDao. onActivityCreated
 * wraps that cursor in a SimpleCursorAdapter and installs a filter query provider, so requery runs
 * a filtered query and swaps the result in through changeCursor. onDestroyView closes both the
 * current cursor and the database.
 */
package com.dravator.softportals.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;

import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.SchoolDao;
import com.dravator.softportals.persistence.entities.SchoolWork;
import com.dravator.softportals.util.AppUtil;

/**
 * Fragment to show failed topics
 *
 */
public class FailedTopicsFragment extends ListFragment {

    private static final String ARG_TYPE = "type";
    private static final String ARG_SUBJECT_ID = "subject_id";
    private static final String ARG_SUBJECT_NAME = "subject_name";
    SimpleCursorAdapter adapter;
    SchoolDao dao;
    Cursor cursor;
    /**
     * Topic type compared against the SchoolWork constants; read from arguments in onCreate.
     */
    private byte type;
    private int subjectId;
    public FailedTopicsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param byteType Type of topic
     * @param subjectId           Subject id
     * @return A new instance of fragment FailedTopicsFragment.
     */
    public static FailedTopicsFragment newInstance(byte byteType, int subjectId, String subjectName) {
        FailedTopicsFragment fragment = new FailedTopicsFragment();
        Bundle args = new Bundle();
        args.putByte(ARG_TYPE, byteType);
        args.putInt(ARG_SUBJECT_ID, subjectId);
        args.putString(ARG_SUBJECT_NAME, subjectName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The DAO is made before the arguments are read and before onCreateView, which needs it
        // for the first query.
        dao = new SchoolDao(getActivity());
        if (getArguments() != null) {
            type = getArguments().getByte(ARG_TYPE);
            subjectId = getArguments().getInt(ARG_SUBJECT_ID);
            subjectName = getArguments().getString(ARG_SUBJECT_NAME);
        }
    }


    private String getHeaderText() {
        String headerText = "";
        switch (type) {
            case SchoolWork.TEST:
                headerText = subjectName + " tests";
                break;
            case SchoolWork.EXAM:
                headerText = subjectName + " exams";
                break;

        }
        return headerText;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        int[] viewIds = new int[]{R.id.textViewTitle, R.id.textViewSerialNumber};
        String[] columnNames = new String[]{"mnmbvgg"};
        // Built over the cursor field opened in onCreateView, which the fragment lifecycle runs
        // before onActivityCreated.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_failed_topic, cursor, columnNames, viewIds, 0) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View itemView = convertView;
                TextView title;
                TextView serialNumber;
                if(itemView==null){
                    itemView = getActivity().getLayoutInflater().inflate(R.layout.item_failed_topic, parent, false);
                }
                // Rows are bound by hand: the cursor field is moved to the row position and its
                // mnmbvgg column read, rather than relying on the adapter's column mapping.
                cursor.moveToPosition(position);
                title = itemView.findViewById(R.id.textViewTitle);
                serialNumber = itemView.findViewById(R.id.textViewSerialNumber);
                    title.setText(cursor.getString(cursor.getColumnIndex("mnmbvgg")));
                    // Numbers rows from one, so position 0 shows (1) and position 4 shows (5).
                    serialNumber.setText("(" + String.valueOf(position + 1) + ")");
                return itemView;
            }

            // The filter's cursor arrives here on the main thread, where getView reads the field
            @Override
            public void changeCursor(Cursor newCursor) {
                cursor = newCursor;
                super.changeCursor(newCursor);
            }
        };

        setListAdapter(adapter);
        AppUtil.setListViewHeightBasedOnChildren(getListView());
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Runs on the filter's worker thread; the cursor it returns is then passed to
                // changeCursor.
                return dao.getFailedTopics(type, subjectId, constraint.toString());
            }
        });
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Entry point for search text; filtering is asynchronous, so the list changes only after this
     * method has returned.
     */
    public void requery(String constraint) {
        ((SimpleCursorAdapter) getListView().getAdapter()).getFilter().filter(constraint);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cursor = dao.getFailedTopics(type, subjectId);
        View view = inflater.inflate(R.layout.listfragment_listview, container, false);
        TextView emptyView = view.findViewById(R.id.textViewEmpty);
        emptyView.setText("No failed topics");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes whichever cursor is current, whether opened in onCreateView or swapped in by
        // changeCursor, then the DAO's database.
        cursor.close();
        dao.getDb().close();
    }

    private String subjectName;


}
