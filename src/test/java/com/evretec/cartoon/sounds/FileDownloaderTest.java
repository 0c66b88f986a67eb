/*
 * Robolectric tests of the FileDownloader intent service against a loopback HTTP server whose
 * handler counts requests and answers by path. .html paths come back as text/html, /cancel paths
 * send a CANCEL for their own URL to the running downloader before replying, /missing paths get
 * 404, and all others get SOUND with status 200. download() calls onHandleIntent directly on the
 * test thread and then idles the main looper, so Broadcasts holds the run's whole sequence of
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED when it returns.
 */
package com.evretec.cartoon.sounds;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Fixed body for sound paths, also served by AudioCacheServiceTest's server.
     */
    static final byte[] SOUND = "RIFF-sound-bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Broadcasts broadcasts;
    private FileDownloader downloader;

    @Before
    public void setUp() throws Exception {
        server = Host.serve(exchange -> {
            // Counted before any branch, so anExistingFileIsKeptWithoutARequest can show that no
            // request reached the server.
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html");
            } else if (path.startsWith("/cancel")) {
                // the cancel arrives while this download runs
                downloader.onStartCommand(new Intent("com.evretec.cartoon.sounds.FileDownloader.action.CANCEL")
                        .putExtra("com.evretec.cartoon.sounds.extra.FROM_URI", url(path)), 0, 2);
            } else if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body; the return skips the 200 reply below.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Also reached for .html and /cancel paths, so the HTML refusal and the cancel come
            // from the downloader, not from the server.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        broadcasts = new Broadcasts("com.evretec.cartoon.sounds.FileDownloader.broadcast.DOWNLOADING",
                "com.evretec.cartoon.sounds.FileDownloader.broadcast.PROGRESS",
                "com.evretec.cartoon.sounds.FileDownloader.broadcast.DOWNLOADED",
                "com.evretec.cartoon.sounds.FileDownloader.broadcast.ERROR",
                "com.evretec.cartoon.sounds.FileDownloader.broadcast.CANCELLED");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String url(String path) {
        return Host.url(server, path);
    }

    private void download(String path, File to, boolean overwrite) {
        // text/html is the only refused type; refusedAnswersEndInError hits it through /page.html.
        ArrayList<String> unacceptable = new ArrayList<>(Arrays.asList("text/html"));
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra("com.evretec.cartoon.sounds.extra.FROM_URI", url(path))
                .putExtra("com.evretec.cartoon.sounds.extra.TO_PATH", to.getPath())
                .putExtra("com.evretec.cartoon.sounds.extra.OVERWRITE", overwrite)
                .putStringArrayListExtra("com.evretec.cartoon.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        // Kept in the field so the /cancel branch, running on the server's thread, can reach this
        // instance mid-download.
        downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        downloader.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsAFileWithProgress() throws Exception {
        File to = new File(app.getFilesDir(), "boing.wav");
        download("/boing.wav", to, true);

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
        // The single PROGRESS broadcast carries the byte count, which for this body equals
        // SOUND.length.
        assertEquals(SOUND.length, broadcasts.last("PROGRESS").getLongExtra("com.evretec.cartoon.sounds.extra.PROGRESS_BYTES", 0));
        assertArrayEquals(SOUND, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void aFolderGetsAGuessedFileName() throws Exception {
        // The target is a directory, so the file name honk.wav comes from the URL's last path
        // segment.
        download("/sounds/honk.wav", app.getFilesDir(), true);

        File expected = new File(app.getFilesDir(), "honk.wav");
        assertEquals(expected.getPath(), broadcasts.last("DOWNLOADED").getStringExtra("com.evretec.cartoon.sounds.extra.TO_PATH"));
        assertArrayEquals(SOUND, Files.readAllBytes(expected.toPath()));
    }

    @Test
    public void refusedAnswersEndInError() {
        download("/page.html", new File(app.getFilesDir(), "page"), true);
        Intent error = broadcasts.last("ERROR");
        assertNotNull(error);
        assertTrue(error.getStringExtra("com.evretec.cartoon.sounds.extra.ERROR_MESSAGE").contains("text/html"));

        download("/missing.wav", new File(app.getFilesDir(), "missing"), true);
        assertTrue(broadcasts.last("ERROR").getStringExtra("com.evretec.cartoon.sounds.extra.ERROR_MESSAGE").contains("404"));
        // Each refused attempt still opens with DOWNLOADING.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), broadcasts.actions());
    }

    @Test
    public void anExistingFileIsKeptWithoutARequest() throws Exception {
        File to = new File(app.getFilesDir(), "kept.wav");
        try (FileOutputStream out = new FileOutputStream(to)) {
            out.write(1);
        }
        // With overwrite false an existing target is kept: one DOWNLOADED, no request, and the
        // file keeps its single byte.
        download("/kept.wav", to, false);

        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts.actions());
        assertEquals(0, requests.get());
        assertEquals(1, to.length());
    }

    @Test
    public void aCancelForTheRunningUrlEndsInCancelled() {
        download("/cancel.wav", new File(app.getFilesDir(), "cancel.wav"), true);

        assertTrue(broadcasts.actions().contains("CANCELLED"));
        assertTrue(!broadcasts.actions().contains("DOWNLOADED"));
        // the cancel also reaches the worker's queue, where it is no download
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(broadcasts.actions().contains("ERROR"));
    }
}
