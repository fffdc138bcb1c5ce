/*
 * Static helpers for the screen tests: they advance the main looper's clock, scroll list rows into
 * view, search view trees for a type or a text, draw a view once and send a touch. The tree
 * searches go depth first and return the first match, or null when nothing matches. The row
 * helpers idle before and after scrolling so the view holder exists when it is read.
 */
package com.zalrolor.gba.emulator.activity;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolor.gba.emulator.R;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** What a user's hand and the screen do, for the screen tests of this package. */
final class Ui {
    private Ui() {
    }

    /** Lets the main looper run for a while (layout passes, posted work, timers). */
    static void idle(long ms) {
        // Moves the looper clock forward by ms and runs every task that comes due by then, delayed
        // posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The row at a position of a list, scrolled into view and laid out. */
    static View row(RecyclerView list, int position) {
        // The idles let pending layout finish and the scrolled row bind;
        // findViewHolderForAdapterPosition gives null for a row that isn't bound, and reading
        // itemView would then throw.
        idle(50);
        list.scrollToPosition(position);
        idle(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row at a position of the popup menu shown last. */
    static View popupRow(int position) {
        // The popup's content view must contain a list with the id rv; the popup is the latest one
        // the shadow application recorded.
        return row(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rv), position);
    }

    /** The list of the settings page shown. */
    static RecyclerView firstList(SettingsActivity settings) {
        // Takes the container's first child as the list itself, so this fits only pages whose root
        // view is the RecyclerView.
        return (RecyclerView) ((ViewGroup) settings.findViewById(R.id.fragment_container)).getChildAt(0);
    }

    /** Draws the view once, as a screen frame does. */
    static void frame(View view) {
        // The bitmap takes the view's size, so the view must be laid out first: a zero width or
        // height makes createBitmap throw.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The first view of the tree of this type. */
    static View find(View view, Class<?> type) {
        // The view itself is tested before its children, so an outer match wins over an inner one.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first text view of the tree showing this text. */
    static View findText(View view, String text) {
        // contentEquals compares the shown characters, so styled text matches too, but only when
        // it equals the whole text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, and the final 0 is the meta state, so no modifier
        // keys are held.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
