/*
 * Drives the playlist manager intent service directly under Robolectric and checks what it
 * broadcasts, which playlist it holds as current and which status it records. Each test seeds a
 * current playlist in setUp and builds the service. It then feeds the service intents through
 * handle, which calls onHandleIntent and then drains the main looper so broadcasts reach the
 * Broadcasts recorder before any assertion. The expand intent builds the bundled tracks from
 * resource arrays and saves them to list.json, and the load intent reads that file back subject to
 * a maximum age. Outcomes are checked both in each broadcast's STATUS extra and through
 * readStatus.
 */
package com.evretec.cartoon.sounds;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, while extras use the EXTRA prefix, which lacks the Audio156030 segment, so
     * each name must be built from the right one to match the service.
     */
    private static final String PREFIX = "com.evretec.cartoon.sounds.Audio156030.PlaylistManager.";
    private static final String EXTRA = "com.evretec.cartoon.sounds.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    private Audio156030_PlaylistManager manager;

    @Before
    public void setUp() {
        // Listens for these five actions so tests can read their order with actions() and the
        // latest intent of one kind with last().
        broadcasts = new Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio156030/playlist_0";
        builder.ownerClass = Audio156030.class.getName();
        // The current playlist is held through static methods, so it is reset before every test to
        // keep one test's expansion from reaching the next; its id and owner are the ones that a
        // later match checks.
        Audio156030_PlaylistManager.setCurrentPlaylist(builder.build());
        // create() runs the service's onCreate; intents are then passed to onHandleIntent by hand
        // instead of through the service's worker thread.
        manager = Robolectric.buildIntentService(Audio156030_PlaylistManager.class).create().get();
    }

    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        // Without idling the main looper, anything the service posted there, broadcasts included,
        // would not yet be recorded.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent expand() {
        // The four arrays give each track's file, title, description and type;
        // SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED broadcast follow PLAYLIST_EXPANDED.
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio156030_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio156030_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio156030_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio156030_track_types)
                .putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * maxAge is in milliseconds; a saved file older than it is reported as STALE instead of being
     * loaded, and 86400000 is one day.
     */
    private Intent load(String filename, long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Reads the STATUS extra of the latest recorded broadcast whose action ends with the given
     * suffix.
     */
    private String status(String action) {
        return broadcasts.last(action).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandsSavesAndLoadsBackAnEqualPlaylist() {
        handle(expand());
        Playlist expanded = Audio156030_PlaylistManager.getCurrentPlaylist();
        // Expanding and saving each broadcast once, in that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        assertEquals(5, expanded.size());
        // Indices start at 0, so item 2 of the five bundled tracks is Honk.
        assertEquals("Honk", expanded.getItem(2).title);
        assertTrue(app.getFileStreamPath("list.json").exists());
        assertEquals(LoadStatus.SAVED, Audio156030_PlaylistManager.readStatus(app));

        handle(load("list.json", 86400000L));
        Playlist loaded = Audio156030_PlaylistManager.getCurrentPlaylist();
        assertEquals("PLAYLIST_LOADED", broadcasts.actions().get(2));
        // Loading yields a new Playlist object, yet id, owner, items, repeat mode and current
        // index all survive the save and load round trip.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.repeatMode, loaded.repeatMode);
        assertEquals(expanded.getCurrentIndex(), loaded.getCurrentIndex());
        // The stored status moves from SAVED to FRESH once a file within its age has been read
        // back.
        assertEquals(LoadStatus.FRESH, Audio156030_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadsThatFindNoPlaylistSaySo() {
        handle(expand());
        File file = app.getFileStreamPath("list.json");
        // Backdating the file by two days puts it past the one-day limit, so the next load reports
        // STALE.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        handle(load("list.json", 86400000L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));

        // A name that was never saved counts as not found and goes out on PLAYLIST_NOT_LOADED, not
        // on ERROR.
        handle(load("none.json", 0L));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        handle(load("", 0L));
        // Unlike the two misses above, this case arrives on the ERROR broadcast, and its status is
        // also kept for readStatus.
        assertEquals("ERROR_LOADING", status("ERROR"));
        assertEquals(LoadStatus.ERROR_LOADING, Audio156030_PlaylistManager.readStatus(app));
    }

    @Test
    public void aCancelBeforeExpandingEndsIt() {
        // onStartCommand is called by hand because handle reaches only onHandleIntent; a CANCEL
        // received before the expand intent makes that expansion end with CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        handle(expand());

        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, Audio156030_PlaylistManager.readStatus(app));
    }

    @Test
    public void anExpansionIsHandedToAWaitingPlayer() {
        // Robolectric's MediaPlayer shadow needs media info for each data source; every source
        // gets a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // The player is asked to play track 2 of a playlist it does not yet hold, with a pending
        // intent that loads list.json; the expansion below must then reach it.
        player.get().onStartCommand(new Intent("com.evretec.cartoon.sounds.audio.action.PLAY")
                .putExtra("com.evretec.cartoon.sounds.extra.TRACK_INDEX", 2)
                .putExtra("com.evretec.cartoon.sounds.extra.PLAYLIST_ID", "Audio156030/playlist_0")
                .putExtra("com.evretec.cartoon.sounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio156030_PlaylistManager.createLoadIntent(app, "list.json"), 0)), 0, 1);
        handle(expand());
        player.destroy();

        // The player ends up with the five expanded tracks, positioned on the requested index 2,
        // Honk.
        assertEquals(5, player.get().getPlaylist().size());
        assertEquals("Honk", player.get().getCurrentItem().title);
    }
}
