/*
 * Robolectric tests of Downloader and FontsManager against a local HTTP server. Before each test
 * startServer serves bytes from the files map by request path, answers 404 for any other path, and
 * points the download_host preference at the server's port so the code under test downloads from
 * it. stopServer shuts the server after each test. Work done in the background is awaited by
 * polling, with the main looper idled on each round so posted callbacks run.
 */
package org.velnerix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.velnerix.book.FontEntry;
import org.velnerix.event.FontRegistry;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the actual port is read back from
        // getAddress below. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final byte[] body = files.get(exchange.getRequestURI().getPath());
            // For a 404, a length of -1 sends headers with no body; otherwise the body's length is
            // declared up front.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // commit writes synchronously, so the host is in place before the test starts a download.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("download_host", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** A download lands in its file; a missing one reports the server's error. */
    @Test
    public void downloadLandsFileOrReportsError() throws Exception {
        files.put("/a.txt", "hello".getBytes());
        final File out = new File(LibraryPaths.getDownloadDir(), "a.txt");
        // Lambdas cannot assign locals, so each download's outcome goes into its own slot: "ok" on
        // success, the exception on failure.
        final Object[] result = new Object[2];

        Downloader.download("/a.txt", out, () -> result[0] = "ok", e -> result[0] = e);
        await(() -> result[0] != null);
        assertEquals("ok", result[0]);
        assertEquals("hello", new String(Files.readAllBytes(out.toPath())));

        Downloader.download("/b.txt", new File(out.getParentFile(), "b.txt"), () -> result[1] = "ok", e -> result[1] = e);
        await(() -> result[1] != null);
        // The path has no entry in files, so the server answers 404 and the failure callback gets
        // an exception whose message names it.
        assertTrue(((Exception) result[1]).getMessage().contains("HTTP 404"));
    }

    /** Choosing a font that is not installed downloads its pack, installs each style under its own face and publishes it. */
    @Test
    public void chosenFontPackInstallsAndIsPublished() throws Exception {
        // An in-memory archive with four font entries whose contents are just the style names.
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            for (String style : new String[]{"regular", "bold", "italic", "bolditalic"}) {
                z.putNextEntry(new ZipEntry("Literata_" + style + ".ttf"));
                z.write(style.getBytes());
            }
        }
        // The path the font chooser is expected to request for the font "Literata".
        files.put("/data/v1/fonts/Literata.zip", zip.toByteArray());
        // Clears any FontRegistry event left by an earlier test, so the wait below only ends on a
        // fresh publish.
        EventBus.getDefault().removeStickyEvent(FontRegistry.class);

        FontsManager.chooseFont("Literata");
        final File packed = new File(LibraryPaths.getDownloadDir(), "Literata.zip");
        // Waits until both conditions hold: the font is published and the downloaded archive has
        // been removed after installing.
        await(() -> EventBus.getDefault().getStickyEvent(FontRegistry.class) != null && !packed.exists());
        final FontEntry font = ((FontRegistry) EventBus.getDefault().getStickyEvent(FontRegistry.class)).font;
        assertTrue(FontRegistry.isInstalled(font));
        assertEquals(new File(LibraryPaths.getFontsDir(), "Literata_bold.ttf").getAbsolutePath(), font.bolPath);
        assertEquals(new File(LibraryPaths.getFontsDir(), "Literata_bolditalic.ttf").getAbsolutePath(), font.bolitaPath);
        assertNotNull(font.getTypeface());
        assertEquals(font, FontRegistry.find("Literata"));
        assertFalse(packed.exists());
    }

    /**
     * Polls up to 500 times at 10 ms (about 5 s). On timeout it returns without failing, and the
     * assertions that follow report the failure.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
