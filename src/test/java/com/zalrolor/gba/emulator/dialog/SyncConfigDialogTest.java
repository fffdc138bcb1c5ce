/*
 * Runs SyncConfigDialog from SettingsActivity against a local WebDAV server started by a JUnit
 * rule. enter saves the server's address in the settings, types an account, presses OK and waits
 * for the connection test. Accepted credentials close the dialog and are saved with the server
 * URL. Rejected ones keep the dialog open and save nothing. The help button starts
 * SyncHelpActivity, whose step text must carry exactly one clickable link.
 */
package com.zalrolor.gba.emulator.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.activity.SettingsActivity;
import com.zalrolor.gba.emulator.activity.SyncHelpActivity;
import com.zalrolor.gba.emulator.webdav.LocalWebDavServer;
import com.zalrolor.gba.emulator.webdav.SardineHolder;
import com.zalrolor.gba.emulator.webdav.WebDavServerConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncConfigDialogTest {
    @Rule
    public LocalWebDavServer server = new LocalWebDavServer();
    private SettingsActivity activity;

    /** Types the account into the dialog, presses OK and waits for the connection test. */
    private SyncConfigDialog enter(String account, String password) throws Exception {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Saves this server's address into the activity's settings, so the dialog tests the
        // account on it.
        server.store(activity, "", "");
        SyncConfigDialog dialog = new SyncConfigDialog(activity);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.et_account)).setText(account);
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        dialog.findViewById(R.id.btn_ok).performClick();
        // The connection test runs in the background. Waiting until the latest dialog is no longer
        // showing lets its result come back before the caller checks it.
        LocalWebDavServer.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return dialog;
    }

    @Test
    public void accountIsTestedOnTheStoredServerAndSaved() throws Exception {
        assertFalse(enter("u", "p").isShowing());
        // The saved config is read back through SardineHolder, the same place the dialog stores
        // it.
        WebDavServerConfig config = SardineHolder.getInstance().loadConfig(activity);
        assertEquals(server.url, config.getUrl());
        assertEquals("u", config.getAccount());
        assertEquals("p", config.getPassword());
    }

    @Test
    public void wrongPasswordIsNotSaved() throws Exception {
        assertTrue(enter("u", "wrong").isShowing());
        // The account field read back is still the one stored before the dialog opened, so the
        // rejected account was not written.
        assertEquals("", SardineHolder.getInstance().loadConfig(activity).getAccount());
    }

    @Test
    public void helpOpensTheGuideWithItsLink() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SyncConfigDialog dialog = new SyncConfigDialog(activity);
        dialog.show();
        dialog.findViewById(R.id.btn_help).performClick();
        // The help button's intent is taken from the shadow and started by hand, since Robolectric
        // does not start it by itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SyncHelpActivity help = Robolectric.buildActivity(SyncHelpActivity.class, intent).setup().get();
        Spanned text = (Spanned) ((TextView) help.findViewById(R.id.tv_web_step)).getText();
        // Exactly one ClickableSpan means the guide's web step text holds a single link.
        assertEquals(1, text.getSpans(0, text.length(), ClickableSpan.class).length);
    }
}
