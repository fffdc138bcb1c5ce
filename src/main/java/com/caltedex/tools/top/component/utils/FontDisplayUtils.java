package com.caltedex.tools.top.component.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

public class FontDisplayUtils {

    /**
     * Returns a context whose font scale is fontScale, whatever the system font size setting is.
     */
    public static Context attachBaseContext(Context context, float fontScale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.fontScale = fontScale;
        return context.createConfigurationContext(configuration);
    }

    public static void recreate(Activity activity) {
        activity.recreate();
    }
}
