/*
 * Tests the ROM file browser reached from the launcher. It covers listing a folder after the
 * storage-permission dialog, subfolder navigation with Back and scroll restore, and the filter and
 * its background thread. It also covers the menu's refresh, go-to-path, sort and settings rows,
 * and how tapped files, archives and incoming file or content Uris reach EmulatorActivity.
 * romFolder builds one test folder: ROM copies, a save, non-ROM files, zip and hand-built 7z
 * archives, and thirty subfolders. Each file gets a fixed modification time so that the date sort
 * has a known order, and the folder is stored as the browser's start path. Helpers open the
 * browser through the launch intent, answer the permission, read and tap rows by their text, drive
 * the popup menu, and poll the main looper while the filter thread works.
 */
package com.zalrolor.gba.emulator.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltedex.tools.top.component.thread.IoHandler;
import com.caltedex.tools.top.component.utils.ActivityManagerUtils;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.Start;
import com.zalrolor.gba.emulator.bean.RomFileResult;
import com.zalrolor.gba.emulator.bean.SortRule;
import com.zalrolor.gba.emulator.dialog.AppPermissionDialog;
import com.zalrolor.gba.emulator.dialog.EditTextDialog;
import com.zalrolor.gba.emulator.dialog.FileSortDialog;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.utils.FileUtils;
import com.zalrolor.gba.emulator.utils.SpUtils;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** J2–J5: the ROM browser reached from the launcher, its filter and menu, and opening ROMs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // every row of the test folder on screen
public class MainActivityTest {
    /**
     * The texts of the two navigation rows that the browser lists above a folder's entries.
     */
    private static final String ROOT = "返回根目录..", BACK = "返回上一层..";
    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;
    private byte[] rom;
    private MainActivity main;

    @Before
    public void romFolder() throws Exception {
        // A static flag, so it is cleared before every test rather than carried over from an
        // earlier one.
        MainActivity.Existence = false;
        // kept from the first test's application: track this test's activities instead
        Field tracker = ActivityManagerUtils.class.getDeclaredField("sInstance");
        // The private static instance is cleared through reflection, so init builds a new tracker
        // on this test's application.
        tracker.setAccessible(true);
        tracker.set(null, null);
        ActivityManagerUtils.init(app);
        // The demo ROM's bytes. They are used for the plain copies and the archive contents, and
        // compared with the extracted files.
        try (InputStream in = app.getAssets().open("yogba_demo.gba")) {
            rom = in.readAllBytes();
        }
        dir = new File(Environment.getExternalStorageDirectory(), "roms");
        // Thirty folders, d00 to d29, under many/: enough rows that the list can start at position
        // 10 after scrolling.
        for (int i = 0; i < 30; i++) {
            new File(dir, String.format("many/d%02d", i)).mkdirs();
        }
        // Modification times order the files: c.zip 1, e.zip 2, d.7z 3, b.gba 4, the rest 5. The
        // reversed date sort below depends on this order.
        write("b.gba", rom, 4);
        write("b.sav", new byte[64], 5);
        write("notes.txt", new byte[8], 5);
        write(".hidden.gba", rom, 5);
        write("x.bin", new byte[8], 5);
        zip("c.zip", "game/c.gba", 1);
        sevenZip("d.7z", "d.gba", 3);
        zip("e.zip", "readme.txt", 2);
        // The browser opens at this stored path, which is why tv_path shows dir right after the
        // permission is granted.
        SpUtils.getInstance("FileBrowser").putString("History0", dir.getPath()).apply();
    }

    // J2: the permission dialog, the folder list, a subfolder's tip, Back with its scroll position
    @Test
    public void browserListsFolderAndBackKeepsScroll() throws Exception {
        main = open();
        assertTrue(names().isEmpty()); // nothing is listed until the permission is answered
        allow();
        assertEquals(dir.getPath(), text(R.id.tv_path));
        // Folders come first and then files by name. Dot-named files, the .sav and the .txt are
        // not listed, but x.bin is.
        assertEquals(Arrays.asList(ROOT, BACK, "many/", "b.gba", "c.zip", "d.7z", "e.zip", "x.bin"), names());

        tap("many/");
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        // Leaves the subfolder list starting at row 10, so the first Back can be checked to
        // restore that scroll.
        layout.scrollToPositionWithOffset(10, 0);
        idle();
        tap("d08/");
        assertEquals(new File(dir, "many/d08").getPath(), text(R.id.tv_path));
        // d08 is empty, so the no-ROM tip is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_none).getVisibility());
        assertEquals(main.getString(R.string.no_rom_in_folder), text(R.id.tv_none));

        main.onBackPressed();
        idle();
        assertEquals(10, layout.findFirstVisibleItemPosition());
        main.onBackPressed();
        idle();
        assertEquals(dir.getPath(), text(R.id.tv_path));
        // many/ sits at index 2, right after the two navigation rows.
        assertEquals("many/", names().get(2));
    }

    // J3: the filter lists matches by relevance; closing it restores the folder list
    @Test
    public void filterNarrowsByRelevanceAndCloseRestores() throws Exception {
        main = granted();
        main.findViewById(R.id.btn_filter).performClick();
        ((EditText) main.findViewById(R.id.et_filter)).setText("z");
        // The filter runs off the main thread, so the test polls until exactly three rows are
        // shown, with no navigation rows among them.
        await(() -> names().size() == 3);
        assertEquals(Arrays.asList("c.zip", "e.zip", "d.7z"), names());

        main.findViewById(R.id.btn_filter).performClick();
        idle();
        // Pressing the filter button again hides the input and brings back the full folder list
        // with its navigation rows.
        assertEquals(View.GONE, main.findViewById(R.id.rl_filter_input).getVisibility());
        assertEquals(Arrays.asList(ROOT, BACK, "many/", "b.gba", "c.zip", "d.7z", "e.zip", "x.bin"), names());
    }

    // J3: a filter run queued while another runs is kept when that one ends
    @Test
    public void filterThreadKeepsALaterRunQueued() throws Exception {
        IoHandler io = new IoHandler();
        CountDownLatch runs = new CountDownLatch(2);
        // The delayed task is posted first and an immediate one second. The latch only reaches
        // zero if both run.
        io.postDelayed(runs::countDown, 50);
        io.post(runs::countDown);
        // Sleeps past the 50 ms delay before polling.
        Thread.sleep(200);
        await(() -> runs.getCount() == 0);
    }

    // J2: the divider sits below a row's bottom margin; a listener may leave when told of the foreground
    @Test
    public void dividerBelowBottomMarginAndListenerLeavesInItsCallback() throws Exception {
        ActivityManagerUtils tracker = ActivityManagerUtils.getInstance();
        List<Boolean> told = new ArrayList<>();
        tracker.addOnForegroundChangeListener(new ActivityManagerUtils.OnForegroundChangeListener() {
            @Override
            public void onChange(boolean foreground) {
                told.add(foreground);
                // The listener removes itself inside its own callback.
                tracker.removeOnForegroundChangeListener(this);
            }
        });
        main = granted();
        // The list holds a single true: the listener was told once, when the browser came to the
        // foreground, and the browser still started.
        assertEquals(Arrays.asList(true), told);
        ((RecyclerView.LayoutParams) list().getChildAt(2).getLayoutParams()).bottomMargin = 9;
        list().requestLayout();
        idle();
        List<Rect> drawn = new ArrayList<>();
        // The Canvas stub records every rectangle drawRect receives instead of drawing it. The
        // test reads the third one as row 2's divider.
        list().getItemDecorationAt(0).onDraw(new Canvas() {
            @Override
            public void drawRect(Rect r, Paint paint) {
                drawn.add(new Rect(r));
            }
        }, list(), new RecyclerView.State());
        assertEquals(list().getChildAt(2).getBottom() + 9, drawn.get(2).top);
    }

    // J2: turned in a subfolder, the browser stays there and Back still goes up
    @Test
    public void recreatedBrowserKeepsFolderAndBackHistory() throws Exception {
        // With the permission already granted, no dialog is shown and the list appears at setup.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // asked at an earlier start
        ActivityController<MainActivity> browser = Robolectric.buildActivity(MainActivity.class).setup();
        main = browser.get();
        idle();
        tap("many/");
        // recreate stands for a configuration change such as a rotation. The browser must come
        // back in many/ with Back still leading to dir.
        main = browser.recreate().get();
        idle();
        assertEquals(new File(dir, "many").getPath(), text(R.id.tv_path));
        main.onBackPressed();
        idle();
        assertEquals(dir.getPath(), text(R.id.tv_path));
    }

    // J3: a row tapped as a filter's run ends, before the list shows it, opens its own file
    @Test
    public void rowTappedAsTheFilterEndsOpensItsFile() throws Exception {
        main = granted();
        main.findViewById(R.id.btn_filter).performClick();
        ((EditText) main.findViewById(R.id.et_filter)).setText("z");
        // Advancing the clock by 60 ms makes the filter's run due, and the sleep lets its thread
        // finish while no main-looper frame shows the result. b.gba is still on screen from the
        // unfiltered list, and tapping it must open b.gba.
        ShadowSystemClock.advanceBy(Duration.ofMillis(60)); // the filter's thread runs; no UI frame yet
        Thread.sleep(300);
        tap("b.gba");
        assertEquals(new File(dir, "b.gba").getPath(), result(shadowOf(main).getNextStartedActivity()).getGameFilePath());
    }

    // J4 sort: by date, reversed, for this folder only
    @Test
    public void menuSortsThisFolderByDateReversed() throws Exception {
        main = granted();
        // Menu row 2 opens the sort dialog.
        Dialog sort = menu(2);
        assertTrue(sort instanceof FileSortDialog);
        sort.findViewById(R.id.rb_date).performClick();
        sort.findViewById(R.id.cb_reverse).performClick();
        sort.findViewById(R.id.cb_not_global).performClick();
        sort.findViewById(R.id.tv_sure).performClick();
        idle();
        // Newest first: x.bin (5), b.gba (4), d.7z (3), e.zip (2), c.zip (1). The folder row stays
        // first.
        assertEquals(Arrays.asList(ROOT, BACK, "many/", "x.bin", "b.gba", "d.7z", "e.zip", "c.zip"), names());
        assertTrue(FileUtils.hasOwnFileSortRule(dir.getPath()));
        // The DATE rule is stored for dir alone. Any other path, such as /other, still gets the
        // NAME rule.
        assertEquals(new SortRule(null, SortRule.DATE, false, true), FileUtils.getFileSortRule(dir.getPath()));
        assertEquals(new SortRule(null, SortRule.NAME, true, false), FileUtils.getFileSortRule("/other"));
    }

    // FileSortDialog: the search-result sort shows the search rule, not the folder's last one
    @Test
    public void searchSortShowsTheSearchRule() throws Exception {
        // A reversed rule of dir's own is stored before the browser starts, so the folder's sort
        // dialog shows reverse checked.
        FileUtils.saveFileSortRule(new SortRule(dir.getPath(), SortRule.NAME, false, true));
        main = granted();
        Dialog sort = menu(2);
        assertTrue(((CheckBox) sort.findViewById(R.id.cb_reverse)).isChecked());
        sort.findViewById(R.id.tv_cancel).performClick();

        main.findViewById(R.id.btn_filter).performClick();
        ((EditText) main.findViewById(R.id.et_filter)).setText("z");
        await(() -> names().size() == 3);
        sort = menu(2);
        // While filter results are shown, the sort dialog shows a rule without reverse rather than
        // the folder's reversed one. Confirming it keeps the relevance order.
        assertFalse(((CheckBox) sort.findViewById(R.id.cb_reverse)).isChecked());
        sort.findViewById(R.id.tv_sure).performClick();
        idle();
        assertEquals(Arrays.asList("c.zip", "e.zip", "d.7z"), names());
    }

    // J4 go to path: a bad path keeps the dialog open with its message, a good one opens the folder
    @Test
    public void menuGotoPathKeepsDialogOnBadPath() throws Exception {
        main = granted();
        // Menu row 1 opens the go-to-path dialog.
        Dialog go = menu(1);
        assertTrue(go instanceof EditTextDialog);
        ((EditText) go.findViewById(R.id.edit_text)).setText(dir.getPath() + "/none");
        go.findViewById(R.id.btn_ok).performClick();
        assertTrue(go.isShowing());
        // A missing folder keeps the dialog open and shows the folder_no_exist toast.
        assertEquals(main.getString(R.string.folder_no_exist), toast());

        ((EditText) go.findViewById(R.id.edit_text)).setText(dir.getPath() + "/many");
        go.findViewById(R.id.btn_ok).performClick();
        idle();
        assertFalse(go.isShowing());
        assertEquals(new File(dir, "many").getPath(), text(R.id.tv_path));
        // Back after the jump returns to dir, so the jump was added to the Back history.
        main.onBackPressed();
        idle();
        assertEquals(dir.getPath(), text(R.id.tv_path));
    }

    // J2: an Android/data folder asks for its package's folder; the asking fragments outlive a rotation
    @Test
    public void androidDataFolderAsksForItsPackageFolderAndSurvivesRotation() throws Exception {
        main = granted();
        Dialog go = menu(1);
        ((EditText) go.findViewById(R.id.edit_text)).setText(FilePathConfigs.ANDROID_DATA_PATH + "/com.game2_x/files");
        go.findViewById(R.id.btn_ok).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        Uri asked = shadowOf(main).getNextStartedActivity().getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class);
        // The folder the browser asks for is the package's own folder, not the files subfolder
        // that was typed.
        assertEquals("primary:Android/data/com.game2_x", DocumentsContract.getDocumentId(asked));
        // Nothing is asserted afterwards: the test passes if recreating the activity with these
        // dialogs and requests pending does not throw.
        main.recreate(); // a rotation
        idle();
    }

    // J4 refresh: a file added meanwhile appears
    @Test
    public void menuRefreshListsNewFiles() throws Exception {
        main = granted();
        // The file is written after the browser has listed the folder, so it only appears after
        // menu row 0 refreshes the list.
        write("f.gba", rom, 6);
        menu(0);
        idle();
        assertTrue(names().contains("f.gba"));
    }

    // J4 settings
    @Test
    public void menuSettingsOpensSettings() throws Exception {
        main = granted();
        // Menu row 3 starts SettingsActivity.
        menu(3);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // J5: a tapped .gba reaches the emulator, which runs it
    @Test
    public void tappedGbaRunsInTheEmulator() throws Exception {
        main = granted();
        tap("b.gba");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(new File(dir, "b.gba").getPath(), result(intent).getGameFilePath());
        // Start.follow launches the intent and returns the activity that comes up. Its not
        // finishing shows it accepted the ROM.
        EmulatorActivity emulator = (EmulatorActivity) Start.follow(intent);
        assertEquals("b.gba", emulator.getGameFileName().toString());
        assertFalse(emulator.isFinishing());
    }

    // J5: zip and 7z are extracted into the ROM temp folder; a .bin or an archive with no ROM starts nothing
    @Test
    public void tappedArchivesOpenTheirRom() throws Exception {
        // f.zip is c.zip with one byte altered, so opening it fails to extract.
        byte[] corrupt = Files.readAllBytes(new File(dir, "c.zip").toPath());
        corrupt[50] ^= 0x55; // in the ROM's compressed bytes
        write("f.zip", corrupt, 6);
        main = granted();
        for (String name : new String[]{"c.zip", "d.7z"}) {
            tap(name);
            RomFileResult result = result(shadowOf(main).getNextStartedActivity());
            File extracted = new File(result.getGameFilePath());
            assertTrue(extracted.getPath().startsWith(FilePathConfigs.ROM_FILE_TEMP_PATH));
            // Each archive's name with its extension replaced: "c.zip" gives "c.gba" even though
            // the entry was "game/c.gba", and "d.7z" gives "d.gba".
            assertEquals(name.replaceAll("\\..*", ".gba"), extracted.getName());
            assertArrayEquals(rom, Files.readAllBytes(extracted.toPath()));
        }
        tap("f.zip");
        // A failed extraction starts nothing and shows the unzip_rom_failed toast.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.unzip_rom_failed), toast());
        tap("e.zip");
        tap("x.bin");
        assertNull(shadowOf(main).getNextStartedActivity());
        // Neither e.zip nor x.bin starts anything. Only the toast shown last is checked.
        assertEquals(main.getString(R.string.no_rom_in_zip), toast());
    }

    // J5: a file Uri of a .sav opens the .gba beside it
    @Test
    public void fileUriOfSaveOpensItsRom() throws Exception {
        Activity last = Start.follow(new Intent(app, EmulatorActivity.class)
                .setData(Uri.fromFile(new File(dir, "b.sav"))));
        assertTrue(last instanceof EmulatorActivity);
        assertEquals("b.gba", ((EmulatorActivity) last).getGameFileName().toString());
    }

    // J5: a content Uri from another app is copied into the ROM temp folder and opened
    @Test
    public void contentUriOpensInTheEmulator() throws Exception {
        // Registers the provider under the authority used in the content Uri below.
        Robolectric.setupContentProvider(Sender.class, "sender");
        Sender.file = new File(dir, "b.gba");
        Activity last = Start.follow(new Intent(app, EmulatorActivity.class)
                .setData(Uri.parse("content://sender/b.gba")));
        assertTrue(last instanceof EmulatorActivity);
        assertEquals("b.gba", ((EmulatorActivity) last).getGameFileName().toString());
        // The content is copied somewhere under the temp folder, so the whole tree is searched for
        // a file named b.gba.
        try (Stream<Path> copies = Files.walk(Paths.get(FilePathConfigs.ROM_FILE_TEMP_PATH))) {
            assertTrue(copies.anyMatch(copy -> copy.endsWith("b.gba")));
        }
    }

    /** Another app's provider handing one file out, as a file manager would. */
    public static class Sender extends ContentProvider {
        /**
         * Static, so the test sets it before the Uri is opened and every provider instance serves
         * the same file.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row whatever the Uri. Only DISPLAY_NAME and SIZE are filled and any other
            // requested column is null. A null projection would throw here.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? file.getName()
                        : OpenableColumns.SIZE.equals(projection[i]) ? file.length() : null;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Hands out the same file read-only, whatever the Uri and the requested mode.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MainActivity open() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The browser is started from the launcher intent with the isFromInternal extra. follow
        // returns the activity that comes up, which these tests expect to be MainActivity.
        return (MainActivity) Start.follow(launch.putExtra("isFromInternal", true));
    }

    /** Accepts the storage-permission dialog the browser shows, as the user and Android would. */
    private void allow() {
        Dialog permission = ShadowDialog.getLatestDialog();
        assertTrue(permission instanceof AppPermissionDialog && permission.isShowing());
        // Confirming the browser's own dialog is what makes it request the permission.
        permission.findViewById(R.id.tvSure).performClick();
        idle();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // The requested permissions are granted to the application first, so later permission
        // checks agree with the result delivered below.
        shadowOf(app).grantPermissions(asked);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                new int[asked.length]); // PERMISSION_GRANTED
        idle();
        shadowOf(main).getNextStartedActivity(); // the permission request, seen as an activity start
    }

    /** The browser with storage permission granted through its dialog (the launch ran without it). */
    private MainActivity granted() throws Exception {
        main = open();
        allow();
        return main;
    }

    /** Taps the menu button, then the menu row at the position; returns the dialog it shows. */
    private Dialog menu(int position) {
        main.findViewById(R.id.btn_menu).performClick();
        // menu rows take one tap per 500 ms
        Ui.idle(600);
        // The menu is a popup window, and its rows are in the rv list of its content view.
        RecyclerView rows = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rv);
        // The row must be laid out, or findViewHolderForAdapterPosition returns null and this
        // throws.
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private RecyclerView list() {
        return main.findViewById(R.id.rv_files);
    }

    /** The names of the rows laid out in the file list. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Names are read from laid-out children, so rows scrolled off screen are not returned.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_file_name)).getText().toString().trim());
        }
        return names;
    }

    private void tap(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Row texts are trimmed before comparing. The first match is clicked, and the main
            // looper is idled so that its effect shows.
            if (((TextView) row.findViewById(R.id.tv_file_name)).getText().toString().trim().equals(name)) {
                row.performClick();
                idle();
                return;
            }
        }
        // The message lists the visible names to show why the row was not found.
        throw new AssertionError(name + " not shown in " + names());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The app's toasts show their text in their own view. */
    private static String toast() {
        View view = ShadowToast.getLatestToast().getView();
        // The toast's text sits in the tv_toast view of its custom layout, so it is read from
        // there.
        return ((TextView) view.findViewById(com.caltedex.tools.top.component.R.id.tv_toast)).getText().toString();
    }

    private static RomFileResult result(Intent intent) {
        // Checks that the intent targets EmulatorActivity before reading its RomFileResult extra.
        assertEquals(EmulatorActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra("romFileResult", RomFileResult.class);
    }

    private static void idle() {
        Ui.idle(100);
    }

    /** The filter runs on its own thread: idles the main looper until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds, each a 20 ms sleep and a 100 ms idle, stopping as soon as the
        // condition holds. The final assert fails if it never does.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private File write(String name, byte[] data, int modifiedSeconds) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        // The value passed is multiplied by 1,000,000 to give milliseconds, so 4 becomes 4,000,000
        // ms. Only the relative order of the files matters to the tests.
        file.setLastModified(modifiedSeconds * 1000_000L);
        return file;
    }

    private void zip(String name, String entry, int modifiedSeconds) throws Exception {
        File file = new File(dir, name);
        // One entry holding the ROM with the default compression.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(rom);
        }
        // The time is set after the stream closes, so the write cannot change it.
        file.setLastModified(modifiedSeconds * 1000_000L);
    }

    /** Writes a 7z archive holding one stored (Copy method) entry; the ROM is below 0x4000 bytes. */
    private void sevenZip(String name, String entry, int modifiedSeconds) throws Exception {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        byte[] path = (entry + "\0").getBytes(StandardCharsets.UTF_16LE);
        // For a ROM of 0x1234 bytes, the two bytes are 0x92 and 0x34.
        byte[] size = {(byte) (0x80 | rom.length >> 8), (byte) rom.length}; // a two-byte 7z NUMBER
        h.write(0x01); // Header
        h.write(0x04); // MainStreamsInfo
        h.write(new byte[]{0x06, 0, 1, 0x09}); // PackInfo: at 0, one stream, sizes
        h.write(size);
        h.write(new byte[]{0, 0x07, 0x0B, 1, 0, 0x01, 0x00, 0x0C}); // UnpackInfo: one folder, Copy coder
        h.write(size);
        // The size byte counts the name's UTF-16 bytes plus the one byte written right after it.
        h.write(new byte[]{0, 0, 0x05, 1, 0x11, (byte) (path.length + 1), 0}); // FilesInfo: one name
        h.write(path);
        h.write(new byte[]{0, 0});
        byte[] header = h.toByteArray();
        // The 20 bytes after the start CRC give the header's offset past the 32-byte start, then
        // its length and its CRC. The offset is rom.length because the stored ROM fills the gap.
        ByteBuffer start = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(rom.length).putLong(header.length).putInt((int) crc(header));
        // The file is the 32-byte start, then the ROM bytes, then the header.
        ByteBuffer out = ByteBuffer.allocate(32 + rom.length + header.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C, 0, 4})
                .putInt((int) crc(start.array())).put(start.array()).put(rom).put(header);
        write(name, out.array(), modifiedSeconds);
    }

    private static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        // The CRC comes back as an unsigned long in the low 32 bits, so the int casts above keep
        // the whole value.
        return crc.getValue();
    }
}
