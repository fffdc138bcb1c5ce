/*
 * Shows a bottom-anchored, full-width dialog where the user picks a year, month and day on a
 * DateWheelLayout, and reports the result through callbacks. The text and range setters can be
 * called before or after the dialog is shown. They save their values in fields, apply them at once
 * if the views already exist, and onCreate re-applies the saved values once the layout is
 * inflated. Confirm dismisses the dialog and then passes the wheel's selected year, month and day
 * to the date listener. Cancel dismisses it and then runs the unselected Runnable.
 */
package com.caltedex.tools.top.component.wheel;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.caltedex.tools.top.component.R;
import com.caltedex.tools.top.component.utils.DimensionUtils;

public class DatePickerDialog extends Dialog {
    private TextView tvTitle, tvCancel, tvOk;
    private DateWheelLayout dateWheelLayout;
    private OnDateSelectedListener onDatePickedListener;
    private Runnable onDateUnselectedListener;
    private Long startTime = null;
    private Long endTime = null;
    private Long defaultTime = null;
    private String titleText = null;
    private String cancelText = null;
    private String okText = null;

    public DatePickerDialog(Context context) {
        super(context, R.style.DatePickerBottomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_picker);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        dateWheelLayout = findViewById(R.id.date_wheel_layout);
        // setRange always assigns all three fields together, so a non-null startTime means endTime
        // and defaultTime are non-null too and can be unboxed safely here.
        if (startTime != null) {
            setRange(startTime, endTime, defaultTime);
        }
        // Listeners are read when the click happens, so they may be set at any time before the
        // user taps.
        findViewById(R.id.tv_cancel).setOnClickListener(view -> {
            this.dismiss();
            if (this.onDateUnselectedListener != null) {
                this.onDateUnselectedListener.run();
            }
        });
        findViewById(R.id.tv_ok).setOnClickListener(view -> {
            this.dismiss();
            if (onDatePickedListener != null) {
                onDatePickedListener.onDateSelected(dateWheelLayout.getSelectedYear(), dateWheelLayout.getSelectedMonth(), dateWheelLayout.getSelectedDay());
            }
        });
        // The title, cancel and OK views are looked up only here, so the setters below now reach
        // the views; a stored null text leaves the layout's own text in place.
        tvTitle = findViewById(R.id.tv_title);
        tvCancel = findViewById(R.id.tv_cancel);
        tvOk = findViewById(R.id.tv_ok);
        setTitleText(titleText);
        setCancelText(cancelText);
        setOkText(okText);
        // This must run after the three TextView fields are assigned, since applyScaledDensity
        // calls them without null checks.
        applyScaledDensity();
    }

    /**
     * Saves the text for onCreate when called before the dialog is shown; passing null clears the
     * saved value but leaves the current view text unchanged.
     */
    public void setTitleText(String text) {
        titleText = text;
        if (tvTitle != null && text != null) {
            tvTitle.setText(text);
        }
    }

    public void setCancelText(String text) {
        cancelText = text;
        if (tvCancel != null && text != null) {
            tvCancel.setText(text);
        }
    }

    public void setOkText(String text) {
        okText = text;
        if (tvOk != null && text != null) {
            tvOk.setText(text);
        }
    }

    private void applyScaledDensity() {
        Context context = getContext();
        int paddingSmall = DimensionUtils.dp2px(context, 8f);
        int paddingTitle = DimensionUtils.dp2px(context, 15f);
        int textSizeOk = DimensionUtils.dp2px(context, 17f);
        int textSizeTitle = DimensionUtils.dp2px(context, 18f);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTitle);
        tvTitle.setPadding(0, paddingTitle, 0, paddingTitle);
        tvCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, paddingTitle);
        tvOk.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeOk);
        tvOk.setPadding(0, paddingSmall, 0, paddingSmall);
    }

    public void setOnDatePickedListener(OnDateSelectedListener onDatePickedListener) {
        this.onDatePickedListener = onDatePickedListener;
    }

    public void setOnDateUnselectedListener(Runnable onDateUnselectedListener) {
        this.onDateUnselectedListener = onDateUnselectedListener;
    }

    /**
     * Before onCreate, dateWheelLayout is still null, so the range is only stored here and later
     * forwarded from onCreate.
     */
    public void setRange(long startTime, long endTime, long defaultTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.defaultTime = defaultTime;
        if (dateWheelLayout != null) {
            dateWheelLayout.setRange(startTime, endTime, defaultTime);
        }
    }
}
