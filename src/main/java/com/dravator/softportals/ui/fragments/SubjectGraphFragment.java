/*
 * Draws a bar chart of one subject's recent results as whole percentages, coloured by pass or
 * fail. newInstance stores the type, subject id and name as arguments, and onCreate reads them
 * back and opens a SchoolDao. onActivityCreated queries the subject's rows, turns each into a bar
 * and an x-axis label at the same index, and hands both to the chart found in onCreateView.
 * onDestroy closes the cursor and the database opened for the query.
 */
package com.dravator.softportals.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.SchoolDao;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SubjectGraphFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SubjectGraphFragment extends Fragment {
    private static final String ARG_TERM_ID = "term_id";
    private static final String ARG_SUBJECT_ID = "subject_id";
    private static final String ARG_SUBJECT_NAME = "subject_name";
    private static final String ARG_TYPE = "type";

    private int subjectId;
    private String subjectName;
    BarChart barChart;
    private byte type;
    SchoolDao schoolDao;
    Cursor cursor;

    public static SubjectGraphFragment newInstance(byte type, int subjectId, String subjectName) {
        SubjectGraphFragment fragment = new SubjectGraphFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SUBJECT_ID, subjectId);
        args.putString(ARG_SUBJECT_NAME, subjectName);
        args.putSerializable(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolDao = new SchoolDao(getActivity());
        if (getArguments() != null) {
            subjectId = getArguments().getInt(ARG_SUBJECT_ID);
            subjectName = getArguments().getString(ARG_SUBJECT_NAME);
            type = getArguments().getByte(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_subject_graph, container, false);
        barChart = view.findViewById(R.id.lineChart);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cursor.close();
        schoolDao.getDb().close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ArrayList<BarEntry> yvals = new ArrayList<>();

        String[] columns = new String[]{"iouter", "uitre", "lkhyrteswe"};
        // Rows come back sorted by "lkhyrteswe" descending, and bars follow cursor order, so the
        // leftmost bar is the row with the highest value in that column.
        cursor = schoolDao.getForSubject(type, subjectId, columns, "lkhyrteswe DESC", 7, null);
        int i = 0;
        ArrayList<String> labels = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                // Column 0 over column 1, rounded to a whole percent: 17 and 20 give 0.85 and a
                // bar of 85. Float division by zero gives Infinity or NaN rather than throwing, so
                // the catch skips only rows whose reads fail.
                float ratio = cursor.getFloat(0) / cursor.getFloat(1);
                float percentage = Math.round(ratio * 100);
                yvals.add(new BarEntry(percentage, i));
            } catch (Exception ignore) {
                // A skipped row does not advance i, so bar indexes and labels stay aligned.
                continue;
            }
            String date = cursor.getString(2);
            // Keeps the text before the first comma, so "A,B" becomes "A".
            date = date.substring(0, date.indexOf(","));

            // Mark a repeated label so the two bars can be told apart
            if (labels.contains(date)) {
                labels.add(date + "₂");
            } else {
                labels.add(date);
            }
            i++;
        }

        // Colours each bar by the value at its x index: 50 or more uses the pass colour, so 50
        // passes and 49 fails.
        BarDataSet bardataset = new BarDataSet(yvals, subjectName) {
            @Override
            public int getColor(int index) {
                if (getEntryForXIndex(index).getVal() >= 50) {
                    return getResources().getColor(R.color.colorPass);
                }
                return getResources().getColor(R.color.colorFail);
            }
        };


        final ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(bardataset);

        // Labels and entries share index i, so label n sits under bar n.
        BarData data = new BarData(labels, dataSets);
        barChart.getXAxis().setDrawLabels(true);
        barChart.setData(data);
        barChart.setDrawValueAboveBar(true);
        // The bars grow upward over 2000 ms.
        barChart.animateY(2000);
        barChart.setDescription("");
        barChart.setDrawGridBackground(false);

        barChart.invalidate();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
