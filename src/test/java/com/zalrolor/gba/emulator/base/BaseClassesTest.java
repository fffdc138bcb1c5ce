/*
 * Checks two pieces of base behaviour. The first is that a result set through BaseActivity's
 * better-result calls still reaches the calling screen after the called screen is recreated. The
 * second is that after a row is removed from BaseFileListAdapter, a tap on a shifted row reports
 * the file now at that position. Caller records the map handed to onActivityBetterResult, and
 * Callee adds nothing to BaseActivity.
 */
package com.zalrolor.gba.emulator.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrolor.gba.emulator.bean.XFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The base screen's results between screens, and the file list's rows. */
@RunWith(RobolectricTestRunner.class)
public class BaseClassesTest {
    /**
     * Keeps the last results map so the test can read it after the caller resumes.
     */
    public static class Caller extends BaseActivity {
        HashMap<String, Object> results;

        @Override
        protected void onActivityBetterResult(long requestId, @NonNull HashMap<String, Object> results) {
            this.results = results;
        }
    }

    public static class Callee extends BaseActivity {
    }

    @Test
    public void resultSetBeforeARotationReachesTheCaller() {
        ActivityController<Caller> caller = Robolectric.buildActivity(Caller.class).setup();
        caller.get().startActivityForBetterResult(new Intent(caller.get(), Callee.class));
        // The caller is paused as it would be once another screen covers it, so the result is
        // delivered only on the later resume.
        caller.pause();
        ActivityController<Callee> callee = Robolectric.buildActivity(Callee.class,
                shadowOf(caller.get()).getNextStartedActivity()).setup();
        callee.get().setBetterResult("filePath", "/a");
        // recreate() stands in for a rotation, so the value set before it must survive into the
        // new instance that finishes.
        callee.recreate().get().finish();
        caller.resume();
        assertEquals("/a", caller.get().results.get("filePath"));
    }

    @Test
    public void rowBelowARemovedOneOpensItsOwnFile() {
        Caller activity = Robolectric.buildActivity(Caller.class).setup().get();
        List<XFile> files = new ArrayList<>();
        for (String name : new String[]{"a.gba", "b.gba", "c.gba"}) files.add(new XFile(new File("/roms", name)));
        XFile[] tapped = new XFile[1];
        // An anonymous subclass with no overrides, used only to get an instance with no selection
        // mode.
        BaseFileListAdapter adapter = new BaseFileListAdapter(files, activity, BaseFileListAdapter.SelectMode.NONE) {
        };
        adapter.setOnItemClickListener((position, file) -> tapped[0] = file);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Lets the first layout pass run so view holders exist for a, b and c before one is
        // removed.
        shadowOf(Looper.getMainLooper()).idle();
        // The removal is announced with the file itself, while it is still in the list, and only
        // then is the list changed.
        adapter.notifyItemRemoved(files.get(0));
        files.remove(0);
        shadowOf(Looper.getMainLooper()).idle();
        // After removal the list is b, c, so position 1 is c. Its holder was bound at position 2,
        // so the click must use the row's current position to report c.gba and not a stale one.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("c.gba", tapped[0].getName());
    }
}
