/*
 * Launches the app through its own launcher intent and uses Start.follow to run the chain of
 * started activities, checking which activity ends up last. A first launch reaches
 * EmulatorActivity on a non-empty file in the app's files directory, and later launches reach
 * MainActivity. A launch marked isFromInternal goes straight to MainActivity. When
 * MainActivity.Existence is set, WelcomeActivity only finishes itself. Existence is static, so it
 * is reset before every test to keep one test's state out of the next.
 */
package com.zalrolor.gba.emulator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalrolor.gba.emulator.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void noLiveBrowser() {
        MainActivity.Existence = false; // static, kept from an earlier test's browser
    }

    /**
     * Builds the intent the system launcher would send, so each test enters through the same path
     * as a real start.
     */
    private Intent launcher() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @Test
    public void firstRunOpensTheExampleRomInTheEmulator() throws Exception {
        // On a fresh install the welcome screen hands the example ROM to the emulator, and the
        // ROM's path arrives as the intent's data URI.
        Activity last = Start.follow(launcher());
        assertTrue(last instanceof EmulatorActivity);
        File example = new File(last.getIntent().getData().getPath());
        assertEquals(context.getFilesDir(), example.getParentFile());
        assertTrue(example.length() > 0);
        assertTrue(Start.follow(launcher()) instanceof MainActivity); // later launches: the browser
    }

    @Test
    public void internalStartOpensTheRomBrowser() throws Exception {
        Activity last = Start.follow(launcher().putExtra("isFromInternal", true));
        assertTrue(last instanceof MainActivity);
    }

    @Test
    public void liveBrowserMakesWelcomeJustClose() throws Exception {
        // Stands for a browser that is still open, so the welcome screen must not start a second
        // one.
        MainActivity.Existence = true;
        Activity last = Start.follow(launcher());
        assertTrue(last instanceof WelcomeActivity && last.isFinishing());
    }
}
