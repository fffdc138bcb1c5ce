/*
 * Starts lighttpd with WebDAV and basic auth for each test and stops it afterwards, as a JUnit
 * ExternalResource. before writes a users file and a config into a new temporary folder and
 * launches the server. It returns once a TCP connection to the port succeeds, with url and root
 * then set for the tests. store saves that url with an account as the app's WebDAV setting. await
 * polls a condition while running the Robolectric main looper.
 */
package com.zalrolor.gba.emulator.webdav;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * A real WebDAV server on 127.0.0.1 for the tests: Debian's lighttpd with mod_webdav on a free
 * port, serving the folder {@link #root} to the account "u" with password "p".
 */
public class LocalWebDavServer extends ExternalResource {
    /**
     * This is the folder served at the URL root, so a file at yoGBA/x here is reachable at url
     * plus yoGBA/x.
     */
    public File root;
    public String url;
    private Process process;

    @Override
    public void before() throws Exception {
        File dir = Files.createTempDirectory("webdav").toFile();
        root = new File(dir, "root");
        root.mkdir();
        int port;
        // Port 0 lets the system pick a free port, and the socket is closed so that lighttpd can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Files.writeString(new File(dir, "users").toPath(), "u:p\n");
        File conf = new File(dir, "lighttpd.conf");
        Files.writeString(conf.toPath(), "server.document-root = \"" + root + "\"\n"
                + "server.bind = \"127.0.0.1\"\nserver.port = " + port + "\n"
                + "server.modules = (\"mod_auth\", \"mod_authn_file\", \"mod_webdav\")\n"
                + "webdav.activate = \"enable\"\nauth.backend = \"plain\"\n"
                + "auth.backend.plain.userfile = \"" + dir + "/users\"\n"
                + "auth.require = (\"\" => (\"method\" => \"basic\", \"realm\" => \"dav\", \"require\" => \"valid-user\"))\n");
        // -D keeps lighttpd in the foreground, so the Process stays alive and destroy stops the
        // server.
        process = new ProcessBuilder("lighttpd", "-D", "-f", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
        url = "http://127.0.0.1:" + port + "/";
        // It makes up to 100 tries 100 ms apart, about 10 s, for the port to accept a connection.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        // If the port never accepts, the test fails during setup.
        throw new IllegalStateException("lighttpd did not start");
    }

    @Override
    public void after() {
        process.destroy();
    }

    /** Stores this server with the given account as the app's WebDAV setting. */
    public void store(Context context, String account, String password) {
        // Call this again after every before(), since each start picks a new port and url.
        SardineHolder.getInstance().saveConfig(context, new WebDavServerConfig(url, account, password));
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass checks the condition, then sleeps 50 ms and runs pending main-thread tasks, up
        // to 200 times; the final assert fails if time ran out.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
