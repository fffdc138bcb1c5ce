/*
 * Paints a white and light-grey checkerboard behind the image so that transparent pixels of the
 * drawable show up as a pattern. The cell size comes from android:dashWidth or from setDashWidth.
 * onDraw lays the grid down before the normal ImageView drawing, so the image covers it.
 */
package com.zalrolor.gba.emulator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.caltedex.tools.top.component.utils.DimensionUtils;

/**
 * 支持显示透明区域的 ImageView
 */
public class AlphaVisibleImageView extends AppCompatImageView {
    private final Paint whitePaint = new Paint();
    private final Paint greyPaint = new Paint();
    private int dashWidth = 10;

    public AlphaVisibleImageView(Context context) {
        this(context, null);
    }

    public AlphaVisibleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphaVisibleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.dashWidth});
        // The cell size in pixels comes from the android:dashWidth dimension, defaulting to 5 dp.
        // This replaces the field's initial 10.
        dashWidth = typedArray.getDimensionPixelSize(0, DimensionUtils.dp2px(context, 5.0F));
        typedArray.recycle();

        whitePaint.setColor(Color.WHITE);
        greyPaint.setColor(0xFFCCCCCC);
    }

    /**
     * Redraws with the new cell size at once; the value must be positive, because the grid loops
     * advance by it.
     */
    public void setDashWidth(int dashWidth) {
        this.dashWidth = dashWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawAlphaGrid(canvas);
        super.onDraw(canvas);
    }

    /**
     * Cells are laid from the top-left corner, and the last row and column can extend past the
     * view edge; a width of 25 with 10-pixel cells draws cells at 0, 10 and 20.
     */
    private void drawAlphaGrid(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        boolean rowStartsWhite = true;
        for (int y = 0; y < height; y += dashWidth) {
            boolean isWhite = rowStartsWhite;
            for (int x = 0; x < width; x += dashWidth) {
                canvas.drawRect(x, y, x + dashWidth, y + dashWidth, isWhite ? whitePaint : greyPaint);
                isWhite = !isWhite;
            }
            // Flipping the starting colour on each row offsets neighbouring rows, which turns
            // stripes into a checkerboard.
            rowStartsWhite = !rowStartsWhite;
        }
    }
}
