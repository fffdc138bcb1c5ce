/*
 * Robolectric tests of the cheat list and editor for a ROM named game. Each test starts from one
 * disabled raw cheat saved to game.cht, drives the list and editor through their own views and
 * dialogs, then checks the .cht file and the changed-settings result the list returns. The list
 * and editor run as separate controllers, so the helpers copy Android's order by hand: editor()
 * pauses the list before creating the editor, and back() resumes the list only once the editor
 * finishes. The last test plays the whole loop, from a key press in the emulator to the changed
 * byte in game memory.
 */
package com.zalrolor.gba.emulator.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.Start;
import com.zalrolor.gba.emulator.bean.CheatCode;
import com.zalrolor.gba.emulator.bean.KeyMappingConfig;
import com.zalrolor.gba.emulator.bean.MyCheatType;
import com.zalrolor.gba.emulator.gamememory.EmulatorMemory;
import com.zalrolor.gba.emulator.settings.AppSettings;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.utils.CheatUtils;
import com.zalrolor.gba.emulator.utils.KeymappingUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheatsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File chtFile;
    /**
     * The controller is kept beside the activity so tests can pause, resume or recreate the list,
     * as Android does around the editor and rotations.
     */
    private ActivityController<CheatsActivity> list;
    private CheatsActivity cheats;

    @Before
    public void oneDisabledRawCheat() {
        // Cheats start enabled so the list opens without its disabled warning; only the warning
        // test turns the setting off again.
        AppSettings.INSTANCE.setCheatsEnable(true);
        chtFile = new File(FilePathConfigs.getCheatDirectory(), "game.cht"); // also game.gba's, below
        // The seeded code separates address and value with a colon, which the editor shows as a
        // space.
        CheatUtils.saveCheats(chtFile, Collections.singletonList(
                new CheatCode(MyCheatType.RawCode, "Lives", false, new String[]{"02000010:5A"})));
    }

    private static void idle() {
        Ui.idle(1000);
    }

    private void open(Intent intent) {
        list = Robolectric.buildActivity(CheatsActivity.class, intent).setup();
        cheats = list.get();
        idle();
    }

    private void open() {
        // gameFileName matches the base name of the .cht file written in setup, so the list loads
        // that cheat.
        open(new Intent(context, CheatsActivity.class).putExtra("gameFileName", "game"));
    }

    private static View item(Activity activity, int recyclerId, int position) {
        return item(activity.findViewById(recyclerId), position);
    }

    private static View item(View recycler, int position) {
        return ((RecyclerView) recycler).getChildAt(position);
    }

    private void longPressMenu(int position) {
        // The long-press always lands on the first cheat. position picks the popup row: the tests
        // use 0 to open the editor and 1 to delete.
        item(cheats, R.id.rv_cheats, 0).performLongClick();
        idle();
        View popup = shadowOf((Application) context).getLatestPopupWindow().getContentView();
        ((RecyclerView) popup.findViewById(R.id.rv)).getChildAt(position).performClick();
        idle();
    }

    /** The editor the list just started, as Android would start it. */
    private EditCheatActivity editor() {
        Intent intent = shadowOf(cheats).getNextStartedActivity();
        // Pausing the list before building the editor copies Android's order, and back() resumes
        // the list once the editor has finished.
        list.pause();
        EditCheatActivity editor = Robolectric.buildActivity(EditCheatActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    private static void type(EditCheatActivity editor, int row, String text) {
        // Clicking the row opens an input dialog; the text is set in its field and confirmed with
        // OK, as a user entry would be.
        editor.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    /** Back from the editor; when it leaves, the list comes back and takes its result. */
    private void back(EditCheatActivity editor) {
        editor.findViewById(R.id.btn_back).performClick();
        // The editor stays open when it rejects the input, and the list must then stay paused.
        if (editor.isFinishing()) {
            list.resume();
            idle();
        }
    }

    private String[] changedSettings() {
        // The list reports changes only with RESULT_OK. These tests expect the extra to name only
        // "cheats".
        assertEquals(Activity.RESULT_OK, shadowOf(cheats).getResultCode());
        return shadowOf(cheats).getResultIntent().getStringArrayExtra("changedSettings");
    }

    @Test
    public void addedCheatIsListedEnabledAndSaved() {
        open();
        // The first menu row starts a new cheat in the editor.
        item(cheats, R.id.rv_menu, 0).performClick();
        EditCheatActivity editor = editor();
        type(editor, R.id.item_name, "Money");
        editor.findViewById(R.id.item_type).performClick();
        idle();
        // The type dialog lists types in enum order, so the row at GameShark3's ordinal selects
        // it.
        item(ShadowDialog.getLatestDialog().findViewById(R.id.rv_menu), MyCheatType.GameShark3.ordinal()).performClick();
        assertEquals(context.getString(R.string.game_shark_3), ((TextView) editor.findViewById(R.id.tv_type)).getText().toString());
        type(editor, R.id.item_codes, "1234ABCD 5678EF01");
        back(editor);

        assertTrue(editor.isFinishing());
        // There are two rows: the seeded Lives and the new cheat appended after it, which is why
        // the file's entry at index 1 is read.
        assertEquals(2, ((RecyclerView) cheats.findViewById(R.id.rv_cheats)).getAdapter().getItemCount());
        CheatCode added = CheatUtils.loadCheats(chtFile).get(1);
        assertEquals("Money", added.name);
        assertEquals(MyCheatType.GameShark3, added.type);
        // A newly added cheat is saved enabled, unlike the seeded one.
        assertTrue(added.enabled);
        // Both words stay in a single code string, exactly as typed.
        assertArrayEquals(new String[]{"1234ABCD 5678EF01"}, added.codes);
    }

    @Test
    public void editedCheatIsHeldWhileInvalidThenSavedInPlace() {
        open();
        longPressMenu(0);
        EditCheatActivity editor = editor();
        TextView codes = editor.findViewById(R.id.tv_codes);
        // The stored 02000010:5A is shown with a space in place of the colon.
        assertEquals("02000010 5A", codes.getText().toString());

        // An incomplete value makes back keep the editor open and show the invalid-code toast.
        type(editor, R.id.item_codes, "02000010 5");
        back(editor);
        assertFalse(editor.isFinishing());
        assertEquals(context.getString(R.string.cheat_code_invalid), ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(com.caltedex.tools.top.component.R.id.tv_toast)).getText().toString());

        type(editor, R.id.item_codes, "02000010 63");
        item(editor, R.id.rv_menu, 1).performClick();
        back(editor);
        assertTrue(editor.isFinishing());
        List<CheatCode> saved = CheatUtils.loadCheats(chtFile);
        // The edit replaces the cheat in place: there is still one entry with the same name, and
        // the space is turned back into a colon.
        assertEquals(1, saved.size());
        assertEquals("Lives", saved.get(0).name);
        assertArrayEquals(new String[]{"02000010:63"}, saved.get(0).codes);
        cheats = list.recreate().get(); // turned before going back to the game
        // The change made in the editor must survive the recreate and still be reported when the
        // list finishes.
        cheats.finish();
        assertArrayEquals(new String[]{"cheats"}, changedSettings());
    }

    @Test
    public void toggledCheatIsSavedAndReadBack() {
        open();
        // Tapping a row toggles its cheat on.
        item(cheats, R.id.rv_cheats, 0).performClick();
        cheats.finish();
        assertArrayEquals(new String[]{"cheats"}, changedSettings());

        // A fresh list reads the toggled state back from the file.
        open();
        assertTrue(((CheckBox) item(cheats, R.id.rv_cheats, 0).findViewById(R.id.cb_check)).isChecked());
    }

    @Test
    public void toggledCheatIsKeptThroughARotation() {
        open();
        item(cheats, R.id.rv_cheats, 0).performClick();
        // Recreating right after the toggle checks that the rotation neither loses the change nor
        // leaves it unsaved.
        cheats = list.recreate().get();
        idle();
        cheats.finish();
        assertArrayEquals(new String[]{"cheats"}, changedSettings());
        assertTrue(CheatUtils.loadCheats(chtFile).get(0).enabled);
    }

    @Test
    public void deletedCheatLeavesAnEmptyFile() {
        open();
        longPressMenu(1);
        // With its only cheat deleted, the list shows its new-cheat button.
        assertEquals(View.VISIBLE, cheats.findViewById(R.id.btn_new).getVisibility());
        cheats.finish();
        assertArrayEquals(new String[]{"cheats"}, changedSettings());
        // The file remains but holds no cheats.
        assertTrue(CheatUtils.loadCheats(chtFile).isEmpty());
    }

    @Test
    public void disabledCheatsWarningEnablesThem() {
        // This overrides setup so the list opens behind its disabled warning.
        AppSettings.INSTANCE.setCheatsEnable(false);
        open();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.cheats_disabled_warning),
                ((TextView) warning.findViewById(R.id.tv_content)).getText().toString());
        // Confirming turns the global setting on, and that counts as a cheats change.
        warning.findViewById(R.id.btn_sure).performClick();
        assertTrue(AppSettings.INSTANCE.isCheatsEnable());
        cheats.finish();
        assertArrayEquals(new String[]{"cheats"}, changedSettings());
    }

    @Test
    public void cheatEnabledFromTheEmulatorChangesTheGameByte() throws Exception {
        // The ROM is named game.gba so the emulator's cheat list uses the game.cht written in
        // setup.
        File rom = new File(context.getFilesDir(), "game.gba");
        try (InputStream in = context.getAssets().open("yogba_demo.gba")) {
            Files.copy(in, rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        AppSettings.INSTANCE.setSyncEnable(false); // static cache: no download before the game
        // C opens the cheats, as a key-mapping profile may set (-100).
        HashMap<Integer, Integer> keys = new HashMap<>();
        keys.put(KeyEvent.KEYCODE_C, -100);
        KeymappingUtils.saveKeymappingConfig(new KeyMappingConfig("keys", AppSettings.INSTANCE.getKeyMappingConfigName(), keys));
        Start.bindNoticeService();
        // The service is bound first, as follow() does, because the emulator is built here with
        // its own controller so the test can pause and resume it.
        ActivityController<EmulatorActivity> game = Robolectric.buildActivity(EmulatorActivity.class,
                new Intent(context, EmulatorActivity.class).setData(Uri.fromFile(rom))).setup();
        EmulatorActivity emulator = game.get();
        idle();
        // The seeded cheat is disabled, so the byte it targets is still 0 once the game runs.
        assertEquals(0, EmulatorMemory.getInstance().readByte(0x02000010));

        emulator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C));
        // The emulator asks for the cheat list with a result request. That same intent opens the
        // list and later carries its result back.
        Intent request = shadowOf(emulator).getNextStartedActivityForResult().intent;
        game.pause();
        open(request);
        item(cheats, R.id.rv_cheats, 0).performClick();
        cheats.finish();
        // The list's result is delivered as Android would, so the emulator sees the
        // changed-settings extra before it resumes.
        shadowOf(emulator).receiveResult(request, shadowOf(cheats).getResultCode(), shadowOf(cheats).getResultIntent());
        game.resume();
        idle();

        // The cheat takes effect on the emulator's own frames, so the byte is polled for up to
        // five seconds before the final check.
        long end = System.currentTimeMillis() + 5000;
        while (EmulatorMemory.getInstance().readByte(0x02000010) != 0x5A && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0x5A, EmulatorMemory.getInstance().readByte(0x02000010));
        // The emulator is torn down so it does not keep running after the test.
        game.pause().stop().destroy();
    }
}
