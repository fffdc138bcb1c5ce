/*
 * Shows up to 256 colors from an int array as a 16×16 square grid, outlines one selected cell and
 * reports taps. onDraw, getColorAt and the tap handler all index the array as row * 16 + column;
 * the first coordinate is the row. Colors read through getColor have alpha removed, while onDraw
 * forces full alpha for drawing. Cell size is derived from the view width in the same way in
 * onDraw and in the tap handler, so the two must change together.
 */
package com.zalrolor.gba.emulator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zalrolor.gba.emulator.R;

public class PaletteView extends View {
    private OnColorClickListener onColorClickListener;
    /**
     * Stored as given, not copied, and null until setPalette; indexes past its length read as 0.
     */
    private int[] palette = null;
    private int backgroundColor = 0;
    /**
     * (row, column) of the outlined cell, or null when nothing is selected.
     */
    private Pair<Integer, Integer> selectedColor = null;
    private float mGapSize;
    private Paint mColorPaint;
    private Paint mSelectedPaint;
    private GestureDetector mBasicDetector;

    public PaletteView(Context context) {
        super(context);
        init(context);
    }

    public PaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PaletteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PaletteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void setPalette(int[] palette) {
        this.palette = palette;
        invalidate();
    }


    /**
     * Without a palette, a fresh zero-filled array of 256 is returned and not stored.
     */
    public int[] getPalette() {
        return palette == null ? new int[256] : palette;
    }

    /**
     * Returns RGB only, with the alpha byte masked off; no palette, or an out-of-range index,
     * gives 0.
     */
    public int getColor(int index) {
        if (palette != null && index >= 0 && index < palette.length) {
            return palette[index] & 0x00ffffff;
        }
        return 0;
    }


    /**
     * x is the row and y the column: (2, 3) reads index 35.
     */
    public int getColorAt(int x, int y) {
        int index = x * 16 + y;
        return getColor(index);
    }

    public void setSelectedColorAt(int x, int y) {
        selectedColor = new Pair<>(x, y);
        invalidate();
    }

    public void clearSelectedColor() {
        // Does not call invalidate, so the outline stays until the next redraw.
        selectedColor = null;
    }

    /**
     * With no selection, reports the color at index 0.
     */
    public int getSelectedColor() {
        if (selectedColor == null)
            return getColor(0);
        return getColorAt(selectedColor.first, selectedColor.second);
    }

    public Pair<Integer, Integer> getSelectedColorPosition() {
        if (selectedColor == null) return new Pair<>(0, 0);
        return selectedColor;
    }

    public void setOnColorClickListener(OnColorClickListener listener) {
        this.onColorClickListener = listener;
    }


    private void init(Context context) {

        // The gap is 2 dp; the selection stroke is half of that.
        mGapSize = 2 * context.getResources().getDisplayMetrics().density;
        mColorPaint = new Paint();
        mColorPaint.setStyle(Paint.Style.FILL);

        mSelectedPaint = new Paint();
        mSelectedPaint.setStyle(Paint.Style.STROKE);
        mSelectedPaint.setStrokeWidth(mGapSize / 2);
        mSelectedPaint.setColor(context.getResources().getColor(R.color.red_f4));
        backgroundColor = context.getResources().getColor(R.color.grey_9999);

        mBasicDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here lets the detector receive the rest of the gesture, which
                // onSingleTapConfirmed needs.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onColorClickListener == null) return false;

                // 17 gaps plus 16 cells fill the width, so cellSize is the cell side, as in onDraw.
                // With width 480 and gap 6: cellSize = (480 - 102) / 16 = 23.625. A tap at x = 40
                // gives (34 / 29.625) = 1.
                float gapsWidth = mGapSize * 16 + mGapSize;
                float cellSize = (getWidth() - gapsWidth) / 16;

                float x = e.getX();
                float y = e.getY();

                int column = (int) ((x - mGapSize) / (mGapSize + cellSize));
                int row = (int) ((y - mGapSize) / (mGapSize + cellSize));

                // The int cast truncates toward zero, so a tap inside the leading gap maps to cell
                // 0. This check rejects taps past the grid.
                if (column >= 16 || row >= 16 || column < 0 || row < 0) return false;

                // Row first, then column
                int color = getColor(row * 16 + column);

                // Passes row, column and the alpha-stripped color, matching the argument order of
                // setSelectedColorAt.
                onColorClickListener.onColorClick(row, column, color);

                return true;
            }
        });

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is returned, so the true from onDown keeps the event stream coming
        // to this view.
        return mBasicDetector.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The smaller of the two spec sizes is used, whatever the spec modes, so the view is
        // always square.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewSize = getWidth();
        canvas.drawColor(backgroundColor);
        // Same formula as the tap handler: 17 gaps plus 16 cells span the width.
        float cellSize = (viewSize - mGapSize * (16 + 1)) / 16;

        int selectedX = -1;
        int selectedY = -1;
        if (selectedColor != null) {
            selectedX = selectedColor.first;
            selectedY = selectedColor.second;
        }

        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                int index = x * 16 + y;
                int color = palette != null && index < palette.length ? palette[index] : 0;
                // Forces opaque drawing, so entries with zero alpha are still visible.
                color = color | 0xFF000000;
                mColorPaint.setColor(color);
                float l = mGapSize + y * (cellSize + mGapSize);
                float t = mGapSize + x * (cellSize + mGapSize);
                float r = l + cellSize;
                float b = t + cellSize;
                canvas.drawRect(l, t, r, b, mColorPaint);
                // The outline is drawn after the fill so it lies on top of the cell.
                if (selectedX == x && selectedY == y) {
                    canvas.drawRect(l, t, r, b, mSelectedPaint);
                }
            }
        }

    }


    public interface OnColorClickListener {
        /**
         * x is the row and y the column, as passed by the tap handler.
         */
        void onColorClick(int x, int y, int color);
    }

}
