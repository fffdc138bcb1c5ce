/*
 * Permission helpers built around the activity that ActivityManagerUtils tracks as current.
 * requestPermission narrows the requested permissions to those not yet granted. If any remain, it
 * hands them and the caller's callback to AppPermissionDialog; otherwise it reports success at
 * once. The other methods check grants and map a permission string to a display name, an icon
 * resource and a description text.
 */
package com.zalrolor.gba.emulator.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.PermissionChecker;

import com.caltedex.tools.top.component.utils.ActivityManagerUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.dialog.AndroidDataPermissionDialog;
import com.zalrolor.gba.emulator.dialog.AppPermissionDialog;

import java.util.ArrayList;
import java.util.List;

public class AppPermissionUtils {

    /**
     * Casts the current activity to BaseActivity, so that activity must be a BaseActivity when
     * this is called.
     */
    public static void requestAndroidDataPermission(OnPermissionResultCallback callback, String path) {
        new AndroidDataPermissionDialog((BaseActivity) ActivityManagerUtils.getInstance().getCurrentActivity(), callback, path).show();
    }

    /**
     * Wraps the caller's callback and forwards both outcomes; only WRITE_EXTERNAL_STORAGE is
     * passed on.
     */
    public static void requestStoragePermission(OnPermissionResultCallback callback) {
        requestPermission(new OnPermissionResultCallback() {
            @Override
            public void onPass() {
                callback.onPass();
            }

            @Override
            public void onFailed() {
                callback.onFailed();
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 申请权限
     */
    public static void requestPermission(OnPermissionResultCallback callback, String... permissions) {
        Activity currentActivity = ActivityManagerUtils.getInstance().getCurrentActivity();
        // When the current activity is not an AppCompatActivity, or no permissions are given,
        // onPass is called without any check.
        if (currentActivity instanceof AppCompatActivity && permissions != null && permissions.length != 0) {
            List<String> needApplyPermission = new ArrayList<>();
            for (String permission : permissions) {
                if (!checkSelfPermission(currentActivity, permission)) {
                    needApplyPermission.add(permission);
                }
            }
            // For example, asking for READ and WRITE when READ is already granted shows the dialog
            // for WRITE only; the cast below requires the activity to be a BaseActivity.
            if (needApplyPermission.size() > 0) {
                new AppPermissionDialog((BaseActivity) currentActivity, callback, needApplyPermission).show();
            } else {
                callback.onPass();
            }
        } else {
            callback.onPass();
        }
    }

    public static boolean checkSelfPermission(Context context, String permission) {
        return PermissionChecker.checkSelfPermission(context, permission)
                == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first missing permission; an empty array yields true.
     */
    public static boolean checkSelfPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!checkSelfPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasStoragePermission(Context context) {
        return checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * READ and WRITE storage share one label, and the settings action
     * ACTION_APPLICATION_DETAILS_SETTINGS is matched here alongside the permissions and gets the
     * manage-storage label; unknown strings are returned unchanged.
     */
    public static String getPermissionName(Context context, String permission) {
        switch (permission) {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return context.getString(R.string.permission_storage);
            case Settings.ACTION_APPLICATION_DETAILS_SETTINGS:
                return context.getString(R.string.permission_manage_storage);
            case Manifest.permission.SYSTEM_ALERT_WINDOW:
                return "悬浮窗权限";
        }
        return permission;
    }

    /**
     * The storage entries get the storage icon; anything else, including SYSTEM_ALERT_WINDOW,
     * falls back to the launcher icon.
     */
    public static int getPermissionIconResId(String permission) {
        switch (permission) {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Settings.ACTION_APPLICATION_DETAILS_SETTINGS:
                return R.drawable.ic_permission_storage;
        }
        return R.mipmap.ic_launcher;
    }

    /**
     * Unknown permissions get an empty description rather than null.
     */
    public static String getPermissionContent(Context context, String permission) {
        switch (permission) {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Settings.ACTION_APPLICATION_DETAILS_SETTINGS:
                return context.getString(R.string.permission_storage_desc);
            case Manifest.permission.SYSTEM_ALERT_WINDOW:
                return "用于显示便签悬浮窗";
        }
        return "";
    }


    /**
     * onFailed has an empty default, so a lambda can implement onPass alone.
     */
    public interface OnPermissionResultCallback {

        void onPass();

        default void onFailed() {
        }
    }
}
