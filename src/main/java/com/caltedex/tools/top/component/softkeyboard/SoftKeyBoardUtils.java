/*
 * Shows and hides the soft keyboard through InputMethodManager. The View and Context variants hand
 * their work to ThreadWrapper so it runs on the main thread. setListener attaches a change
 * listener through a new SoftKeyBoardWatcher.
 */
package com.caltedex.tools.top.component.softkeyboard;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.caltedex.tools.top.component.interfaces.OnSoftKeyBoardChangeListener;
import com.caltedex.tools.top.component.thread.ThreadWrapper;

public class SoftKeyBoardUtils {
    public static void setListener(final Activity activity, final OnSoftKeyBoardChangeListener listener) {
        // Each call builds a fresh watcher with its own global layout listener on the activity's
        // decor view. Calling this twice for one activity therefore yields two watchers that
        // notify independently.
        new SoftKeyBoardWatcher(activity).addOnSoftKeyBoardChangeListener(listener);
    }

    /**
     * 隐藏软件盘。
     *
     * @param activity ·页面。
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        // peekDecorView returns null while the decor view has not been created, and then there is
        // no window token to hide against.
        View view = window.peekDecorView();
        if (view == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(View view) {
        if (null == view) {
            return;
        }
        // Runs inline when already on the main thread and is posted otherwise. Exceptions inside
        // are caught and printed rather than thrown.
        ThreadWrapper.uiThreadExecute(() -> {
            try {
                InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (null == manager) {
                    return;
                }
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Only this variant also clears the view's focus after hiding.
                view.clearFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public static void showSoftKeyboard(Context context, View view) {
        if (null == context) {
            return;
        }
        // Waits 200 ms on the main thread before focusing the view and requesting the keyboard. A
        // null view or a missing manager makes the task do nothing.
        ThreadWrapper.uiThreadExecuteDelayed(() -> {
            try {
                InputMethodManager imm = ((InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE));
                if (null == imm || view == null) {
                    return;
                }
                // Focus is requested first because showSoftInput acts on the view that currently
                // has focus.
                view.requestFocus();
                imm.showSoftInput(view, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 200);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        if (null == context) {
            return;
        }
        ThreadWrapper.uiThreadExecute(() -> {
            try {
                InputMethodManager imm = ((InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE));
                if (null == imm || view == null) {
                    return;
                }
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
