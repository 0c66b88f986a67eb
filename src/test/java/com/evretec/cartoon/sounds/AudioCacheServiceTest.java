/*
 * Tests for the audio cache service, run under Robolectric against a loopback HTTP server that
 * answers every path with FileDownloaderTest.SOUND as audio/x-wav. Commands reach the service
 * through onStartCommand, called directly. The work it hands to other intent services
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) runs only when a test
 * pulls the started intent with Host.runStarted or Host.nextStarted. Results are read back from
 * the service's item state, from index files in the app's files directory and from the local
 * broadcasts that Broadcasts records.
 */
package com.evretec.cartoon.sounds;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the cache service's names; command() appends "action." names and setUp appends
     * "broadcast." names.
     */
    private static final String CACHE = "com.evretec.cartoon.sounds.AudioCache.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Replaced in savesAndLoadsTheIndex, so tearDown destroys whichever instance is current.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Broadcasts broadcasts;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = Host.serve("audio/x-wav", FileDownloaderTest.SOUND);
        url = Host.url(server, "/zap.wav");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // last() matches by suffix, so "SAVED" finds the newer of the cache's and the updater's
        // SAVED broadcasts, while "ERROR" matches only the cache's.
        broadcasts = new Broadcasts(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED",
                CACHE + "broadcast.ERROR", "com.evretec.cartoon.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "com.evretec.cartoon.sounds.AudioCacheUpdater.broadcast.SAVED");
    }

    @After
    public void tearDown() {
        server.stop(0);
        controller.destroy();
    }

    private void command(String action, String extra, String value) {
        // Runs the command synchronously on the test thread with start id 1; the one extra is
        // always a string.
        service.onStartCommand(new Intent(CACHE + "action." + action, null, app, AudioCacheService.class)
                .putExtra("com.evretec.cartoon.sounds.extra." + extra, value), 0, 1);
    }

    private void downloadByIntent() {
        command("DOWNLOAD", "FROM_URI", url);
        // The DOWNLOAD command only starts FileDownloader; running it here fetches the file, so
        // checks made after this helper see the finished download.
        Host.runStarted(FileDownloader.class);
    }

    @Test
    public void downloadsIntoTheCacheOnce() throws Exception {
        downloadByIntent();

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.merged);
        File file = new File(service.getFilePath(url));
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertArrayEquals(FileDownloaderTest.SOUND, Files.readAllBytes(file.toPath()));
        assertNotNull(broadcasts.last("DOWNLOADED"));

        // A repeat download of a cached URI answers with ALREADY_IN_CACHE carrying the file path,
        // moves the item to READY and leaves the foreground state.
        command("DOWNLOAD", "FROM_URI", url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(file.getPath(), broadcasts.last("ALREADY_IN_CACHE").getStringExtra("com.evretec.cartoon.sounds.extra.TO_PATH"));
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesAReadyFile() throws Exception {
        downloadByIntent();
        File file = new File(service.getFilePath(url));

        command("DELETE", "FROM_URI", url);
        // The delete is not done when command() returns, so this polls up to 500 times at 10 ms
        // (about 5 seconds), idling the main looper each pass so a queued DELETED broadcast can
        // arrive.
        for (int i = 0; i < 500 && broadcasts.last("DELETED") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(file.exists());
        assertFalse(service.isItemReady(url));
        // The file is gone and the item no longer counts as ready, yet its recorded state stays
        // READY.
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(url).state);
    }

    @Test
    public void offlineNothingIsDownloaded() {
        // A null active network makes the device look offline; the download must then start no
        // service, add no item and post no foreground notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        command("DOWNLOAD", "FROM_URI", url);

        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem(url));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void savesAndLoadsTheIndex() {
        // index.dat does not exist yet, so the loader reports FILE_NOT_FOUND and the cache reports
        // ERROR.
        service.switchCache("index.dat", false);
        Host.runStarted(AudioCacheLoader.class);
        assertNotNull(broadcasts.last("FILE_NOT_FOUND"));
        assertNotNull(broadcasts.last("ERROR"));

        // PAUSED at progress 40 is what must survive the save and the reload below.
        service.setItemStatusAndProgress(url, 40, CacheItem.CacheItemState.PAUSED);
        command("SAVE_CACHE", "FILENAME", "index.dat");
        Host.runStarted(AudioCacheSaver.class);
        assertEquals("index.dat", broadcasts.last("SAVED").getStringExtra("com.evretec.cartoon.sounds.extra.FILENAME"));

        controller.destroy();
        // Sets the static registration for index.dat to null before the service is recreated; the
        // state checked afterwards comes through AudioCacheLoader and its LOADED broadcast.
        AudioCacheService.registerCache("index.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.switchCache("index.dat", false);
        Host.runStarted(AudioCacheLoader.class);
        assertNotNull(broadcasts.last("LOADED"));
        assertEquals(CacheItem.CacheItemState.PAUSED, service.getItem(url).state);
        assertEquals(40, service.getItem(url).progress);
    }

    @Test
    public void aChangeWhileTheIndexIsSavedIsSavedNextTime() throws Exception {
        service.switchCache("saved.dat", false);
        service.setItemStatus(url, CacheItem.CacheItemState.PAUSED);
        command("SAVE_CACHE", "FILENAME", "saved.dat");
        Intent save = Host.nextStarted(AudioCacheSaver.class);
        // The saver's intent was taken with nextStarted rather than runStarted, so the test runs
        // it here itself and can change the state afterwards.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // SystemClock.sleep advances Robolectric's simulated clock, so the QUEUED change below
        // comes later than the save.
        SystemClock.sleep(10);
        service.setItemStatus(url, CacheItem.CacheItemState.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(broadcasts.last("SAVED"));

        // SAVE_CACHE with ONLY_IF_CHANGED and no file name must still start a saver, because
        // QUEUED was set after the last save; start id 2 follows the earlier command.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra("com.evretec.cartoon.sounds.extra.ONLY_IF_CHANGED", true), 0, 2);
        assertNotNull(shadowOf(app).peekNextStartedService());
        Host.runStarted(AudioCacheSaver.class);
        // A separate map of size 10 with no removal listener, used only to read the file back.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(app.getFileStreamPath("saved.dat"));
        assertEquals(CacheItem.CacheItemState.QUEUED, saved.getState(url));
    }

    @Test
    public void theIndexDropsItsOldestRecordAndFileBeyondItsSize() throws Exception {
        List<String> removed = new ArrayList<>();
        // An index of size 1: adding the second URI pushes out the first. The listener records
        // each removal as "uri isDeleted".
        AudioCacheMap index = new AudioCacheMap(1, (fromUri, toPath, isDeleted) -> removed.add(fromUri + " " + isDeleted));
        File first = new File(index.getFilePath(url));
        first.getParentFile().mkdirs();
        // Creates the first URI's cached file so its deletion on eviction can be checked.
        first.createNewFile();
        index.setStatus(url, CacheItem.CacheItemState.DOWNLOADED);
        index.setStatus(url + "?2", CacheItem.CacheItemState.QUEUED);

        assertEquals(Arrays.asList(url + " true"), removed);
        assertFalse(first.exists());
        assertFalse(index.hasEntry(url));
        // The two URIs differ only in their query, yet they map to different file names.
        assertTrue(!index.getFileName(url).equals(index.getFileName(url + "?2")));
    }

    @Test
    public void mergesAnotherIndexAndDeletesIt() throws Exception {
        // An index of default size holding one merged, downloaded item, written to other.dat for
        // the loader to merge.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setMerged(url, true);
        other.setStatus(url, CacheItem.CacheItemState.DOWNLOADED);
        File otherFile = app.getFileStreamPath("other.dat");
        other.writeTo(otherFile);

        // MERGE_AND_DELETE makes the loader fold other.dat into the running cache and remove the
        // file; the removal is awaited below for up to about 5 seconds.
        service.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra("com.evretec.cartoon.sounds.extra.FILENAME", "other.dat")
                .putExtra("com.evretec.cartoon.sounds.extra.MERGE_AND_DELETE", true));
        Host.runStarted(AudioCacheLoader.class);
        for (int i = 0; i < 500 && otherFile.exists(); i++) {
            Thread.sleep(10);
        }

        assertTrue(service.isItemReady(url));
        assertTrue(AudioCacheService.isNotFound(app, "other.dat"));
        assertNull(AudioCacheService.getCache("other.dat"));
    }

    @Test
    public void aResultForAnotherIndexGoesIntoThatFile() throws Exception {
        service.switchCache("current.dat", false);
        // A DOWNLOADED broadcast in FileDownloader's form that names elsewhere.dat while
        // current.dat is the active index.
        Intent downloaded = new Intent("com.evretec.cartoon.sounds.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.evretec.cartoon.sounds.extra.AUDIO_CACHE_FILENAME", "elsewhere.dat")
                .putExtra("com.evretec.cartoon.sounds.extra.FROM_URI", url)
                .putExtra("com.evretec.cartoon.sounds.extra.TO_PATH", "/sounds/zap.wav");
        // sendBroadcastSync delivers on this thread at once, so the AudioCacheUpdater start is
        // queued before runStarted looks for it.
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcastSync(downloaded);
        Host.runStarted(AudioCacheUpdater.class);

        assertNotNull(broadcasts.last("SAVED"));
        AudioCacheMap elsewhere = new AudioCacheMap(10, null);
        elsewhere.readFrom(app.getFileStreamPath("elsewhere.dat"));
        // The result lands in elsewhere.dat as DOWNLOADED and ready, while the current index gains
        // no item.
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, elsewhere.getState(url));
        assertTrue(elsewhere.isReady(url));
        assertFalse(service.hasItem(url));
    }
}
