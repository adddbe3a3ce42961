/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves.
 * A bar chart view, inflated from a layout. It draws the BarData it is given: one bar per entry at
 * its x position, the tallest entry filling the height, each bar in the colour its data set's
 * getColor(index) returns, the value above each bar when asked, and the x labels under the bars.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Extends a plain View and draws no y axes or legend, unlike MPAndroidChart, whose bar chart draws
 * both by default.
 */
public class BarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private BarData data;
    private boolean drawValueAboveBar = true;
    private boolean drawGridBackground = true;
    private String description = "Description";
    /**
     * Fraction of each bar's height drawn, raised from 0 to 1 by animateY.
     */
    private float phaseY = 1f;

    public BarChart(Context context) {
        super(context);
        init();
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        gridPaint.setColor(Color.rgb(240, 240, 240));
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /**
     * Grows the bars from the bottom to their full height over the given milliseconds.
     */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = textPaint.getFontSpacing();
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop() + textHeight;
        float bottom = getHeight() - getPaddingBottom() - 2 * textHeight;
        if (right <= left || bottom <= top) {
            return;
        }
        if (drawGridBackground) {
            canvas.drawRect(left, top, right, bottom, gridPaint);
        }
        if (description != null && description.length() > 0) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, right, getHeight() - getPaddingBottom() - textPaint.descent(), textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
        if (data == null) {
            return;
        }

        List<String> labels = data.getXVals();
        int slots = labels.size();
        float max = 0;
        for (BarDataSet dataSet : data.getDataSets()) {
            for (BarEntry entry : dataSet.getYVals()) {
                slots = Math.max(slots, entry.getXIndex() + 1);
                max = Math.max(max, entry.getVal());
            }
        }
        if (slots == 0) {
            return;
        }
        float slotWidth = (right - left) / slots;
        int setCount = data.getDataSets().size();
        float barWidth = slotWidth * 0.7f / Math.max(setCount, 1);

        for (int s = 0; s < setCount; s++) {
            BarDataSet dataSet = data.getDataSets().get(s);
            List<BarEntry> entries = dataSet.getYVals();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry entry = entries.get(i);
                float barLeft = left + entry.getXIndex() * slotWidth + slotWidth * 0.15f + s * barWidth;
                // Negative values get no height and the tallest bar fills the whole height in this
                // stub, unlike MPAndroidChart, which draws negative bars below zero and leaves
                // space above the top.
                float height = max > 0 ? Math.max(entry.getVal(), 0) / max * (bottom - top) * phaseY : 0;
                barPaint.setColor(dataSet.getColor(i));
                canvas.drawRect(barLeft, bottom - height, barLeft + barWidth, bottom, barPaint);
                // When drawValueAboveBar is false this stub draws no values, unlike
                // MPAndroidChart, which draws them inside the bars.
                if (drawValueAboveBar) {
                    canvas.drawText(formatValue(entry.getVal()), barLeft + barWidth / 2,
                            bottom - height - textPaint.descent(), textPaint);
                }
            }
        }

        if (xAxis.isDrawLabelsEnabled()) {
            for (int i = 0; i < labels.size(); i++) {
                canvas.drawText(labels.get(i), left + i * slotWidth + slotWidth / 2,
                        bottom + textHeight, textPaint);
            }
        }
    }

    private static String formatValue(float value) {
        if (value == Math.round(value)) {
            return String.valueOf(Math.round(value));
        }
        return String.format("%.1f", value);
    }
}
