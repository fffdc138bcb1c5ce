/*
 * Forces a fixed font scale onto a context by writing fontScale into its resources' configuration
 * in place and pushing it back through updateConfiguration. The context passed in is the one
 * returned. recreate only restarts the activity, so its views are built again from the current
 * resources.
 */
package com.caltedex.tools.top.component.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

public class FontDisplayUtils {

    /**
     * Returns a context whose font scale is fontScale, whatever the system font size setting is.
     */
    public static Context attachBaseContext(Context context, float fontScale) {
        // The context's own resources take the scale, so an activity's context keeps its display.
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.fontScale = fontScale;
        //noinspection deprecation
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    public static void recreate(Activity activity) {
        activity.recreate();
    }
}
