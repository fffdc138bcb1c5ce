/*
 * Exercises LayoutEditActivity, the touch editor for on-screen gamepad layouts stored in a layout
 * folder. A control added to an empty layout and dragged is saved on pause, and the game's pad
 * then draws it at the same place. The game area is resized, made full width and centred, and
 * saved as a viewport of fractions. One control's parameters are edited through a dialog, then
 * reset and removed. open() builds the editor for a folder and keeps its GamePadEditView in pad.
 * Drags and long presses become MotionEvents on that view, followed by frame, and saved state is
 * checked by loading the layout file after editor.pause().
 */
package com.zalrolor.gba.emulator.activity;

import static com.zalrolor.gba.emulator.activity.Ui.firstList;
import static com.zalrolor.gba.emulator.activity.Ui.frame;
import static com.zalrolor.gba.emulator.activity.Ui.idle;
import static com.zalrolor.gba.emulator.activity.Ui.popupRow;
import static com.zalrolor.gba.emulator.activity.Ui.row;
import static com.zalrolor.gba.emulator.activity.Ui.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.swordfish.libretrodroid.CoreMemory;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.Start;
import com.zalrolor.gba.emulator.bean.LocalPadConfig;
import com.zalrolor.gba.emulator.settings.AppSettings;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.settings.VirtualGamePadConfigs;
import com.zalrolor.gba.emulator.utils.PadUtils;
import com.zalrolor.gba.emulator.webdav.LocalWebDavServer;
import com.zalrolor.gba.emulator.widget.GamePadEditView;
import com.zalrolor.gba.emulator.widget.PadIconConfig;
import com.zalrolor.gba.emulator.widget.PadKeyConfig;
import com.zalrolor.gba.emulator.widget.PadKeyType;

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
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class LayoutEditActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both fields are set by open(), so every test calls open() before any helper that touches pad
     * or editor.
     */
    private ActivityController<LayoutEditActivity> editor;
    private GamePadEditView pad;

    @Before
    public void defaultLayout() {
        AppSettings.INSTANCE.setLayoutConfigName("default");
    }

    private void open(String dir) {
        editor = Robolectric.buildActivity(LayoutEditActivity.class,
                new Intent(context, LayoutEditActivity.class).putExtra("configDirectoryName", dir)).setup();
        // Lets the editor's posted startup work run before the pad view is taken from fl_root.
        idle(1000);
        pad = (GamePadEditView) ((ViewGroup) editor.get().findViewById(R.id.fl_root)).getChildAt(0);
        // Every change in these tests is followed by frame before geometry is read from pad.
        frame(pad);
    }

    /** Clicks a row of the list in the dialog shown last. */
    private static void pick(int listId, int position) {
        // The list is found inside the dialog shown last, so the caller must open that dialog
        // first.
        row(ShadowDialog.getLatestDialog().findViewById(listId), position).performClick();
    }

    private static void drag(View view, float x, float y, float dx, float dy) {
        // One move straight to the end point is enough: the tests expect the dragged item to shift
        // by exactly (dx, dy).
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
        frame(view);
    }

    @Test
    public void controlAddedToAnEmptyLayoutMovedAndSavedIsShownByTheGamePad() throws Exception {
        // a layout saved after "remove controls", with a custom D-pad icon in its folder
        File dir = new File(FilePathConfigs.getLayoutDirectory(), "empty");
        // The folder holds a 90×90 PNG that the layout's icon map names as the D-pad icon, along
        // with two empty control lists.
        File icon = new File(dir, "pad.png");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LinkedHashMap<PadKeyType, String> icons = new LinkedHashMap<>();
        icons.put(PadKeyType.DIRECTION, icon.getPath());
        PadUtils.saveLocalPadConfig(new LocalPadConfig("Empty", "empty", null, null,
                new ArrayList<>(), new ArrayList<>(), icons));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.selectPage(4); // the layout list stays open while the layout is edited
        idle(100);
        RecyclerView layouts = firstList(settings);
        open("empty");

        // Back › add control › D-pad (first of the unused controls); then drag it
        editor.get().onBackPressed();
        pick(R.id.rv_menu, 0);
        pick(R.id.rv_controls, 0);
        frame(pad);
        // The added control becomes the selected one, which gives its pixel rectangle before the
        // drag.
        PadKeyConfig added = pad.getSelectedKeyConfig();
        assertEquals(PadKeyType.DIRECTION, added.type);
        RectF before = added.shapePath.getRect();
        drag(pad, before.centerX(), before.centerY(), -50, 80);
        editor.pause();

        LocalPadConfig saved = PadUtils.loadLayoutConfig(context, "empty");
        assertEquals(1, saved.portraitConfigList.size());
        PadIconConfig dpad = saved.portraitConfigList.get(0);
        // Widths are stored in dp. dp2px converts to pixels, and getXOffset and getYOffset rebuild
        // the pixel left and top from the config and the view size. Those must land within 1 px of
        // before.left − 50 and before.top + 80.
        float size = PadUtils.dp2px(context, dpad.width);
        assertEquals(PadKeyType.DIRECTION, dpad.type);
        assertEquals(before.left - 50, PadUtils.getXOffset(context, dpad, size, pad.getWidth()), 1);
        assertEquals(before.top + 80, PadUtils.getYOffset(context, dpad, size, pad.getHeight()), 1);
        // The custom icon path survives the save that the drag caused.
        assertEquals(icon.getPath(), saved.iconPathMap.get(PadKeyType.DIRECTION));
        // renamed in that same Settings visit (last row: "empty" sorts after this class's other layouts): the edit is kept
        row(layouts, layouts.getAdapter().getItemCount() - 1).performLongClick();
        popupRow(0).performClick();
        enter(ShadowDialog.getLatestDialog(), R.id.edit_text, "Mine");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Both loads read the file again: the name changed, and the one moved control is still
        // there.
        assertEquals("Mine", PadUtils.loadLayoutConfig(context, "empty").name);
        assertEquals(1, PadUtils.loadLayoutConfig(context, "empty").portraitConfigList.size());

        // the game, on this layout, shows the D-pad there: its top arm presses Up (KEYINPUT bit 6, active low)
        AppSettings.INSTANCE.setLayoutConfigName("empty");
        EmulatorActivity game = Start.game("demo");
        View gamePad = ((ViewGroup) game.findViewById(R.id.pad_container)).getChildAt(0);
        frame(gamePad);
        float x = PadUtils.getXOffset(context, dpad, size, gamePad.getWidth());
        float y = PadUtils.getYOffset(context, dpad, size, gamePad.getHeight());
        // The touch point is the horizontal middle and one twelfth of the size below the top. With
        // a size of 120 px that is (x + 60, y + 10).
        touch(gamePad, MotionEvent.ACTION_DOWN, x + size / 2, y + size / 12);
        LocalWebDavServer.await(() -> (CoreMemory.read(0x04000130) & 0x40) == 0);
    }

    /** Long-presses a point and picks a row of the menu that pops up. */
    private void longPress(float x, float y, int menuRow) {
        // About 600 ms of idle between down and up makes the view treat the touch as a long press,
        // so its popup menu opens.
        touch(pad, MotionEvent.ACTION_DOWN, x, y);
        idle(600);
        touch(pad, MotionEvent.ACTION_UP, x, y);
        popupRow(menuRow).performClick();
        frame(pad);
    }

    @Test
    public void gameAreaResizedThenMadeFullWidthAndCentredIsSavedAsTheViewport() {
        PadUtils.saveLocalPadConfig(PadUtils.createDefaultLocalPadConfig("Area", "area"));
        open("area");
        int width = pad.getWidth(), height = pad.getHeight();
        // For example, a 480 px wide pad gives a 320 px tall game area.
        float sceneHeight = width * 160f / 240; // portrait default: full width at the top
        // select the game area, then drag its resize handle (drawn under its bottom-left corner) inwards
        touch(pad, MotionEvent.ACTION_DOWN, width / 2f, sceneHeight / 2);
        touch(pad, MotionEvent.ACTION_UP, width / 2f, sceneHeight / 2);
        frame(pad);
        // Starts 5 px inside the left edge and 5 px below the area's bottom, where the handle is.
        // Moves right by half the width and up by half the area's height.
        drag(pad, 5, sceneHeight + 5, width / 2f, -sceneHeight / 2);
        editor.pause();
        // The viewport is stored as fractions of the pad's width and height, which is why the
        // checks below multiply by width and height.
        RectF small = PadUtils.loadLayoutConfig(context, "area").portraitViewport;
        assertTrue(small.width() < 0.75f);
        // The resize keeps a 240:160 shape: the pixel width × 160/240 equals the pixel height
        // within 1 px.
        assertEquals(small.width() * width * 160 / 240, small.height() * height, 1);

        // Pause only saved the layout, so resume brings the editor back for more edits.
        editor.resume();
        longPress(small.centerX() * width, small.centerY() * height, 1); // full screen width
        longPress(width / 2f, sceneHeight / 4, 0); // make centred
        editor.pause();
        RectF viewport = PadUtils.loadLayoutConfig(context, "area").portraitViewport;
        assertEquals(0, viewport.left, 0.01f);
        assertEquals(1, viewport.right, 0.01f);
        // A full-width area at this shape is sceneHeight tall again. With width 480 and height
        // 800, that is 320 px, or a height fraction of 0.4 centred at 0.5.
        assertEquals(0.5f, viewport.centerY(), 0.01f);
        assertEquals(sceneHeight / height, viewport.height(), 0.01f);
    }

    /** The saved portrait L control, or null when it is gone. */
    private PadIconConfig savedL() {
        // Pausing makes the editor write the file. The editor is resumed before returning, so the
        // caller can keep editing.
        editor.pause();
        PadIconConfig found = null;
        for (PadIconConfig c : PadUtils.loadLayoutConfig(context, "controls").portraitConfigList) {
            // If several L entries existed, the last one found would be returned.
            if (c.type == PadKeyType.L) found = c;
        }
        editor.resume();
        return found;
    }

    /** Long-presses the middle of a control placed by a config and picks a row of its menu. */
    private void longPress(PadIconConfig c, int menuRow) {
        // Converts the config's dp size to pixels, then long-presses the centre of the rectangle
        // that getXOffset and getYOffset place.
        float w = PadUtils.dp2px(context, c.width), h = PadUtils.dp2px(context, c.height);
        longPress(PadUtils.getXOffset(context, c, w, pad.getWidth()) + w / 2,
                PadUtils.getYOffset(context, c, h, pad.getHeight()) + h / 2, menuRow);
    }

    private static void enter(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private static float field(Dialog dialog, int field) {
        // Parses the field's current text, so text that is not a number throws
        // NumberFormatException.
        return Float.parseFloat(((EditText) dialog.findViewById(field)).getText().toString());
    }

    @Test
    public void controlEditedInItsParametersThenResetAndRemoved() {
        PadUtils.saveLocalPadConfig(PadUtils.createDefaultLocalPadConfig("Controls", "controls"));
        open("controls");
        // The default L config. It is kept as the reference that reset must return to.
        PadIconConfig l = VirtualGamePadConfigs.PORTRAIT.get(3);

        // edit control: the dialog shows L's place; the height follows the width at the icon's ratio
        longPress(l, 0);
        Dialog params = ShadowDialog.getLatestDialog();
        // The dialog shows x and y in the same units as the saved config, which the checks on
        // edited.x and edited.y below compare with directly.
        assertEquals(15, field(params, R.id.et_x), 0.01f);
        assertEquals(220, field(params, R.id.et_y), 0.01f);
        enter(params, R.id.et_width, "132");
        // A width of 132 gives a height of 132 × 144 / 272 ≈ 69.88, the ratio this test expects
        // for the L icon.
        assertEquals(132 * 144 / 272f, field(params, R.id.et_height), 0.01f);
        enter(params, R.id.et_x, "400"); // past the right edge: refused, the dialog stays
        params.findViewById(R.id.btn_ok).performClick();
        assertTrue(params.isShowing());
        enter(params, R.id.et_x, "30");
        params.findViewById(R.id.btn_ok).performClick();
        // 30 is within range, so OK closes the dialog and applies the edit.
        assertFalse(params.isShowing());
        frame(pad);
        PadIconConfig edited = savedL();
        // Editing the position leaves the control's anchor gravity unchanged.
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, edited.baseLine);
        assertEquals(30, edited.x, 0.01f);
        assertEquals(220, edited.y, 0.01f);
        assertEquals(132, edited.width, 0.01f);

        // reset control puts it back at its default place and size; remove control drops it
        longPress(edited, 2);
        PadIconConfig reset = savedL();
        assertEquals(l.width, reset.width, 0.01f);
        float w = PadUtils.dp2px(context, l.width), h = PadUtils.dp2px(context, l.height);
        // Pixel offsets are compared instead of raw x and y, so the check holds whatever anchor
        // reset stores.
        assertEquals(PadUtils.getXOffset(context, l, w, pad.getWidth()), PadUtils.getXOffset(context, reset, w, pad.getWidth()), 0.1f);
        assertEquals(PadUtils.getYOffset(context, l, h, pad.getHeight()), PadUtils.getYOffset(context, reset, h, pad.getHeight()), 0.1f);
        // Menu row 3 is remove control, after which savedL finds no L entry and returns null.
        longPress(reset, 3);
        assertNull(savedL());
    }
}
