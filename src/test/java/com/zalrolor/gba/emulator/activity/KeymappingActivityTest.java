/*
 * Drives the key-mapping profile flow under Robolectric. A profile is added from the Settings
 * input page and opened in KeymappingActivity. A key is bound there and saved on pause, the
 * profile is renamed, and the running game then reads it. A second test checks that a key already
 * bound to another row is refused, and that reset brings back exactly the default map. Helpers
 * click a key row and press a key into the dialog it opens, read a row's description, and build
 * the editor for a config folder passed as the configDirectoryName extra.
 */
package com.zalrolor.gba.emulator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zalrolor.gba.emulator.activity.Ui.firstList;
import static com.zalrolor.gba.emulator.activity.Ui.popupRow;
import static com.zalrolor.gba.emulator.activity.Ui.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.Start;
import com.zalrolor.gba.emulator.bean.KeyMappingConfig;
import com.zalrolor.gba.emulator.settings.AppSettings;
import com.zalrolor.gba.emulator.utils.KeymappingUtils;
import com.zalrolor.gba.emulator.webdav.LocalWebDavServer;
import com.swordfish.libretrodroid.CoreMemory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class KeymappingActivityTest {
    /**
     * Adapter positions in the editor's key list. Position 4 is the A button, which the default
     * map binds to Z. Position 10 is Cheats, which the default map leaves unbound, as the reset
     * test shows.
     */
    private static final int ROW_A = 4, ROW_CHEATS = 10;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void defaultProfile() {
        // The selected profile is global, so every test starts from the one named default and a
        // profile selected by an earlier test does not carry over.
        AppSettings.INSTANCE.setKeyMappingConfigName("default");
    }

    /**
     * Shows the key bound to that row, for example "'" after binding the apostrophe, or the
     * key_none string when the row is unbound.
     */
    private static String desc(RecyclerView keys, int position) {
        return ((TextView) row(keys, position).findViewById(R.id.tv_desc)).getText().toString();
    }

    /** Clicks a row, then presses the key in the input dialog that opens. */
    private static Dialog bind(RecyclerView keys, int position, int keyCode) {
        row(keys, position).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        // Only an ACTION_DOWN event is sent. The tests show it is enough for the dialog to accept
        // or refuse the key.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Runs posted work, so that the dialog's dismissal and the list refresh are visible before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return input;
    }

    private ActivityController<KeymappingActivity> editor(String dir) {
        return Robolectric.buildActivity(KeymappingActivity.class,
                new Intent(context, KeymappingActivity.class).putExtra("configDirectoryName", dir)).setup();
    }

    @Test
    public void profileMadeAndBoundIsSavedAndUsedByTheGame() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.selectPage(3);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = settings.findViewById(R.id.rv_menu);
        // Input › Key-mapping profiles: the default profile is selected and cannot be deleted
        row(firstList(settings), 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView profiles = firstList(settings);
        assertEquals(context.getString(R.string.keymapping_profiles), ((TextView) settings.findViewById(R.id.tv_title)).getText());
        // New profiles are added at the end of the list, so the one made below sits at index
        // count. The rename step later long-clicks that index.
        int count = profiles.getAdapter().getItemCount();
        assertEquals(context.getString(R.string.layouts_default),
                ((TextView) row(profiles, 0).findViewById(R.id.tv_name)).getText().toString());
        // Menu row 1 is the action that stays disabled while the default profile is selected. It
        // becomes enabled once the new profile replaces it.
        assertFalse(row(menu, 1).isEnabled());
        // add: the default profile's name is refused, a new one is made, selected and opened
        row(menu, 0).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        TextView nameText = name.findViewById(R.id.edit_text);
        nameText.setText(context.getString(R.string.layouts_default));
        name.findViewById(R.id.btn_ok).performClick();
        // The default profile's name is refused, so the name dialog is still showing after OK.
        assertTrue(name.isShowing());
        nameText.setText("Pad");
        name.findViewById(R.id.btn_ok).performClick();
        assertFalse(name.isShowing());
        assertEquals(count + 1, profiles.getAdapter().getItemCount());
        assertTrue(row(menu, 1).isEnabled());
        // Making the profile also selects it. Its folder name is read back here to check that the
        // editor was started on it, and later to load its saved file.
        String dir = AppSettings.INSTANCE.getKeyMappingConfigName();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(dir, opened.getStringExtra("configDirectoryName"));

        // bind A to the apostrophe key; leaving the editor saves keymapping.json
        ActivityController<KeymappingActivity> editor =
                Robolectric.buildActivity(KeymappingActivity.class, opened).setup();
        RecyclerView keys = editor.get().findViewById(R.id.rv_keys);
        // bind returns the input dialog. Its being closed means the key was accepted.
        assertFalse(bind(keys, ROW_A, KeyEvent.KEYCODE_APOSTROPHE).isShowing());
        assertEquals("'", desc(keys, ROW_A));
        editor.pause();
        // The config is loaded straight from disk, so these checks only pass if the pause step
        // wrote the file.
        KeyMappingConfig saved = KeymappingUtils.loadKeymappingConfig(context, dir);
        assertEquals("Pad", saved.name);
        // The map is keyed by the physical key code, and its value is the console button code.
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, (int) saved.keymapping.get(KeyEvent.KEYCODE_APOSTROPHE));
        // Z, which was A's key before, is gone. Binding replaces the row's old key rather than
        // adding a second one.
        assertNull(saved.keymapping.get(KeyEvent.KEYCODE_Z));
        // renamed in the same Settings visit: the binding just saved is kept
        row(profiles, count).performLongClick();
        popupRow(0).performClick();
        nameText.setText("Pad 2");
        name.findViewById(R.id.btn_ok).performClick();
        saved = KeymappingUtils.loadKeymappingConfig(context, dir);
        assertEquals("Pad 2", saved.name);
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, (int) saved.keymapping.get(KeyEvent.KEYCODE_APOSTROPHE));

        // the game reads the selected profile: the apostrophe key presses A (KEYINPUT bit 0, active low)
        EmulatorActivity game = Start.game("demo");
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APOSTROPHE));
        // Polls until bit 0 of the emulated register reads 0, which happens while the apostrophe
        // key is held.
        LocalWebDavServer.await(() -> (CoreMemory.read(0x04000130) & 1) == 0);
    }

    @Test
    public void conflictIsRefusedAndResetDropsKeysOutsideTheDefaults() {
        // A fresh folder built from the defaults, so A starts on Z and Cheats starts unbound.
        KeymappingUtils.saveKeymappingConfig(KeymappingUtils.createDefaultConfig("Reset", "reset"));
        ActivityController<KeymappingActivity> editor = editor("reset");
        RecyclerView keys = editor.get().findViewById(R.id.rv_keys);
        assertFalse(bind(keys, ROW_CHEATS, KeyEvent.KEYCODE_K).isShowing());
        assertEquals("K", desc(keys, ROW_CHEATS));
        // K is taken by Cheats: the dialog stays open and A keeps Z
        assertTrue(bind(keys, ROW_A, KeyEvent.KEYCODE_K).isShowing());
        // The refused dialog stays open, so it has to be dismissed before the list is read.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Z", desc(keys, ROW_A));

        editor.get().findViewById(R.id.btn_reset).performClick();
        // Reset asks for confirmation, and btn_sure confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        assertEquals(context.getString(R.string.key_none), desc(keys, ROW_CHEATS));
        assertEquals("Z", desc(keys, ROW_A));
        editor.pause();
        // The saved map equals DEF_KEYMAPPING exactly. The K entry is therefore gone from the
        // file, not just hidden in the Cheats row.
        assertEquals(KeymappingUtils.DEF_KEYMAPPING, KeymappingUtils.loadKeymappingConfig(context, "reset").keymapping);
    }
}
