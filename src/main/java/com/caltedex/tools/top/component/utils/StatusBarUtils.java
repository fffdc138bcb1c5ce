/*
 * Controls an activity's status and navigation bars through window flags and the decor view's
 * system UI visibility bits. Each setter reads the current visibility and adds or clears only its
 * own bits, so calls combine: setTransparent builds on setColor. setFullScreen sets
 * FLAG_FULLSCREEN, and that flag is what getVisibleStatusBarHeight checks. Bar heights come from
 * the platform's own dimension resources.
 */
package com.caltedex.tools.top.component.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.ColorUtils;

public class StatusBarUtils {

    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * fullScreen hides the status bar; immersive also hides the navigation bar until a swipe shows
     * it for a moment. false shows both bars again.
     */
    public static void setFullScreen(Activity activity, boolean fullScreen, boolean immersive) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        // Clearing the immersive bits first makes every call start from the same state, so a false
        // call, or a fullscreen call without immersive, undoes an earlier immersive one. Other
        // visibility bits are kept.
        int vis = decorView.getSystemUiVisibility() & ~IMMERSIVE_FLAGS;
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (immersive) {
                vis |= IMMERSIVE_FLAGS;
            }
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        decorView.setSystemUiVisibility(vis);
    }

    /**
     * Status bar icons are dark on a light color from API 23.
     */
    public static void setColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // setStatusBarColor only shows with translucent status cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, hence these two lines before it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            int vis = decorView.getSystemUiVisibility();
            if (isLightColor(color)) {
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(vis);
        }
    }

    /**
     * The content is laid out behind a transparent status bar.
     */
    public static void setTransparent(Activity activity) {
        setColor(activity, Color.TRANSPARENT);
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public static boolean isLightColor(int color) {
        // Luminance runs from 0 for black to 1 for white. White counts as light, and
        // Color.TRANSPARENT, whose color channels are all 0, counts as dark, which clears the
        // light status bar flag.
        return ColorUtils.calculateLuminance(color) >= 0.5;
    }

    /**
     * 0 while the status bar of the activity is hidden by setFullScreen.
     */
    public static int getVisibleStatusBarHeight(Context context) {
        // Only an Activity's window flags can be checked; any other context always gets the
        // resource height.
        if (context instanceof Activity && (((Activity) context).getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            return 0;
        }
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int resId = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier gives 0 when the platform has no such dimension, and that is returned as
        // height 0.
        return resId == 0 ? 0 : resources.getDimensionPixelSize(resId);
    }
}
