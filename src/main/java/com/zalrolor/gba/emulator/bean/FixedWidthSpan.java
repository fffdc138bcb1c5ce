/*
 * A text span that reserves a fixed horizontal width, given in pixels, dp or em-like units, and
 * draws the text it covers unchanged at the start of that space. Each factory sets exactly one
 * unit, and getSize turns that unit into whole pixels.
 */
package com.zalrolor.gba.emulator.bean;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import com.caltedex.tools.top.component.utils.AppContext;
import com.caltedex.tools.top.component.utils.DimensionUtils;

/**
 * 固定宽度Span
 */
public class FixedWidthSpan extends ReplacementSpan {
	private final int px, dp, ems;

	private FixedWidthSpan(int widthPx, int widthDp, int widthEms) {
		this.px = widthPx;
		this.dp = widthDp;
		this.ems = widthEms;
	}

	public static FixedWidthSpan ofPx(int px) {
		return new FixedWidthSpan(px, 0, 0);
	}

	public static FixedWidthSpan ofDp(int dp) {
		return new FixedWidthSpan(0, dp, 0);
	}

	public static FixedWidthSpan ofEms(int ems) {
		return new FixedWidthSpan(0, 0, ems);
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		float width = 0;
		// Checked in px, dp, ems order, so the first positive field wins; zero or negative values
		// in all three give a width of 0. Example: ofEms(2) with a glyph width of 14.6 px gives
		// 29.2, which rounds to 29.
		if (this.px > 0) {
			width = this.px;
		} else if (this.dp > 0) {
			width = DimensionUtils.dp2px(AppContext.getContext(), this.dp);
		} else if (this.ems > 0) {
			// 以汉字“哈”的宽度作为一个单位
			final String measure = "\u54c8";
			width = this.ems * paint.measureText(measure);
		}
		return Math.round(width);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		// Text is drawn at x with no scaling, so it may run past or fall short of the width
		// reported by getSize.
		canvas.drawText(text, start, end, x, y, paint);
	}
}
