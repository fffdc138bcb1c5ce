/*
 * Converts between dp and pixels using a display density. The float forms multiply or divide by
 * the density, and the int forms round to the nearest pixel. getDimensionPixelSize reads through
 * the shared application context, so it needs no caller context.
 */
package com.caltedex.tools.top.component.utils;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.DimenRes;

public class DimensionUtils {

    public static int dp2px(Context context, float dp) {
        // Rounds rather than truncates: 0.5 dp at density 3 is 1.5 px and gives 2.
        return Math.round(dp2pxF(context, dp));
    }

    /**
     * Uses the system density, so a density the context overrides does not change hairline widths.
     */
    public static int sysDp2px(Context context, float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static float dp2pxF(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The inverse of dp2pxF, with the same density, so saved dp values convert back unchanged.
     */
    public static float px2dp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int getDimensionPixelSize(@DimenRes int resId) {
        return AppContext.getContext().getResources().getDimensionPixelSize(resId);
    }
}
