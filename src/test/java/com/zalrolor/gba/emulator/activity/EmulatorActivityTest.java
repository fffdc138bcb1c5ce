/*
 * Robolectric tests that run the demo ROM in the real emulator and check what reaches the core:
 * patched ROM bytes, key bits, save states, the .sav file, screenshots and GIFs, and rumble. Each
 * test copies the ROM under its own method name, so every file the game writes is named apart and
 * files() can pick them out. The emulator runs beside the test thread, so checks poll through
 * await(), which turns the main looper and sleeps until the condition holds or ten seconds pass.
 * Touches go to the pad at points computed with the same layout math the pad draws with.
 */
package com.zalrolor.gba.emulator.activity;

import static com.zalrolor.gba.emulator.activity.Ui.find;
import static com.zalrolor.gba.emulator.activity.Ui.findText;
import static com.zalrolor.gba.emulator.activity.Ui.frame;
import static com.zalrolor.gba.emulator.activity.Ui.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.swordfish.libretrodroid.CoreMemory;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.Start;
import com.zalrolor.gba.emulator.bean.KeyMappingConfig;
import com.zalrolor.gba.emulator.bean.LocalPadConfig;
import com.zalrolor.gba.emulator.settings.AppSettings;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.utils.FileUtils;
import com.zalrolor.gba.emulator.utils.KeymappingUtils;
import com.zalrolor.gba.emulator.utils.PadUtils;
import com.zalrolor.gba.emulator.widget.FloatingMagnetView;
import com.zalrolor.gba.emulator.widget.GamePadView;
import com.zalrolor.gba.emulator.widget.PadIconConfig;
import com.zalrolor.gba.emulator.widget.PadKeyType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVibrator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class EmulatorActivityTest {
    /**
     * Key bits are read at this address. Each of the ten keys has one bit, set while the key is
     * up, so 0x3FF means every key is released.
     */
    private static final int KEYINPUT = 0x04000130;
    @Rule
    public final TestName testName = new TestName();
    private final Context context = RuntimeEnvironment.getApplication();
    private String game;
    private File rom;
    private EmulatorActivity activity;
    private GamePadView pad;

    @Before
    public void copyRom() throws Exception {
        // Auto-patch lets the .ips file beside the ROM be applied. Rumble starts on so the rumble
        // test can turn it off through settings.
        AppSettings.INSTANCE.setAutoPatch(true);
        AppSettings.INSTANCE.setRumbleEnabled(true);
        // The ROM, and every file named after it, takes the test method's name.
        game = testName.getMethodName();
        rom = new File(context.getFilesDir(), game + ".gba");
        FileUtils.saveFile(rom, FileUtils.readAssetFileBytes(context, "yogba_demo.gba"));
    }

    private void start() throws Exception {
        activity = (EmulatorActivity) Start.follow(new Intent(context, EmulatorActivity.class).setData(Uri.fromFile(rom)));
        View gameContainer = activity.findViewById(R.id.game_container);
        await(() -> gameContainer.getAlpha() == 1f); // faded in on the first frame
        // The first child of the pad container is the game pad under test.
        pad = (GamePadView) ((ViewGroup) activity.findViewById(R.id.pad_container)).getChildAt(0);
        frame(pad);
    }

    @Test
    public void ipsBesideTheRomPatchesTheBytesTheCoreRuns() throws Exception {
        // This is a one-record IPS patch; the asserts expect its two data bytes at 0x08000100 in
        // the memory the core runs.
        FileUtils.saveFile(new File(context.getFilesDir(), game + ".ips"),
                new byte[]{'P', 'A', 'T', 'C', 'H', 0, 1, 0, 0, 2, (byte) 0xAB, (byte) 0xCD, 'E', 'O', 'F'});
        start();
        assertEquals((byte) 0xAB, CoreMemory.read(0x08000100));
        assertEquals((byte) 0xCD, CoreMemory.read(0x08000101));

        Notification running = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The notification text names the running game, which is the test method's name.
        assertTrue(running.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("ipsBeside"));
        CoreMemory memory = CoreMemory.getCurrent();
        activity.onNewIntent(shadowOf(running.contentIntent).getSavedIntent()); // tapped: back to the same game
        idle(300);
        // The memory object is the same, so reopening from the notification keeps the running game
        // instead of loading it again, and the patch is still in place.
        assertSame(memory, CoreMemory.getCurrent());
        assertEquals((byte) 0xAB, CoreMemory.read(0x08000100));
    }

    @Test
    public void padTouchReachesKeyInput() throws Exception {
        start();
        touch(PadKeyType.SELECT_START, 0.75f, MotionEvent.ACTION_DOWN); // right half: START, bit 3
        // Keys are active low: START down clears bit 3, and 0x3FF & ~8 = 0x3F7.
        await(() -> keyInput() == (0x3FF & ~(1 << 3)));
        touch(PadKeyType.SELECT_START, 0.75f, MotionEvent.ACTION_UP);
        await(() -> keyInput() == 0x3FF);
    }

    @Test
    public void turboKeyOfTheKeyMappingIsUpOnceReleased() throws Exception {
        HashMap<Integer, Integer> keys = new HashMap<>(KeymappingUtils.DEF_KEYMAPPING);
        // A negative value maps the keyboard key to a pad key by ordinal, here A_TURBO.
        keys.put(KeyEvent.KEYCODE_T, -PadKeyType.A_TURBO.ordinal());
        KeymappingUtils.saveKeymappingConfig(new KeyMappingConfig("turbo", "default", keys));
        start();
        activity.onKeyDown(KeyEvent.KEYCODE_T, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T));
        Thread.sleep(250); // turbo's up and down toggles wait on the main thread
        activity.onKeyUp(KeyEvent.KEYCODE_T, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_T));
        idle(300);
        Thread.sleep(100); // frames write the keys held now
        // Once the key is released, no pending turbo toggle may leave A down.
        await(() -> keyInput() == 0x3FF);
    }

    @Test
    public void twoFingersOnThePadLeaveNoKeyHeld() throws Exception {
        AppSettings.INSTANCE.setPadDpadHAbWayDisable(false); // the B/A pad gets its centre A+B strip
        start();
        float[] b = point(PadKeyType.BA_HORIZONTALLY, 0.2f), ab = point(PadKeyType.BA_HORIZONTALLY, 0.5f);
        // Pointer index 1, shifted into the action, marks the second finger as the one going down
        // or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // B held, the strip pressed and lifted by a second finger, then B lifted: B presses again
        fingers(MotionEvent.ACTION_DOWN, b);
        fingers(MotionEvent.ACTION_POINTER_DOWN | second, b, ab);
        fingers(MotionEvent.ACTION_POINTER_UP | second, b, ab);
        fingers(MotionEvent.ACTION_UP, b);
        await(() -> keyInput() == 0x3FF);
        fingers(MotionEvent.ACTION_DOWN, b);
        // with R held by a second finger, a cancel releases both
        fingers(MotionEvent.ACTION_POINTER_DOWN | second, b, point(PadKeyType.R, 0.5f));
        // B is bit 1 and R is bit 8, so 0x3FF & ~0x102 = 0x2FD.
        await(() -> keyInput() == (0x3FF & ~(1 << 1 | 1 << 8)));
        fingers(MotionEvent.ACTION_CANCEL, b, point(PadKeyType.R, 0.5f));
        await(() -> keyInput() == 0x3FF);
    }

    @Test
    public void turboKeyReleasedWhileItsToggleWaitsStaysUp() throws Exception {
        start();
        // The pad now shows only the A_TURBO key, so these touches reach no other key.
        pad.setIconConfigs(new LocalPadConfig("t", "t", null, null,
                List.of(PadIconConfig.valueOf(PadKeyType.A_TURBO)), null, null), 100);
        frame(pad);
        touch(PadKeyType.A_TURBO, 0.5f, MotionEvent.ACTION_DOWN);
        Thread.sleep(150); // the turbo timer has posted its first toggle, not yet run
        touch(PadKeyType.A_TURBO, 0.5f, MotionEvent.ACTION_UP);
        Thread.sleep(100); // past the frames that wrote the release
        await(() -> keyInput() == 0x3FF);
    }

    @Test
    public void stateSavedToASlotLoadsBackFromTheMenu() throws Exception {
        start();
        CoreMemory.write(0x02000010, (byte) 0x42);
        tap(PadKeyType.MENU);
        clickRow(context.getString(R.string.save));
        clickRow(context.getString(R.string.slot_nth, 3)); // rows: Quick slot, Slot 1 .. Slot 9
        // Slot 3 writes <game>.ss3 in the save directory.
        File slot = new File(FilePathConfigs.getSaveDirectory(), game + ".ss3");
        assertTrue(slot.exists());

        // The byte is cleared after saving, so reading 0x42 again proves the load came from the
        // slot.
        CoreMemory.write(0x02000010, (byte) 0);
        tap(PadKeyType.MENU);
        clickRow(context.getString(R.string.load));
        clickRow(context.getString(R.string.slot_nth, 3));
        await(() -> CoreMemory.read(0x02000010) == 0x42);
    }

    @Test
    public void screenshotAndGifDecodeToTheCoreFrame() throws Exception {
        start();
        CoreMemory.write(0x06000000, (byte) 0x1F); // first mode-3 pixel: red in BGR555
        File dir = FilePathConfigs.getScreenshotDirectory();
        tap(PadKeyType.MENU);
        clickRow(context.getString(R.string.screenshot));
        assertEquals(1, files(dir, ".png").length);
        BufferedImage image = ImageIO.read(files(dir, ".png")[0]);
        // 0xFFFF0000 is opaque red. The next pixel, left unset, is black.
        assertEquals(0xFFFF0000, image.getRGB(0, 0));
        assertEquals(0xFF000000, image.getRGB(1, 0));

        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // Exceptions on other threads are collected instead of lost, and checked once recording
        // has stopped.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        tap(PadKeyType.MENU);
        clickRow(context.getString(R.string.gif_recording));
        await(activity::isGifRecording);
        await(() -> activity.getGifMaker$emulator().getFrameCount() > 0); // the first frame is taken
        idle(300);
        View ball = find(activity.getWindow().getDecorView(), FloatingMagnetView.class);
        ((ViewGroup) ball).getChildAt(0).performClick(); // the floating ball stops the recording
        // The file may exist before it is complete, so the wait also requires that it decodes.
        await(() -> !activity.isGifRecording() && files(dir, ".gif").length == 1 && decodes(files(dir, ".gif")[0]));
        BufferedImage frame = ImageIO.read(files(dir, ".gif")[0]);
        assertEquals(0xFFFF0000, frame.getRGB(0, 0));
        assertEquals(0xFF000000, frame.getRGB(1, 0));
        idle(300);
        // The collecting handler is removed before the assertion, so it never outlives the test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), uncaught); // no late frame crashes the stopped recorder
    }

    @Test
    public void sramChangeWritesTheSavFile() throws Exception {
        start();
        // This writes straight into the core's save RAM; the app has to notice the change itself
        // and write the .sav file.
        CoreMemory.getCurrent().getSram()[5] = 0x5A;
        File sav = new File(FilePathConfigs.getSaveDirectory(), game + ".sav");
        // The length check comes first, so byte 5 is read only once the file is long enough to
        // hold it.
        await(() -> sav.length() > 5 && FileUtils.readFileBytes(sav)[5] == 0x5A);
    }

    @Test
    public void rumbleVibratesUntilTheCartPageTurnsItOff() throws Exception {
        start();
        ShadowVibrator vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
        CoreMemory.write(0x080000C4, (byte) 8); // cartridge GPIO: rumble pin on
        await(vibrator::isVibrating);

        tap(PadKeyType.MENU);
        clickRow(context.getString(R.string.settings));
        Intent toSettings = shadowOf(activity).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        settings.selectPage(9); // Input › Cart features
        idle(600);
        View row = findText(settings.getWindow().getDecorView(), context.getString(R.string.enable_rumble));
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        settings.onBackPressed();
        settings.onBackPressed();
        Intent result = shadowOf(settings).getResultIntent();
        // The result must list isRumbleEnabled among the changed settings before it is handed to
        // the emulator.
        assertTrue(Arrays.asList(result.getStringArrayExtra("changedSettings")).contains("isRumbleEnabled"));
        shadowOf(activity).receiveResult(toSettings, shadowOf(settings).getResultCode(), result);
        idle(100);
        // Across about 600 ms of looper turns and sleeps, the vibrator must stay off at every
        // check, even though the rumble pin written earlier stays set.
        for (int i = 0; i < 10; i++) {
            idle(30);
            Thread.sleep(30);
            assertFalse(vibrator.isVibrating());
        }
    }

    private int keyInput() {
        // The two bytes are little-endian: the low byte, then the high byte shifted by 8. Masking
        // with 0xFF stops a negative byte from setting upper bits, so bytes 0xF7 and 0x03 give
        // 0x3F7.
        return (CoreMemory.read(KEYINPUT) & 0xFF) | (CoreMemory.read(KEYINPUT + 1) & 0xFF) << 8;
    }

    /** Touches the pad where the key's icon is drawn, at a fraction of its width. */
    private void touch(PadKeyType type, float fx, int action) {
        float[] p = point(type, fx);
        Ui.touch(pad, action, p[0], p[1]);
        idle(10);
    }

    /** The point of the pad at a fraction of the width of the key's icon, halfway down. */
    private float[] point(PadKeyType type, float fx) {
        // Icons are looked up in the pad's current list, so the point follows icons a test has
        // replaced.
        for (PadIconConfig icon : pad.getPadIconConfigs(false)) {
            if (icon.type != type) continue;
            float w = PadUtils.dp2px(context, icon.width), h = PadUtils.dp2px(context, icon.height);
            return new float[]{PadUtils.getXOffset(context, icon, w, pad.getWidth()) + w * fx,
                    PadUtils.getYOffset(context, icon, h, pad.getHeight()) + h / 2};
        }
        // A key missing from the pad fails the test at once.
        throw new AssertionError("no key " + type);
    }

    /** One touch event of several fingers, finger i (pointer id i) at points[i]. */
    private void fingers(int action, float[]... points) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = points[i][0];
            at[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // All pointers go in one event with their ids and positions. The remaining arguments are
        // meta and button state, x and y precision, device, edge flags, source and flags.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        idle(10);
    }

    private void tap(PadKeyType type) {
        touch(type, 0.5f, MotionEvent.ACTION_DOWN);
        touch(type, 0.5f, MotionEvent.ACTION_UP);
    }

    /** Clicks the row with this label in the list of the dialog shown last. */
    private void clickRow(String label) {
        idle(600); // past the click debounce
        RecyclerView list = (RecyclerView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling first binds the row, since the view holder is null for a row that is not
            // laid out.
            list.scrollToPosition(i);
            idle(10);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (findText(row, label) != null) {
                row.performClick();
                idle(10);
                return;
            }
        }
        // The test fails when no row in the dialog's list has the label.
        throw new AssertionError("no row " + label);
    }

    /** The files named <game>_<ms><suffix> in the directory. */
    private File[] files(File dir, String suffix) {
        // Only this test's files match, because each test's game name is its method name.
        return dir.listFiles((d, name) -> name.startsWith(game + "_") && name.endsWith(suffix));
    }

    private static boolean decodes(File file) {
        try {
            return ImageIO.read(file) != null;
        } catch (Exception e) {
            // A file that is still being written, or cannot be read, counts as not decoded, so
            // await() keeps waiting.
            return false;
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The wait lasts ten seconds at most. Each turn runs the main looper's pending work and
        // gives the emulator's own threads time to run.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
            Thread.sleep(10);
        }
    }
}
