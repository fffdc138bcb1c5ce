/*
 * Robolectric tests drive SettingsActivity as a user would: rows are found by their shown text in
 * the page's RecyclerView and tapped after the main looper's clock has run past the row's tap
 * guard, and dialogs are reached through ShadowDialog's latest dialog. Two tests first start
 * EmulatorActivity on a ROM copied from the assets, wait until its first frame has set a clock,
 * open settings with the game's file name, and feed the finished activity's result back through
 * applySettingsResult. The @Before method resets the shared AppSettings singleton, so each test
 * toggles from known values. The helpers are used in the order list, row, then click, and find
 * lays the list out before every search.
 */
package com.zalrolor.gba.emulator.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.Start;
import com.zalrolor.gba.emulator.bean.GameRtcType;
import com.zalrolor.gba.emulator.bean.MyShader;
import com.zalrolor.gba.emulator.settings.AppSettings;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Settings pages: rows stored; opened from a running game, the changed keys applied to it on return;
 * the BIOS file picked in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The application context supplies the strings used to find rows and the files directory the
     * ROM is copied into.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by runGame, so openSettingsFromGame and returnToGame must be called after it; the
     * tests that never start a game leave it null.
     */
    private EmulatorActivity emulator;

    @Before
    public void defaults() {
        // AppSettings' preferences outlive a test: start from the defaults the rows are toggled from
        AppSettings.INSTANCE.setMyShader(MyShader.NONE);
        // Zero here means the slider's later value of 3 is a real change and shows up among the
        // changed keys.
        AppSettings.INSTANCE.setMaxFrameSkips(0);
        AppSettings.INSTANCE.setVkeypadEnable(true);
        AppSettings.INSTANCE.setRtcType(GameRtcType.NO_OVERRIDE);
        AppSettings.INSTANCE.setRtcFixedTime(0);
        // Off at the start, so the single tap on the use_bios row in the BIOS test turns it on.
        AppSettings.INSTANCE.setUseBios(false);
    }

    private void runGame() throws Exception {
        // The asset is copied to a real file so the intent can carry a file URI; REPLACE_EXISTING
        // lets a later run overwrite an earlier copy.
        File rom = new File(context.getFilesDir(), "demo.gba");
        try (InputStream in = context.getAssets().open("yogba_demo.gba")) {
            Files.copy(in, rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The returned activity is kept in the field for the helpers that open settings from it
        // and hand it their result.
        emulator = (EmulatorActivity) Start.follow(
                new Intent(context, EmulatorActivity.class).setData(Uri.fromFile(rom)));
        // the first frame applies the stored settings, the clock among them
        await(() -> emulator.retroView.getRtc() != null);
    }

    @Test
    public void toggleRadioAndSliderAreStoredAndAppliedToTheRunningGame() throws Exception {
        runGame();
        SettingsActivity settings = openSettingsFromGame();

        // Video: shader radio dialog and max frame skips slider
        click(list(settings), R.string.settings_video);
        click(list(settings), R.string.shader);
        click(dialogList(), R.string.shader_scan_lines);
        // The radio choice is stored as soon as its row is tapped, before the settings page is
        // left.
        assertEquals(MyShader.SCAN_LINES, AppSettings.INSTANCE.getMyShader());
        click(list(settings), R.string.max_frame_skips);
        Dialog slider = ShadowDialog.getLatestDialog();
        ((SeekBar) slider.findViewById(R.id.seek_bar)).setProgress(3);
        slider.findViewById(R.id.btn_ok).performClick();
        assertEquals(3, AppSettings.INSTANCE.getMaxFrameSkips());

        // Back walks the page history: Video, then home, then Input's toggle
        settings.findViewById(R.id.btn_back).performClick();
        // idle runs the posted page change, so the next list found is the home page's and not
        // Video's.
        idle();
        click(list(settings), R.string.settings_input);
        View vkeypad = row(list(settings), R.string.enable_vkeypad);
        // One tap both unchecks the row's CheckBox and clears the stored flag, which starts true
        // from defaults.
        vkeypad.performClick();
        assertFalse(((CheckBox) vkeypad.findViewById(R.id.cb_check)).isChecked());
        assertFalse(AppSettings.INSTANCE.isVkeypadEnable());

        // The changed keys are compared as sets, so their order in the result array doesn't
        // matter.
        Intent result = leave(settings);
        assertEquals(new HashSet<>(Arrays.asList("shader", "maxFrameSkips", "vkeypadEnable")),
                new HashSet<>(Arrays.asList(result.getStringArrayExtra("changedSettings"))));
        // The result goes to the game directly, as the menu's callback would pass it; the idle
        // that follows lets the shader and pad changes land.
        emulator.applySettingsResult(new ActivityResult(Activity.RESULT_OK, result));
        idle();
        // assertSame: the view must hold the very config object of SCAN_LINES, not an equal copy.
        assertSame(MyShader.SCAN_LINES.getShaderConfig(), emulator.retroView.getShader());
        assertFalse(emulator.gamePadView.isEnabled());
    }

    @Test
    public void pickedDateAndTimeReachTheCoreClock() throws Exception {
        runGame();
        SettingsActivity settings = openSettingsFromGame();
        click(list(settings), R.string.settings_advanced);
        // Until the RTC type is fixed, the date row has no click listener and can't be opened.
        assertFalse(row(list(settings), R.string.rtc_date_set).hasOnClickListeners());

        click(list(settings), R.string.rtc_type);
        click(dialogList(), R.string.rtc_type_fixed);
        assertEquals(GameRtcType.FIXED, AppSettings.INSTANCE.getRtcType());

        // Working from the current year keeps the picked date relative to the device clock rather
        // than tied to one year.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 3;
        click(list(settings), R.string.rtc_date_set);
        Dialog date = ShadowDialog.getLatestDialog();
        // The wheels are read by position: child 0 is the year, 1 the month, 2 the day; the month
        // wheel counts from 1, so the value 2 must read back as Calendar.FEBRUARY, which is 1.
        ViewGroup wheels = date.findViewById(R.id.date_wheel_layout);
        ((NumberPicker) wheels.getChildAt(0)).setValue(year);
        ((NumberPicker) wheels.getChildAt(1)).setValue(2);
        ((NumberPicker) wheels.getChildAt(2)).setValue(14);
        date.findViewById(R.id.tv_ok).performClick();

        click(list(settings), R.string.rtc_time_set);
        Dialog time = ShadowDialog.getLatestDialog();
        ((NumberPicker) time.findViewById(R.id.np_hour)).setValue(21);
        ((NumberPicker) time.findViewById(R.id.np_minute)).setValue(5);
        ((NumberPicker) time.findViewById(R.id.np_second)).setValue(9);
        time.findViewById(R.id.tv_ok).performClick();

        // The stored fixed time is read back in the default time zone, so 21, 5 and 9 must
        // reappear as HOUR_OF_DAY, MINUTE and SECOND.
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(AppSettings.INSTANCE.getRtcFixedTime());
        assertEquals(Arrays.asList(year, Calendar.FEBRUARY, 14, 21, 5, 9), Arrays.asList(
                picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH),
                picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), picked.get(Calendar.SECOND)));

        returnToGame(settings);
        // The clock pair holds the RTC type's value first and the fixed time in milliseconds
        // second, which must equal the stored time exactly.
        assertEquals(GameRtcType.FIXED.value, (int) emulator.retroView.getRtc().getFirst());
        assertEquals(picked.getTimeInMillis(), (long) emulator.retroView.getRtc().getSecond());
    }

    @Test
    public void everyPageOpensFromItsRowAndBackReturns() {
        // No game file name extra: settings open as they would with no game, on the home page.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Home rows come first; the Input page's own rows need that page opened, and back from
        // each of them must land on Input, not home.
        visitEach(settings, R.string.settings, R.string.settings_video, R.string.settings_audio,
                R.string.settings_layouts, R.string.settings_misc, R.string.settings_advanced, R.string.settings_about);
        click(list(settings), R.string.settings_input);
        visitEach(settings, R.string.settings_input,
                R.string.keymapping_profiles, R.string.vkeypad_settings, R.string.cart_features);
    }

    // a radio dialog's scroll to its checked row, posted as it shows, runs after its list let the adapter go
    @Test
    public void radioDialogScrollOutlivesItsAdapter() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(list(settings), R.string.settings_video);
        // The tap guard is waited out by hand because click would idle after tapping and let the
        // posted scroll run too early.
        Ui.idle(600);
        row(list(settings), R.string.shader).performClick();
        // The adapter is dropped while the scroll is still pending; the idle below passes only if
        // the late scroll copes with having no adapter.
        dialogList().setAdapter(null);
        idle();
    }

    @Test
    public void biosPickedFromAZipInTheBrowserIsImportedAndShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 16 * 1024 = 16384 bytes, zero apart from the bytes set below.
        byte[] bios = new byte[16 * 1024];
        for (int i = 0; i < 7; i++) bios[i * 4 + 3] = (byte) 0xEA; // seven branch instructions
        bios[100] = 0x42;
        File zip = new File(FilePathConfigs.ROOT_EXTERNAL_PATH, "bios.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An empty entry comes first, so the import has to look past it to reach gba_bios.bin.
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.putNextEntry(new ZipEntry("gba_bios.bin"));
            out.write(bios);
        }
        // as the ROM browser's menu opens settings: no game
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        click(list(settings), R.string.settings_advanced);
        click(list(settings), R.string.use_bios);
        click(list(settings), R.string.bios_file);

        // The browser is built from the intent the bios_file row started, so it gets whatever
        // extras settings put there.
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        RecyclerView files = browser.findViewById(R.id.rv_files);
        // The file list may be filled later than setup, so await polls until the zip's row shows.
        await(() -> find(files, zip.getName()) != null);
        find(files, zip.getName()).performClick();
        // One tap on the zip imports it and closes the browser; the extracted file in the
        // getMgbaDirectory folder must match the BIOS byte for byte.
        assertTrue(browser.isFinishing());
        assertArrayEquals(bios, Files.readAllBytes(new File(FilePathConfigs.getMgbaDirectory(), "gba_bios.bin").toPath()));

        // Pause and resume replay the return from the browser, after which the page must show the
        // stored path on the BIOS row.
        controller.pause().resume(); // back from the browser
        // The stored path is the zip's own, not the path of the extracted file.
        assertEquals(zip.getPath(), AppSettings.INSTANCE.getBiosFilePath());
        assertTrue(Ui.findText(row(list(settings), R.string.bios_file), zip.getPath()) != null);
    }

    /** Opens the page of each row (titled as the row) and goes back to the page titled from. */
    private void visitEach(SettingsActivity settings, int from, int... rows) {
        TextView title = settings.findViewById(R.id.tv_title);
        for (int row : rows) {
            click(list(settings), row);
            // Each page is titled with its row's text, and back must restore the title of the page
            // the visit started from.
            assertEquals(context.getString(row), title.getText().toString());
            settings.findViewById(R.id.btn_back).performClick();
            idle();
            assertEquals(context.getString(from), title.getText().toString());
        }
    }

    /**
     * Settings as the game's menu opens it (the menu itself pauses through PixelCopy, which has no
     * surface under Robolectric), the result going back through the menu's callback.
     */
    private SettingsActivity openSettingsFromGame() {
        // The only extra is the running game's file name, as the game's menu passes it.
        Intent intent = new Intent(emulator, SettingsActivity.class)
                .putExtra("gameFileName", emulator.getGameFileName().getName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    private void returnToGame(SettingsActivity settings) {
        emulator.applySettingsResult(new ActivityResult(Activity.RESULT_OK, leave(settings)));
        idle();
    }

    /** Back from each page in turn until the screen closes; returns its result. */
    private Intent leave(SettingsActivity settings) {
        // At most five back presses, enough for the pages these tests reach; the loop stops once
        // the activity finishes, and the assertion after it fails if five were not enough.
        for (int i = 0; i < 5 && !settings.isFinishing(); i++) {
            settings.findViewById(R.id.btn_back).performClick();
            idle();
        }
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        return shadowOf(settings).getResultIntent();
    }

    private static RecyclerView list(SettingsActivity settings) {
        // The first RecyclerView under the fragment container is the current page's list; it is
        // looked up afresh after every page change.
        return (RecyclerView) Ui.find(settings.findViewById(R.id.fragment_container), RecyclerView.class);
    }

    private static RecyclerView dialogList() {
        // ShadowDialog gives only the dialog shown last, so this must follow the click that opened
        // the wanted dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.rv_menu);
    }

    /** Taps the row at a person's pace: rows drop taps within 500 ms of the clock's start or the last tap. */
    private void click(RecyclerView list, int textRes) {
        // 600 ms on the looper clock clears the 500 ms window with 100 to spare; the idle after
        // the tap runs whatever the tap posted.
        Ui.idle(600);
        row(list, textRes).performClick();
        idle();
    }

    private View row(RecyclerView list, int textRes) {
        View row = find(list, context.getString(textRes));
        // An AssertionError naming the text reports a missing row as a plain test failure rather
        // than a null pointer later on.
        if (row == null) throw new AssertionError("no row " + context.getString(textRes));
        return row;
    }

    /** The shown row of the list holding the text, the list laid out first. */
    private static View find(RecyclerView list, String text) {
        // A fixed 1080 by 4000 pixel layout binds the rows that fit; a row that would lie beyond
        // 4000 pixels is not found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches if any text view inside it shows the text, and the row itself is
            // returned so the click lands on it.
            if (Ui.findText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    private static void idle() {
        // Runs everything already due on the main looper without moving its clock forward, unlike
        // Ui.idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds, each moving the looper clock 50 ms and sleeping 50 ms of real time,
        // about five seconds in all, for work finished off the main thread.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Ui.idle(50);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
