/*
 * Robolectric test of the control-icon path of the layout editor. A long-press on the L key opens
 * an image picker, the picked gallery image goes to the cropper, and the cropped file comes back
 * to become L's icon. The gallery is simulated by a content provider registered for its own
 * authority and a stream supplier that serves a generated PNG. Each activity result is handed back
 * by hand through the editor's shadow, in the order Android delivers them: the pick first, then
 * the crop.
 */
package com.zalrolor.gba.emulator.activity;

import static com.zalrolor.gba.emulator.activity.Ui.frame;
import static com.zalrolor.gba.emulator.activity.Ui.idle;
import static com.zalrolor.gba.emulator.activity.Ui.popupRow;
import static com.zalrolor.gba.emulator.activity.Ui.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.settings.VirtualGamePadConfigs;
import com.zalrolor.gba.emulator.utils.PadUtils;
import com.zalrolor.gba.emulator.widget.GamePadEditView;
import com.zalrolor.gba.emulator.widget.PadIconConfig;
import com.zalrolor.gba.emulator.widget.PadKeyConfig;
import com.zalrolor.gba.emulator.widget.PadKeyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The gallery's side of ACTION_PICK: a 400×100 PNG at a content URI. */
    private Uri galleryImage() {
        Uri uri = Uri.parse("content://gallery.test/photo.png");
        // The provider only has to exist so the resolver accepts the authority. It answers no
        // queries and changes no rows.
        ShadowContentResolver.registerProviderInternal(uri.getAuthority(), new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri u) { return "image/png"; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // At 400×100 the picture is wider than L's ratio, so the crop can keep its full height.
        Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The supplier gives a new stream for each open, so every reader starts at the first byte
        // of the same PNG.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    @Test
    public void pickedImageIsCroppedAtTheKeyRatioAndBecomesItsIcon() {
        // A default layout is saved under the directory name icons, which the editor intent and
        // the later file paths both use.
        PadUtils.saveLocalPadConfig(PadUtils.createDefaultLocalPadConfig("Icons", "icons"));
        ActivityController<LayoutEditActivity> editor = Robolectric.buildActivity(LayoutEditActivity.class,
                new Intent(context, LayoutEditActivity.class).putExtra("configDirectoryName", "icons")).setup();
        idle(1000);
        // The pad editor view is the first child of the root frame.
        GamePadEditView pad = (GamePadEditView) ((ViewGroup) editor.get().findViewById(R.id.fl_root)).getChildAt(0);
        frame(pad);

        // long-press L › "edit control style" opens the image picker
        PadIconConfig l = VirtualGamePadConfigs.PORTRAIT.get(3);
        // This uses the same placement math the pad draws with: icon size converted from dp,
        // offsets taken from the pad size, aiming at the icon's centre.
        float w = PadUtils.dp2px(context, l.width), h = PadUtils.dp2px(context, l.height);
        float x = PadUtils.getXOffset(context, l, w, pad.getWidth()), y = PadUtils.getYOffset(context, l, h, pad.getHeight());
        touch(pad, MotionEvent.ACTION_DOWN, x + w / 2, y + h / 2);
        // The wait between down and up makes the touch a long-press rather than a tap.
        idle(600);
        touch(pad, MotionEvent.ACTION_UP, x + w / 2, y + h / 2);
        popupRow(1).performClick();
        IntentForResult pick = shadowOf(editor.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery's answer is delivered directly, so the editor goes on to start the cropper.
        shadowOf(editor.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryImage()));

        // the cropper frames the picture at L's ratio, 272:144 = 17:9, and returns the cut
        IntentForResult crop = shadowOf(editor.get()).getNextStartedActivityForResult();
        // The cropper is built from the editor's own request, so it gets the picked URI and L's
        // ratio.
        ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup();
        idle(100);
        assertEquals("17 : 9", ((TextView) cropper.get().findViewById(R.id.tv_ratio)).getText().toString());
        cropper.get().findViewById(R.id.btn_sure).performClick();
        assertTrue(cropper.get().isFinishing());
        Intent result = shadowOf(cropper.get()).getResultIntent();
        File cropped = new File(result.getStringExtra("croppedFilePath"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropped.getPath(), size);
        // At 17:9, the tallest cut of a 400×100 picture is 100 high and about 189 wide (100 × 17 /
        // 9 = 188.9), so width over height must be near 1.889.
        assertEquals(17f / 9, (float) size.outWidth / size.outHeight, 0.01f);
        assertEquals(100, size.outHeight);

        // the cut moves into the layout folder, is saved with the layout and drawn on L
        shadowOf(editor.get()).receiveResult(crop.intent, Activity.RESULT_OK, result);
        // The icon keeps the picked URI's file name and sits in the layout's own folder.
        File icon = new File(new File(FilePathConfigs.getLayoutDirectory(), "icons"), "photo.png");
        assertTrue(icon.exists());
        // The cropper's output is moved, not copied, so the original file no longer exists.
        assertFalse(cropped.exists());
        assertEquals(icon.getAbsolutePath(), PadUtils.loadLayoutConfig(context, "icons").iconPathMap.get(PadKeyType.L));
        frame(pad);
        PadKeyConfig shown = pad.getSelectedKeyConfig();
        assertEquals(PadKeyType.L, shown.type);
        // The drawn icon is the cropped bitmap itself, so its width matches the file's width.
        assertEquals(size.outWidth, shown.icon.getWidth());
    }
}
