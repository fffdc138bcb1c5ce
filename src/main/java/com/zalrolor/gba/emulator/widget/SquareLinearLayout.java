/*
 * A LinearLayout that measures normally, then measures again with both sides set to the larger
 * measured side.
 */
package com.zalrolor.gba.emulator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {
    public SquareLinearLayout(Context context) {
        this(context, null);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        // Both specs carry the same EXACTLY mode bits, so comparing the packed ints compares
        // sizes. A 300 × 200 result re-measures as 300 × 300.
        int sizeSpec = Math.max(w, h);
        super.onMeasure(sizeSpec, sizeSpec);
    }
}
