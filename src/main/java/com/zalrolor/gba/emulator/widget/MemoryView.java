/*
 * Shows emulator memory as a hex dump that can be scrolled, tapped and edited. Each draw reads
 * rows of 8 bytes in portrait or 16 in landscape, starting at romStartOffset, until the view is
 * full. It stores those rows in visibleDataList and sets romEndOffset from them. Taps are mapped
 * back to an offset through the stored rows, then reported to the listener and highlighted. Drags,
 * flings, setStartOffset and the prev/next selection calls move romStartOffset, and
 * updateSelectedData writes the selected cell through EmulatorMemory. Column positions are
 * measured in widths of one character of a monospace font.
 */
package com.zalrolor.gba.emulator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.gamememory.EmulatorMemory;
import com.zalrolor.gba.emulator.settings.Constants;
import com.zalrolor.gba.emulator.utils.LoopTimer;
import com.zalrolor.gba.emulator.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryView extends View {
    /**
     * 160 × 1024 × 1024 = 167,772,160; the upper bound for offsets in drawing, scrolling and
     * selection.
     */
    public static final int MAX_MEMORY_SIZE = 160 * 1024 * 1024;

    private int mTouchSlop = 10;
    private float mLineSpacingMultiplier = 1.2F;
    private int romStartOffset = 0;
    /**
     * Each draw sets this to the start of the last drawn row.
     */
    private int romEndOffset = 8;
    /**
     * -1 means nothing is selected.
     */
    private int selectedOffset = -1;
    /**
     * Columns are laid out in units of this width: the address at 2, the bytes from 12, and each
     * byte two digits plus one space.
     */
    private float charWidth;
    /**
     * Set by onScroll and read by onFling, so a gesture that ended mostly horizontal does not
     * fling.
     */
    private boolean isHorizontalScroll = false;
    /**
     * Vertical scroll distance not yet applied, because it is still under the touch slop.
     */
    private float pendingScrollY = 0f;

    private Context mContext;
    private Paint mTextPaint;
    private Paint mBlockPaint;

    private MyOverScroller flingScroller = new MyOverScroller();
    private GestureDetector mBasicDetector;
    private OnDataClickListener onDataClickListener;

    /**
     * Rows drawn by the last onDraw, indexed by screen row; taps read values from here rather than
     * reading memory again.
     */
    private final List<LineData> visibleDataList = new ArrayList<>();

    /**
     * Non-null while the refresh loop runs, so cancelAutoRefresh can remove the pending callback.
     */
    private Runnable autoRefresh = null;

    public MemoryView(Context context) {
        super(context);
        init(context);
    }

    public MemoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MemoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MemoryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        this.mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(Constants.TYPEFACE_DROID_SANS_MONO);
        mTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.SP_14));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        mBlockPaint = new Paint();
        mBlockPaint.setColor(context.getResources().getColor(R.color.colorPrimary));

        // All glyphs of a monospace font share one width, so measuring "F" gives the width of
        // every cell.
        charWidth = mTextPaint.measureText("F");

        mBasicDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // A new touch stops any fling and drops leftover slop distance, so every gesture
                // starts from zero.
                flingScroller.cancel();
                pendingScrollY = 0f;
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                // Row index is y divided by line height: with a line height of 40, a tap at y 95
                // hits row 2.
                int index = (int) (y / getLineHeight());
                if (index >= visibleDataList.size()) {
                    return false;
                }
                // The first 12 characters belong to the address column.
                float offset = charWidth * 12;
                float dx = x - offset;
                if (dx <= 0) {
                    return false;
                }
                int clickIndex = -1;
                float clickX = 0f;
                // Each byte cell ends at a running width of 2 characters, then 3 more per byte.
                // With charWidth 10, byte 0 spans [0, 20), byte 1 [20, 50) and byte 2 [50, 80), so
                // dx 55 picks byte 2. A tap past the last byte leaves -1 and is ignored.
                for (int j = 0, count = getLineByteSize(); j < count; j++) {
                    clickX += charWidth * 2;
                    if (j != 0) {
                        clickX += charWidth;
                    }
                    if (dx < clickX) {
                        clickIndex = j;
                        break;
                    }
                }
                if (clickIndex == -1) {
                    return false;
                }

                LineData line = visibleDataList.get(index);
                // The value comes from the row as it was drawn.
                int data = line.data[clickIndex];
                clickIndex += line.offset;
                _onDataClick(clickIndex, data);
                setSelectedOffset(clickIndex);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                flingScroller.cancel();
                boolean scrolled = false;
                // The larger axis decides: horizontal drags never scroll, but they mark the
                // gesture so it cannot fling.
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    isHorizontalScroll = true;
                } else {
                    scrolled = handleVerticalScroll(distanceY);
                    isHorizontalScroll = false;
                }
                if (scrolled) {
                    invalidate();
                }
                return scrolled;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!isHorizontalScroll) {
                    // MyOverScroller uses only velocityY and the minY/maxY range 0 to
                    // MAX_MEMORY_SIZE; the other arguments do nothing.
                    flingScroller.fling(0, romStartOffset,
                            0, Math.round(velocityY),
                            0, 0,
                            0, MAX_MEMORY_SIZE,
                            0, 0);
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    private void _onDataClick(int offset, int data) {
        if (onDataClickListener != null) {
            onDataClickListener.onDataClick(offset, data);
        }
    }

    private int[] loadMemoryData(int offset, int size) {
        int[] data = new int[size];
        EmulatorMemory.getInstance().read(offset, data);
        return data;
    }

    private int loadMemoryInt(int offset) {
        int[] data = new int[1];
        EmulatorMemory.getInstance().read(offset, data);
        return data[0];
    }

    public void setOnDataClickListener(OnDataClickListener listener) {
        this.onDataClickListener = listener;
    }

    public void setSelectedOffset(int selectedOffset) {
        this.selectedOffset = selectedOffset;
        invalidate();
    }

    public int getSelectedOffset() {
        return selectedOffset;
    }

    public void clearSelectedOffset() {
        this.selectedOffset = -1;
        invalidate();
    }

    public void updateSelectedData(int data) {
        // With no selection nothing is written.
        if (selectedOffset == -1) {
            return;
        }
        int[] value = {data};
        EmulatorMemory.getInstance().write(selectedOffset, value);
        // postInvalidate can be called off the UI thread.
        postInvalidate();
    }

    public void selectPrevData() {
        int offset = selectedOffset - 1;
        if (offset < 0) {
            return;
        }
        if (!isVisibleOffset(offset)) {
            // Leaving the visible range shifts the view by two lines, not above address 0.
            romStartOffset = Math.max(0, romStartOffset - getLineByteSize() * 2);
        }
        selectedOffset = offset;
        invalidate();
        // Posted so the listener runs after this call returns, with the value read fresh from
        // memory.
        post(() -> _onDataClick(selectedOffset, loadMemoryInt(selectedOffset)));
    }

    public void selectNextData() {
        int offset = selectedOffset + 1;
        if (offset >= MAX_MEMORY_SIZE) {
            return;
        }
        if (!isVisibleOffset(offset)) {
            // Moving past the visible range scrolls forward by two rows.
            romStartOffset += getLineByteSize() * 2;
        }
        selectedOffset = offset;
        invalidate();
        post(() -> _onDataClick(selectedOffset, loadMemoryInt(selectedOffset)));
    }

    public int search(byte[] data, AtomicBoolean cancel) {
        // Searching starts at the selection if it is on screen, otherwise at the top row; the
        // cancel flag lets another thread stop it.
        int offset = isVisibleOffset(selectedOffset) ? selectedOffset : romStartOffset;
        return EmulatorMemory.getInstance().search(data, offset, cancel);
    }

    private boolean isVisibleOffset(int offset) {
        // The end is exclusive and romEndOffset is the start of the last drawn row, so bytes on
        // that row fall outside this range.
        return offset >= romStartOffset && offset < romEndOffset;
    }

    public float getLineHeight() {
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        // Font box height times 1.2.
        return (metrics.bottom - metrics.top) * mLineSpacingMultiplier;
    }

    public int getMaxVisibleLineCount() {
        return (int) Math.ceil(getHeight() / getLineHeight());
    }

    public void setStartOffset(int startOffset) {
        // Rounds down to the start of a row for the current orientation: in portrait 0x1F becomes
        // 0x18.
        int mod = startOffset % getLineByteSize();
        if (mod != 0) {
            startOffset = startOffset - mod;
        }
        // An unchanged offset returns early, so a running fling is not stopped.
        if (this.romStartOffset == startOffset) {
            return;
        }
        this.romStartOffset = startOffset;
        flingScroller.cancel();
        invalidate();
    }

    private int getLineByteSize() {
        // Orientation is judged by the view's own size, so a 0×0 view counts as portrait.
        return isLandscape() ? 16 : 8;
    }

    public boolean isLandscape() {
        return this.getWidth() > this.getHeight();
    }

    public void startAutoRefresh() {
        // Cancelling first keeps at most one loop; each run redraws and queues the next run 100 ms
        // later, so memory changes appear without touch input.
        cancelAutoRefresh();
        autoRefresh = new Runnable() {
            @Override
            public void run() {
                invalidate();
                postDelayed(this, 100);
            }
        };
        post(autoRefresh);
    }

    public void cancelAutoRefresh() {
        Runnable run = autoRefresh;
        autoRefresh = null;
        if (run != null) {
            removeCallbacks(run);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mBasicDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = this.getHeight();
        int width = this.getWidth();
        float lineHeight = getLineHeight();
        int maxLineCount = getMaxVisibleLineCount();
        boolean landscape = width > height;

        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        // Baseline offset from the top of a row: with a line height of 40 and a text height of 30,
        // it is (40 + 15) / 2 = 27.5.
        float textDrawOffset = (lineHeight + Math.abs(metrics.descent - metrics.ascent) / 2F) / 2F;

        int currentOffset = romStartOffset;
        // Uses the same width > height test as getLineByteSize, so drawn rows and scroll steps
        // agree.
        int lineDataSize = landscape ? 16 : 8;

        visibleDataList.clear();

        // start offset of the last drawn line, or the start offset when nothing is drawn
        int lastLineOffset = romStartOffset;
        int lineCount = 0;
        // Stops at MAX_MEMORY_SIZE or when the rows fill the view; a start at the limit draws
        // nothing and romEndOffset stays at the start.
        while (currentOffset < MAX_MEMORY_SIZE && lineCount < maxLineCount) {
            int lineOffset = currentOffset;
            int[] lineData = loadMemoryData(currentOffset, lineDataSize);
            currentOffset += lineDataSize;

            String desc = NumberUtils.toHexString(lineOffset, 8);
            float x = charWidth * 2;
            float y = lineHeight * lineCount + textDrawOffset;
            canvas.drawText(desc, x, y, mTextPaint);

            if (selectedOffset >= lineOffset && selectedOffset < lineOffset + lineDataSize) {
                // The highlight starts half a character before the byte column and is 3 characters
                // wide. With charWidth 10 and the byte at index 2, it spans 175 to 205 around
                // digits at 180 to 200.
                float bx = charWidth * 11.5f + (selectedOffset - lineOffset) * (charWidth + charWidth * 2);
                float top = lineHeight * lineCount;
                float bottom = top + lineHeight;
                canvas.drawRect(bx, top, bx + charWidth * 3, bottom, mBlockPaint);
            }

            StringBuilder builder = new StringBuilder();
            for (int idx = 0; idx < lineData.length; idx++) {
                if (idx != 0) {
                    builder.append(" ");
                }
                builder.append(NumberUtils.toHexString(lineData[idx], 2));
            }
            desc = builder.toString();
            x = charWidth * 12;
            canvas.drawText(desc, x, y, mTextPaint);

            visibleDataList.add(new LineData(lineOffset, lineData));

            lineCount += 1;
            lastLineOffset = lineOffset;
        }
        this.romEndOffset = lastLineOffset;
    }

    private boolean handleVerticalScroll(float distanceY) {
        // Moves under the touch slop do not scroll yet; they add up until together they pass it.
        pendingScrollY += distanceY;
        float absY = Math.abs(pendingScrollY);
        if (absY < this.mTouchSlop) {
            return false;
        }
        // The whole accumulated distance is applied at once, and its sign gives the direction.
        distanceY = pendingScrollY;
        pendingScrollY = 0f;

        float lines = absY / getLineHeight();
        // Rounded up, so any move past the slop scrolls at least one row: 50 px with rows 40 high
        // gives 1.25, so 2 rows. Negative distance moves toward 0 and positive toward
        // MAX_MEMORY_SIZE, clamped at each end.
        int lineCount = (int) Math.ceil(lines);
        if (lines > 0) {
            int lineByteSize = getLineByteSize();
            int newOffset;
            if (distanceY < 0) {
                newOffset = Math.max(0, romStartOffset - lineByteSize * lineCount);
            } else {
                newOffset = Math.min(MAX_MEMORY_SIZE, romStartOffset + lineByteSize * lineCount);
            }
            // At a clamp nothing changes, and returning false lets the caller skip the redraw.
            if (newOffset != romStartOffset) {
                romStartOffset = newOffset;
                return true;
            }
        }
        return false;
    }

    /**
     * Scrolls a fling by stepping romStartOffset one row per tick of offsetFlingTimer, rather than
     * by pixels.
     */
    private class MyOverScroller {
        private static final int DEFAULT_DURATION = 250;
        private LoopTimer offsetFlingTimer = new LoopTimer();

        public void fling(int startX, int startY, int velocityX, int velocityY,
                          int minX, int maxX, int minY, int maxY, int overX, int overY) {
            if (velocityY == 0) {
                return;
            }
            if (offsetFlingTimer.isRunning()) {
                offsetFlingTimer.cancel();
            }
            // Step count is |velocityY| / lineHeight / 10, rounded up and at least 1: 2000 px/s
            // with rows 40 high gives 5 rows.
            int count = (int) Math.ceil(Math.abs(velocityY) / getLineHeight() / 10f);
            count = Math.max(count, 1);

            offsetFlingTimer.loop(count, 0, 30,
                    () -> {
                        int distance = getLineByteSize();
                        // A positive velocity moves back toward minY. A step that would pass a
                        // bound is skipped, but the remaining ticks still run.
                        if (velocityY > 0) {
                            int newRomStartOffset = romStartOffset - distance;
                            if (newRomStartOffset >= minY) {
                                romStartOffset = newRomStartOffset;
                                // postInvalidate can be called from any thread.
                                postInvalidate();
                            }
                        } else {
                            int newRomStartOffset = romStartOffset + distance;
                            if (newRomStartOffset <= maxY) {
                                romStartOffset = newRomStartOffset;
                                postInvalidate();
                            }
                        }
                    });
        }

        public void cancel() {
            if (offsetFlingTimer.isRunning()) {
                offsetFlingTimer.cancel();
            }
        }
    }

    public interface OnDataClickListener {
        void onDataClick(int offset, int data);
    }

    /**
     * Start offset and cell values of one drawn row.
     */
    private static class LineData {
        int offset;
        int[] data;

        LineData(int offset, int[] data) {
            this.offset = offset;
            this.data = data;
        }
    }

}
