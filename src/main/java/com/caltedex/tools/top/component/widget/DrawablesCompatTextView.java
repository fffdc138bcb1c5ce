/*
 * Lets a TextView size its compound drawables from two layout attributes instead of their
 * intrinsic size. The constructors read the target width and height once in init(). Both
 * WithIntrinsicBounds setters then set each non-null drawable's bounds from calcDrawableSize()
 * before handing them to the plain setters. A target of zero in both dimensions keeps the
 * intrinsic size, and a zero in only one dimension is derived from the drawable's aspect ratio.
 */
package com.caltedex.tools.top.component.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Size;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.caltedex.tools.top.component.R;

public class DrawablesCompatTextView extends AppCompatTextView {

    /**
     * Target drawable size in pixels, read from the drawableWidth and drawableHeight attributes;
     * zero means the dimension is not fixed.
     */
    private int mDrawableWidth = 0;
    private int mDrawableHeight = 0;

    public DrawablesCompatTextView(Context context) {
        super(context);
        init(context, null);
    }

    public DrawablesCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DrawablesCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Without attributes, as in the code-only constructor, both targets stay zero, so drawables
     * keep their intrinsic size.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null){
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DrawablesCompatTextView);
            mDrawableWidth = ta.getDimensionPixelSize(R.styleable.DrawablesCompatTextView_drawableWidth, 0);
            mDrawableHeight = ta.getDimensionPixelSize(R.styleable.DrawablesCompatTextView_drawableHeight, 0);
            ta.recycle();
        }
    }

    /**
     * Bounds must be set before setCompoundDrawables, because that setter uses each drawable's
     * current bounds as they are and does not measure it.
     */
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(@Nullable Drawable left, @Nullable Drawable top, @Nullable Drawable right, @Nullable Drawable bottom) {
        if (left != null){
            Size size = calcDrawableSize(left, mDrawableWidth, mDrawableHeight);
            left.setBounds(0, 0, size.getWidth(), size.getHeight());
        }
        if (right != null){
            Size size = calcDrawableSize(right, mDrawableWidth, mDrawableHeight);
            right.setBounds(0, 0, size.getWidth(), size.getHeight());
        }
        if (top != null){
            Size size = calcDrawableSize(top, mDrawableWidth, mDrawableHeight);
            top.setBounds(0, 0, size.getWidth(), size.getHeight());
        }
        if (bottom != null){
            Size size = calcDrawableSize(bottom, mDrawableWidth, mDrawableHeight);
            bottom.setBounds(0, 0, size.getWidth(), size.getHeight());
        }
        // Null sides pass straight through, which clears the drawable on that side.
        setCompoundDrawables(left, top, right, bottom);
    }

    /**
     * The relative variant sizes drawables the same way, with start and end placed according to
     * layout direction.
     */
    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(@Nullable Drawable start, @Nullable Drawable top, @Nullable Drawable end, @Nullable Drawable bottom) {
        if (start != null){
            Size size = calcDrawableSize(start, mDrawableWidth, mDrawableHeight);
            start.setBounds(0, 0, size.getWidth(), size.getHeight());
        }
        if (top != null){
            Size size = calcDrawableSize(top, mDrawableWidth, mDrawableHeight);
            top.setBounds(0, 0, size.getWidth(), size.getHeight());
        }
        if (end != null){
            Size size = calcDrawableSize(end, mDrawableWidth, mDrawableHeight);
            end.setBounds(0, 0, size.getWidth(), size.getHeight());
        }
        if (bottom != null){
            Size size = calcDrawableSize(bottom, mDrawableWidth, mDrawableHeight);
            bottom.setBounds(0, 0, size.getWidth(), size.getHeight());
        }
        setCompoundDrawablesRelative(start, top, end, bottom);
    }

    /**
     * The aspect ratio is kept only when exactly one target is set; when both are set, the
     * drawable is stretched to exactly that size.
     */
    private Size calcDrawableSize(Drawable drawable, int drawableWidth, int drawableHeight){
        if (drawableWidth == 0 && drawableHeight == 0) return new Size(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Drawables that report no intrinsic size, such as plain colour drawables that return -1,
        // get the configured target unchanged.
        if (w <= 0 || h <= 0) return new Size(drawableWidth, drawableHeight);

        float ratio = w * 1.f / h;
        int width = drawableWidth;
        int height = drawableHeight;

        // Example: a 48 x 24 drawable with width 20 and height 0 has ratio 2.0, so the height
        // becomes (int) (20 / 2.0) = 10; the cast truncates toward zero.
        if (drawableWidth != 0 && drawableHeight == 0) {
            height = (int) (drawableWidth / ratio);
        } else if (drawableHeight != 0 && drawableWidth == 0) {
            width = (int) (drawableHeight * ratio);
        }
        return new Size(width, height);
    }
}
