/*
 * Opens each game status viewer on EmulatorActivity running a 32 MB copy of the demo ROM, after
 * writing known values into the shared EmulatorMemory. It then checks what the viewers show, tap
 * results, exports, and search and edit in the memory viewer. Viewers read memory on background
 * threads and post results to the main looper. await, idle and settle therefore run Robolectric's
 * main looper while real time passes, and tap waits past the double-tap timeout so a single tap
 * counts. The memory viewer works through dialogs fetched with ShadowDialog.getLatestDialog.
 */
package com.zalrolor.gba.emulator.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.Start;
import com.zalrolor.gba.emulator.activity.EmulatorActivity;
import com.zalrolor.gba.emulator.gamememory.EmulatorMemory;
import com.zalrolor.gba.emulator.settings.Constants;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.widget.BgImageView;
import com.zalrolor.gba.emulator.widget.MemoryView;
import com.zalrolor.gba.emulator.widget.PaletteView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The game status viewers, opened as the emulator menu opens them, on a running game. */
@RunWith(RobolectricTestRunner.class)
public class GameStatusViewersTest {
    /**
     * Full red and full green as ARGB. A 5-bit GBA component of 31 shifted left by 3 gives 248 =
     * 0xF8.
     */
    private static final int RED = 0xfff80000, GREEN = 0xff00f800;
    /**
     * The same instance the running game and the viewers read, so writes here are what the viewers
     * show.
     */
    private final EmulatorMemory memory = EmulatorMemory.getInstance();
    private EmulatorActivity activity;

    @Before
    public void startGame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File rom = new File(context.getFilesDir(), "demo.gba");
        try (InputStream in = context.getAssets().open("yogba_demo.gba")) {
            // The asset is padded with zeros to 0x2000000 bytes, so the cartridge range up to
            // 0x09FFFFFF is backed by the ROM.
            Files.write(rom.toPath(), Arrays.copyOf(in.readAllBytes(), 0x2000000)); // a full 32 MB cartridge
        }
        activity = (EmulatorActivity) Start.follow(new Intent(context, EmulatorActivity.class).setData(Uri.fromFile(rom)));
        activity.pause(); // as the emulator menu does before a viewer opens
        activity.autoResume(false);
    }

    @Test
    public void paletteTapShowsTheColourAtRowAndColumnAndExportsAct() throws Exception {
        // Each palette entry is two little-endian bytes, so 0x001F is pure red. Colour 35 in a
        // 16-wide grid is 35 = 2 × 16 + 3.
        memory.write(0x05000000 + 35 * 2, new int[]{0x1f, 0x00}); // BG colour 35 = row 2, column 3: red
        PaletteViewDialog dialog = new PaletteViewDialog(activity);
        dialog.show();
        PaletteView palette = dialog.findViewById(R.id.palette_view);
        // getColor returns RGB without alpha, hence the mask. The width check makes sure the cell
        // size below is not zero.
        await(() -> palette.getColor(35) == (RED & 0xffffff) && palette.getWidth() > 0);

        // The grid is 16 cells wide, so 3.5 and 2.5 cells put the tap in the middle of column 3,
        // row 2.
        float cell = palette.getWidth() / 16f;
        tap(palette, 3.5f * cell, 2.5f * cell);
        assertEquals("Idx:(2,3)", text(dialog.findViewById(R.id.tv_color_index)));
        assertTrue(text(dialog.findViewById(R.id.tv_red)).endsWith("0xF8 (248)"));

        dialog.findViewById(R.id.btn_export).performClick();
        byte[] act = Files.readAllBytes(exported(FilePathConfigs.getPaletteDirectory(), "_bg_").toPath());
        // An ACT palette is 256 colours × 3 bytes = 768 bytes.
        assertEquals(768, act.length);
        // Colour 35's red byte sits at 35 × 3 = 105.
        assertEquals((byte) 0xf8, act[35 * 3]);
    }

    @Test
    public void oamShowsA256ColourSpriteMappedIn2DAndExportsPng() throws Exception {
        memory.write(0x04000000, new int[]{0x00, 0x00}); // DISPCNT bit 6 clear: 2D sprite tiles
        memory.write(0x07000000, new int[]{0x00, 0x20, 0x00, 0x40, 0x00, 0x00}); // 256 colours, 16x16, tile 0
        memory.write(0x05000202, new int[]{0x1f, 0x00, 0xe0, 0x03}); // OBJ colours 1 red, 2 green
        // In 8bpp each byte is a palette index, so pixel (0,0) takes OBJ colour 1, red.
        memory.write(0x06010000, new int[]{1});
        // A 2D tile row is 32 units of 32 bytes = 1024 bytes, so this byte is pixel (0,8), the
        // first pixel of the row below.
        memory.write(0x06010000 + 32 * 32, new int[]{2}); // the second tile row, 32 tiles on in 2D
        OamViewDialog dialog = new OamViewDialog(activity);
        dialog.show();
        ImageView image = dialog.findViewById(R.id.iv_image);
        await(() -> image.getDrawable() != null);

        Bitmap preview = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(RED, preview.getPixel(0, 0));
        assertEquals(GREEN, preview.getPixel(0, 8));
        assertTrue(text(dialog.findViewById(R.id.tv_size)).endsWith("16,16"));
        assertTrue(text(dialog.findViewById(R.id.tv_palette)).endsWith("256"));

        dialog.findViewById(R.id.btn_export).performClick();
        Bitmap png = BitmapFactory.decodeFile(exported(FilePathConfigs.getOamDirectory(), "_oam0_").getPath());
        assertEquals(GREEN, png.getPixel(0, 8));
    }

    @Test
    public void bgShowsTheLayerItsTileAndFlingsAndExports() throws Exception {
        memory.write(0x04000000, new int[]{0x00, 0x00}); // mode 0: four text layers
        memory.write(0x04000008, new int[]{0x00, 0x48}); // BG0: 4bpp, map block 8, size 1 (512x256)
        memory.write(0x06000020, new int[]{0x21}); // tile 1 starts with colours 1, 2
        // Map entry 0x2001 holds tile 1 in its low bits and palette bank 2 in bits 12 to 15.
        // Colour 1 of bank 2 is BG colour 2 × 16 + 1 = 33, red.
        memory.write(0x06004000, new int[]{0x01, 0x20}); // map (0,0): tile 1, palette bank 2
        // A screen block is 0x800 bytes, and for size 1 the second block holds columns 32 to 63.
        memory.write(0x06004800, new int[]{0x01, 0x20}); // map (32,0), in the second screen block
        memory.write(0x05000042, new int[]{0x1f, 0x00}); // BG colour 33 red
        BgViewDialog dialog = new BgViewDialog(activity);
        dialog.show();
        BgImageView image = dialog.findViewById(R.id.iv_image);
        await(() -> image.getDrawable() != null && image.getWidth() > 0);
        assertEquals("BG 0", text(dialog.findViewById(R.id.tv_index)));
        assertEquals("Size:512x256", text(dialog.findViewById(R.id.tv_size)));

        // getScale is screen pixels per layer pixel, so this taps layer pixel (4,4) inside tile
        // (0,0).
        tap(image, image.getScale() * 4, image.getScale() * 4);
        assertEquals("(0,0) 1", text(dialog.findViewById(R.id.tv_tile_pos)));
        assertEquals("Pal:2", text(dialog.findViewById(R.id.tv_tile_palette)));

        // A sideways fling keeps panning after the finger lifts
        long down = SystemClock.uptimeMillis();
        // The finger moves left 20 px every 10 ms (200, 180, 160, 140) and lifts at 120, which
        // makes a leftward fling.
        for (int i = 0; i < 4; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10,
                    i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 200 - i * 20, 20, 0));
        }
        float dragged = image.getOffsetX();
        image.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 120, 20, 0));
        // 600 ms of looper time for the fling to keep moving the offset after the drag stopped.
        idle(600);
        assertTrue(image.getOffsetX() < dragged);

        dialog.findViewById(R.id.btn_export).performClick();
        Bitmap png = BitmapFactory.decodeFile(exported(FilePathConfigs.getBgDirectory(), "_bg0_").getPath());
        assertEquals(512, png.getWidth());
        // Column 256 is map column 32, the tile written in the second screen block, whose first
        // pixel is colour 33.
        assertEquals(RED, png.getPixel(256, 0));

        // Next steps to the following layer.
        dialog.findViewById(R.id.btn_next).performClick();
        assertEquals("BG 1", text(dialog.findViewById(R.id.tv_index)));
    }

    @Test
    public void memoryRefusesABadAddressGoesToAGoodOneAndEditsAByte() {
        MemoryViewDialog dialog = new MemoryViewDialog(activity, activity.getVirtualDialogContainer());
        dialog.show();
        MemoryView view = activity.findViewById(R.id.memory_view);
        await(() -> view.isShown() && view.getHeight() > 0);

        // An offset past the cartridge range is refused with a toast, and the goto input stays
        // open.
        goTo("A000000");
        assertEquals(activity.getString(R.string.input_offset_invalid), toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).getMaxLines()); // one line
        goTo("9FFFFF0"); // the cartridge's last lines: a frame draws lines to the end of memory, and
        // Robolectric's text has no height, so it would draw every one of them

        DataEditDialog edit = tapFirstByte(view);
        // The edit dialog shows the tapped offset as eight hex digits after the offset label.
        assertEquals(activity.getString(R.string.offset_) + "09FFFFF0", text(edit.findViewById(R.id.tv_sub_title)));
        ((EditText) edit.findViewById(R.id.edit_text)).setText("7F");
        edit.findViewById(R.id.btn_ok).performClick();
        // The edit writes through to the shared memory, so reading the byte back shows the value
        // that was typed.
        assertEquals(0x7f, memory.readByte(0x09FFFFF0));
    }

    @Test
    public void memorySearchFindsMissesAndIsCancelled() {
        memory.write(0x02000100, new int[]{0x5a, 0xa5, 0xc3, 0x3c});
        MemoryViewDialog dialog = new MemoryViewDialog(activity, activity.getVirtualDialogContainer());
        dialog.show();
        MemoryView view = activity.findViewById(R.id.memory_view);
        await(() -> view.isShown() && view.getHeight() > 0);

        goTo("2000000");
        // The four bytes were written at 0x02000100, ahead of the starting point, so the search
        // stops there and selects that offset.
        search("5AA5C33C");
        assertEquals(0x02000100, view.getSelectedOffset());

        // From here the 256 bytes up to the end of memory do not hold the pattern, so the search
        // ends with no results.
        goTo("9FFFF00");
        search("5AA5C33C");
        assertEquals(activity.getString(R.string.no_results_found), toast());

        goTo("0");
        activity.findViewById(R.id.btn_search).performClick();
        submit("DEADBEEF");
        // The toast shown before the search is kept, so the wait below ends only when a new toast
        // appears.
        Toast missed = ShadowToast.getLatestToast();
        ShadowDialog.getLatestDialog().onBackPressed(); // back on the "searching" dialog
        await(() -> ShadowToast.getLatestToast() != missed);
        assertEquals(activity.getString(R.string.search_cancelled), toast());
    }

    // closed on a running game, a viewer no longer reads memory into its views
    @Test
    public void viewersClosedOnARunningGameStopRefreshing() throws Exception {
        for (Dialog viewer : new Dialog[]{new PaletteViewDialog(activity), new OamViewDialog(activity), new BgViewDialog(activity)}) {
            // Each viewer opens on a paused game, as it does from the menu.
            activity.pause();
            viewer.show();
            idle(100);
            viewer.findViewById(R.id.btn_start_pause).performClick(); // the game runs, the viewer refreshes
            settle();
            viewer.findViewById(R.id.btn_close).performClick();
            settle(); // a read under way at close still lands
            // The palette viewer has no size line, so its value line is watched instead.
            TextView info = viewer.findViewById(viewer instanceof PaletteViewDialog ? R.id.tv_value : R.id.tv_size);
            CharSequence shown = info.getText();
            settle();
            // assertSame checks that the very same text object is still set, which holds only if
            // no refresh called setText after close.
            assertSame(shown, info.getText());
        }
    }

    // a second memory viewer on the same container replaces the first
    @Test
    public void aSecondMemoryViewerReplacesTheFirstAndBackClosesIt() {
        ViewGroup parent = activity.getVirtualDialogContainer();
        // Both viewers share one container, so showing the second hides the first.
        MemoryViewDialog first = new MemoryViewDialog(activity, parent), second = new MemoryViewDialog(activity, parent);
        first.show();
        second.show();
        idle(200);
        assertFalse(first.isShowing());
        // Dismissing the replaced viewer must leave the one on screen alone.
        first.dismiss();
        assertTrue(second.isShowing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(second.isShowing());
        // No back callback remains once the viewer is closed, so back goes to the game again.
        assertFalse(activity.getOnBackPressedDispatcher().hasEnabledCallbacks()); // back reaches the game again
    }

    private void goTo(String address) {
        activity.findViewById(R.id.btn_goto).performClick();
        submit(address);
    }

    private void search(String bytes) {
        activity.findViewById(R.id.btn_search).performClick();
        submit(bytes);
        await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the "searching" dialog
    }

    private void submit(String text) {
        // The input dialog just opened by goto or search is the latest dialog.
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.edit_text)).setText(text);
        input.findViewById(R.id.btn_ok).performClick();
        idle(100);
    }

    private DataEditDialog tapFirstByte(MemoryView view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888))); // a frame on screen
        Paint paint = new Paint();
        paint.setTypeface(Constants.TYPEFACE_DROID_SANS_MONO);
        paint.setTextSize(activity.getResources().getDimensionPixelSize(R.dimen.SP_14));
        // The font is monospace, so 13 widths of "F" is a fixed column position. Half a line
        // height down lands on the first line, where the first byte of that line is tapped.
        tap(view, paint.measureText("F") * 13, view.getLineHeight() / 2);
        return (DataEditDialog) ShadowDialog.getLatestDialog();
    }

    private static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(400); // past the double-tap timeout, when a single tap is confirmed
    }

    private static File exported(File directory, String part) {
        for (File file : directory.listFiles()) {
            // The first file whose name contains the part is taken, so each export test looks for
            // a part unique to its viewer.
            if (file.getName().contains(part)) return file;
        }
        throw new AssertionError("nothing exported to " + directory);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static String toast() {
        // The toast uses its own layout, so its text is read from tv_toast and not from the
        // standard toast text.
        return text(ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast));
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs everything due up to then, including delayed
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper and the background reads run for a while. */
    private static void settle() throws InterruptedException {
        // Four rounds of 150 ms looper time and 100 ms real sleep give background reads time to
        // finish and their posts time to run.
        for (int i = 0; i < 4; i++) {
            idle(150);
            Thread.sleep(100);
        }
    }

    /** Runs the main looper until the condition holds; background reads post their results to it. */
    private static void await(BooleanSupplier condition) {
        // A 30 s wall-clock limit, so a condition that never holds fails the test and does not
        // hang it.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            idle(50);
            try {
                // The real sleep lets background threads work, since idle only runs the main
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
