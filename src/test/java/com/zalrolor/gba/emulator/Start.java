/*
 * Drives real activity launches under Robolectric. start() builds the launcher intent. follow()
 * creates each activity in turn and takes the next intent that activity started. game() and
 * bindNoticeService() serve the other tests as shared setup. follow() binds the notice service
 * before every chain, so an activity that binds it on creation finds a service.
 */
package com.zalrolor.gba.emulator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zalrolor.gba.emulator.activity.EmulatorActivity;
import com.zalrolor.gba.emulator.activity.EmulatorNoticeService;
import com.zalrolor.gba.emulator.activity.MainActivity;
import com.zalrolor.gba.emulator.bean.XFile;
import com.zalrolor.gba.emulator.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app as Android does, under Robolectric: MyApplication, then the manifest's launcher
 * activity, following each activity it opens and printing the screen shown. With -Drom=FILE it
 * starts from the ROM browser and opens that file as a tap on it would.
 * <pre>mvn -B test -Dtest=Start [-DisFromInternal=true] [-Drom=/path/game.gba]</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String rom = System.getProperty("rom");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A ROM given on the command line forces isFromInternal to true, so the chain begins at
        // the ROM browser, where onFileSelected can open it.
        launch.putExtra("isFromInternal", Boolean.getBoolean("isFromInternal") || rom != null);
        Activity activity = follow(launch);
        // If the chain ends anywhere other than MainActivity, the ROM property is ignored.
        if (rom != null && activity instanceof MainActivity) {
            ((MainActivity) activity).onFileSelected(new XFile(new File(rom)));
            // onFileSelected only records the next intent on the shadow, so follow() has to start
            // it and the activities it opens.
            follow(shadowOf(activity).getNextStartedActivity());
        }
    }

    /** Starts the activity of the intent and each one it opens in turn; returns the last. */
    public static Activity follow(Intent intent) throws ClassNotFoundException {
        bindNoticeService();
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and visible, so the activity is
            // fully shown before its shadow is asked for a next intent.
            activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("Screen shown: " + type.getSimpleName()
                    + (intent.getData() != null ? " " + intent.getData() : ""));
            // This is null once an activity starts nothing, which ends the loop. Only the first
            // pending start of each activity is followed.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** Copies the example ROM into the app's files as NAME.gba and opens it in the emulator. */
    public static EmulatorActivity game(String name) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        File rom = new File(context.getFilesDir(), name + ".gba");
        // Any earlier NAME.gba is overwritten, so each call starts from the unchanged asset.
        FileUtils.saveFile(rom, FileUtils.readAssetFileBytes(context, "yogba_demo.gba"));
        return (EmulatorActivity) follow(new Intent(context, EmulatorActivity.class).setData(Uri.fromFile(rom)));
    }

    /** Robolectric creates no bound service by itself: binds the manifest's service as Android would. */
    public static void bindNoticeService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent service = new Intent(app, EmulatorNoticeService.class);
        // The binder comes from a service built and created here, outside the application's own
        // lifecycle. Each call registers a new one for the same intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
                Robolectric.buildService(EmulatorNoticeService.class, service).create().get().onBind(service));
    }
}
