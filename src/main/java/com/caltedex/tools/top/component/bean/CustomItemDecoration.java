/*
 * Draws a thin horizontal divider under visible children of a vertical RecyclerView and reserves
 * room for it. getItemOffsets adds the divider height below every item except the adapter's last.
 * onDraw then paints a ColorDrawable into that gap, from the parent's left padding to its right
 * padding edge. A three-argument constructor sets the color and whether the last attached child
 * gets a divider; the shorter ones default to a light grey and true.
 */
package com.caltedex.tools.top.component.bean;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.caltedex.tools.top.component.utils.DimensionUtils;

import java.util.Objects;

public class CustomItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable dividerLine;
    private final Context context;
    private final boolean showLast;

    public CustomItemDecoration(Context context) {
        this(context, Color.parseColor("#D1D1D1"), true);
    }

    public CustomItemDecoration(Context context, @ColorInt int dividerLineColor) {
        this(context, dividerLineColor, true);
    }

    public CustomItemDecoration(Context context, @ColorInt int dividerLineColor, boolean showLast) {
        dividerLine = new ColorDrawable(dividerLineColor);
        this.context = context;
        this.showLast = showLast;
    }

    /**
     * The divider is 0.6 dp, converted to pixels by DimensionUtils on every call rather than
     * cached.
     */
    private int getDividerLineHeight() {
        return DimensionUtils.sysDp2px(context, 0.6f);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        // When showLast is false, the last attached child is skipped. This counts attached views,
        // so it is the last visible view, which need not be the adapter's last item.
        final int childCount = parent.getChildCount() - (showLast ? 0 : 1);
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts just below the child's bottom margin, inside the space reserved
            // by getItemOffsets.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + getDividerLineHeight();
            dividerLine.setBounds(left, top, right, bottom);
            dividerLine.draw(c);
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // requireNonNull throws if the RecyclerView has no adapter set.
        RecyclerView.Adapter adapter = Objects.requireNonNull(parent.getAdapter());
        // With 5 items, positions 0 to 3 get a bottom offset of one divider height and position 4
        // gets none.
        if (position != adapter.getItemCount() - 1)
            outRect.bottom = getDividerLineHeight();
    }
}
