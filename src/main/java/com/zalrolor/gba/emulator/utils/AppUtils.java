/*
 * Looks up an installed app's icon by package name through PackageManager, returning null instead
 * of throwing when the package is not found.
 */
package com.zalrolor.gba.emulator.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppUtils {

    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getApplicationContext().getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

}
