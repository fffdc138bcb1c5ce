/*
 * Runs SaveSlotUtils against a real WebDAV server to check save syncing. setUp turns sync on,
 * stores the server with its test account as the app's WebDAV setting, and points sav at game.sav
 * in the save directory. tearDown turns sync off again so that later tests do not sync. The remote
 * copy is the zip yoGBA/game_save.zip under the server root, holding one game.sav entry. The tests
 * set that entry's time to choose which side is newer. Uploads and downloads finish later rather
 * than during the call, so each check polls with LocalWebDavServer.await.
 */
package com.zalrolor.gba.emulator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.swordfish.libretrodroid.CoreMemory;
import com.zalrolor.gba.emulator.Start;
import com.zalrolor.gba.emulator.settings.AppSettings;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.webdav.LocalWebDavServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SaveSlotSyncUtilsTest {
    /**
     * As a JUnit rule, the server is started before and stopped after every test.
     */
    @Rule
    public LocalWebDavServer server = new LocalWebDavServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private File sav;

    @Before
    public void setUp() {
        AppSettings.INSTANCE.setSyncEnable(true);
        server.store(context, "u", "p");
        sav = new File(FilePathConfigs.getSaveDirectory(), "game.sav");
    }

    @After
    public void tearDown() {
        AppSettings.INSTANCE.setSyncEnable(false);
    }

    @Test
    public void saveIsUploadedAndARemoteChangeIsDownloadedBeforeStart() throws Exception {
        SaveSlotUtils.saveBatteryMemory("/none/game.gba", "game", "local".getBytes());
        // yoGBA/ does not exist yet: the PUT answers 409 and the folder is made
        LocalWebDavServer.await(() -> "local".equals(readRemote()));
        // One minute later than the local file, so the remote copy counts as newer.
        writeRemote("remote", sav.lastModified() + 60_000);
        // the game is started: it gets the downloaded save, not the one read before the download
        Start.game("game");
        // Reading the core's save RAM shows that the running game got the remote bytes.
        LocalWebDavServer.await(() -> CoreMemory.getCurrent() != null
                && new String(CoreMemory.getCurrent().getSram()).startsWith("remote"));
        assertEquals("remote", Files.readString(sav.toPath()));
    }

    @Test
    public void failedUploadStaysQueuedUntilItSucceeds() throws Exception {
        // Stopping the server makes the upload fail.
        server.after();
        SaveSlotUtils.saveBatteryMemory("/none/game.gba", "game", "local".getBytes());
        Thread.sleep(1500);
        // The game stays listed under UploadSaveSlot while its upload has not gone through.
        assertTrue(SpUtils.getInstance("UploadSaveSlot", true).keyList().contains("game"));
        // A restart picks a new port, so the server has to be stored again before the queued
        // upload can reach it.
        server.before();
        server.store(context, "u", "p");
        LocalWebDavServer.await(() -> "local".equals(readRemote()));
    }

    @Test
    public void newerLocalSaveWinsOverTheRemoteOne() throws Exception {
        Files.writeString(sav.toPath(), "local");
        // The local file is dated later than the remote entry, so the local save must win and be
        // uploaded.
        sav.setLastModified(1_700_000_000_000L);
        writeRemote("remote", 1_600_000_000_000L);
        SaveSlotUtils.downloadRemoteSaveSlot("/none/game.gba", "game", null);
        LocalWebDavServer.await(() -> "local".equals(readRemote()));
        assertEquals("local", Files.readString(sav.toPath()));
    }

    private File remote() {
        return new File(server.root, "yoGBA/game_save.zip");
    }

    private String readRemote() {
        try (ZipFile zip = new ZipFile(remote())) {
            return new String(zip.getInputStream(zip.getEntry("game.sav")).readAllBytes());
        } catch (Exception e) {
            // Any failure, such as no zip yet, reads as null so that await keeps polling.
            return null;
        }
    }

    private void writeRemote(String text, long time) throws Exception {
        remote().getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(remote()))) {
            ZipEntry entry = new ZipEntry("game.sav");
            // ZIP entry times have two-second resolution, so the tests use gaps far larger than
            // that.
            entry.setTime(time);
            zip.putNextEntry(entry);
            zip.write(text.getBytes());
        }
    }
}
