/*
 * Shows three right-pointing triangles followed by the view's text, each drawn with an outline.
 * The text color is set to transparent, so the superclass draws nothing visible, and onDraw
 * redraws the text as a borderColor stroke under a fill. While the view is shown, animRunnable
 * steps progress through 0–3 every 150 ms. Triangles with index below progress are filled with
 * color, and the others with progressColor. onVisibilityChanged starts and stops that loop.
 */
package com.zalrolor.gba.emulator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.caltedex.tools.top.component.utils.DimensionUtils;
import com.zalrolor.gba.emulator.R;

public class SpeedIconView extends AppCompatTextView {

    private final Paint iconPaint;

    private final Runnable animRunnable = new Runnable() {
        @Override
        public void run() {
            // Cycles 0, 1, 2, 3: at 0 all three triangles are light grey, at 3 all are white.
            progress = (progress + 1) % 4;
            invalidate();
            // Reposts itself; only the removeCallbacks in onVisibilityChanged ends the loop.
            postDelayed(this, 150);
        }
    };

    private final Paint textPaint;

    private int color = Color.WHITE;
    private int progressColor = Color.LTGRAY;
    private int borderColor;
    private int progress = 0;
    private int iconSize;
    private int padding;
    private int borderSize;


    public SpeedIconView(Context context) {
        this(context, null);
    }

    public SpeedIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderColor = ContextCompat.getColor(context, R.color.colorPrimary);//使用主体颜色
        iconPaint = new Paint();
        textPaint = new TextPaint();
        iconSize = DimensionUtils.getDimensionPixelSize(R.dimen.DP_10);
        padding = DimensionUtils.getDimensionPixelSize(R.dimen.DP_5);

        borderSize = DimensionUtils.sysDp2px(context, 0.6f);
        iconPaint.setStrokeWidth(borderSize * 2);
        textPaint.setStrokeWidth(borderSize * 2);

        // Four icon widths of left padding keep the laid-out text clear of the triangles. With a
        // 10 dp icon and 5 dp padding, the triangles span 5–35 dp and the text starts at 40 dp.
        setPadding(iconSize * 4, padding, padding, padding);
        setTypeface(Typeface.MONOSPACE);
        // Hides the superclass's own text drawing; onDraw paints the text itself.
        setTextColor(Color.TRANSPARENT);
    }


    public void setOpacity(int opacity) {
        // Maps a 0–100 percentage to alpha, with a floor of 0.1: 5 gives 0.1 and 80 gives 0.8.
        float a = opacity / 100f;
        setAlpha(a < 0.1f ? 0.1f : a);
    }


    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Removing first keeps repeated visibility changes from starting a second loop.
        removeCallbacks(animRunnable);
        if (isShown()) post(animRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;

        for (int i = 0; i < 3; i++) {
            float cx = padding + i * iconSize;
            // The left edge is at cx, one iconSize tall, and the tip lies iconSize to the right at
            // the vertical center.
            float[] p = {cx, cy - iconSize / 2f, cx + iconSize, cy, cx, cy + iconSize / 2f};
            Path path = createTrianglePath(p);

            // The outline is drawn first with a stroke of 2 × borderSize, and the fill then covers
            // its inner half, leaving a border of borderSize outside.
            iconPaint.setStyle(Paint.Style.STROKE);
            iconPaint.setColor(borderColor);
            canvas.drawPath(path, iconPaint);

            iconPaint.setStyle(Paint.Style.FILL);
            iconPaint.setColor(progress > i ? color : progressColor);
            canvas.drawPath(path, iconPaint);
        }

        TextPaint tp = getPaint();
        // Copies size and typeface from the view's own paint, so the outlined text follows
        // setTextSize and the monospace typeface.
        textPaint.setTextSize(tp.getTextSize());
        textPaint.setTypeface(tp.getTypeface());
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Centers the text on cy: y = cy − (ascent + descent) / 2. Ascent −20 and descent 5 give
        // cy + 7.5.
        float y = cy - metrics.descent + (metrics.descent - metrics.ascent) / 2f;
        float x = iconSize * 4;
        String text = getText().toString();

        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(borderColor);
        canvas.drawText(text, x, y, textPaint);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(color);
        canvas.drawText(text, x, y, textPaint);
    }

    private Path createTrianglePath(float[] p) {
        Path path = new Path();
        path.moveTo(p[0], p[1]);
        path.lineTo(p[2], p[3]);
        path.lineTo(p[4], p[5]);
        path.close();
        return path;
    }


}
