/*
 * Lays three equally weighted NumberPickers side by side. setRange fills their ranges and
 * selection from epoch milliseconds, and the getters read the current wheel values back. Turning
 * the year or month wheel recomputes how many days the day wheel offers, and setRange does the
 * same itself.
 */
package com.caltedex.tools.top.component.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Year, month (1 to 12) and day wheels. The day wheel follows the month's length.
 */
public class DateWheelLayout extends LinearLayout {
    private final NumberPicker yearPicker, monthPicker, dayPicker;

    public DateWheelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        yearPicker = addPicker();
        monthPicker = addPicker();
        dayPicker = addPicker();
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        dayPicker.setMinValue(1);
        // Only year and month change a month's length. The listener ignores its arguments and
        // rebuilds from the wheels' current values.
        NumberPicker.OnValueChangeListener updateDays = (picker, oldVal, newVal) -> updateDayMax();
        yearPicker.setOnValueChangedListener(updateDays);
        monthPicker.setOnValueChangedListener(updateDays);
    }

    private NumberPicker addPicker() {
        NumberPicker picker = new NumberPicker(getContext());
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private void updateDayMax() {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time so only the set date counts. Calendar months start at 0,
        // hence the -1. February 2024 gives 29 and February 2023 gives 28.
        c.clear();
        c.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        dayPicker.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /**
     * The year wheel spans the years of startMillis to endMillis; defaultMillis is selected.
     */
    public void setRange(long startMillis, long endMillis, long defaultMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startMillis);
        // The year bounds are set before any value, so that defaultMillis's year falls inside the
        // range when it is selected.
        yearPicker.setMinValue(c.get(Calendar.YEAR));
        c.setTimeInMillis(endMillis);
        yearPicker.setMaxValue(c.get(Calendar.YEAR));
        c.setTimeInMillis(defaultMillis);
        yearPicker.setValue(c.get(Calendar.YEAR));
        monthPicker.setValue(c.get(Calendar.MONTH) + 1);
        // Called directly because setting values in code does not fire the change listener. The
        // day maximum must match the default month before its day, say 31, is selected.
        updateDayMax();
        dayPicker.setValue(c.get(Calendar.DAY_OF_MONTH));
    }

    public int getSelectedYear() {
        return yearPicker.getValue();
    }

    public int getSelectedMonth() {
        return monthPicker.getValue();
    }

    public int getSelectedDay() {
        return dayPicker.getValue();
    }
}
