/*
 * A bottom-sheet style dialog with hour, minute and second wheels. The setters only store the
 * title, starting time and listener in fields. onCreate reads them when it builds the views. The
 * OK button reports the wheel values to the listener, and Cancel only dismisses.
 */
package com.caltedex.tools.top.component.wheel;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.caltedex.tools.top.component.R;

public class TimePickerDialog extends Dialog {
    private NumberPicker npHour, npMinute, npSecond;
    private OnTimeSelectedListener onTimePickedListener;
    private String titleText = null;
    /**
     * Starting wheel values; each stays 0 until setTime is called.
     */
    private int hour, minute, second;

    public interface OnTimeSelectedListener {
        /**
         * @param hour 0 to 23
         */
        void onTimeSelected(int hour, int minute, int second);
    }

    public TimePickerDialog(Context context) {
        super(context, R.style.DatePickerBottomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_time_picker);
        Window window = getWindow();
        if (window != null) {
            // Full width and pinned to the bottom, so the dialog spans the screen along its lower
            // edge.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        if (titleText != null) {
            ((TextView) findViewById(R.id.tv_title)).setText(titleText);
        }
        npHour = initPicker(R.id.np_hour, 23, hour);
        npMinute = initPicker(R.id.np_minute, 59, minute);
        npSecond = initPicker(R.id.np_second, 59, second);
        findViewById(R.id.tv_cancel).setOnClickListener(view -> dismiss());
        findViewById(R.id.tv_ok).setOnClickListener(view -> {
            // The wheel values are read after dismiss(); dismissing hides the dialog but keeps its
            // views, so the listener gets the values last shown.
            dismiss();
            if (onTimePickedListener != null) {
                onTimePickedListener.onTimeSelected(npHour.getValue(), npMinute.getValue(), npSecond.getValue());
            }
        });
    }

    private NumberPicker initPicker(int id, int max, int value) {
        NumberPicker picker = findViewById(id);
        // Only the maximum is set, so each wheel starts at NumberPicker's default minimum of 0.
        // The value is set after the maximum so that it can fall inside the range.
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }

    /**
     * Takes effect when the dialog is first shown.
     */
    public void setTitleText(String text) {
        titleText = text;
    }

    /**
     * Takes effect when the dialog is first shown.
     */
    public void setTime(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public void setOnTimePickedListener(OnTimeSelectedListener onTimePickedListener) {
        this.onTimePickedListener = onTimePickedListener;
    }
}
