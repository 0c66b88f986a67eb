/*
 * Robolectric tests of SoundboardService and AudioService playback, driven by start intents
 * delivered through onStartCommand. The media player shadow records every data source it is given
 * and reports each as 1000 ms long with no preparation delay, so idling the main looper for 1000
 * ms plays a track to its end. Asset sources are rewritten to "asset at <offset>" strings, which
 * lets a test compare them with an asset's own descriptor. Playback state is read from the
 * service, from the Playlist and from the STATE_CHANGED and ERROR broadcasts.
 */
package com.evretec.cartoon.sounds;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * In the order the player opened them; its size counts how many times a track was opened.
     */
    private final List<DataSource> played = new ArrayList<>();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private Playlist playlist;
    private Broadcasts broadcasts;

    /**
     * Builds the Audio156030 playlist from four parallel resource arrays of files, titles,
     * descriptions and types. The tests rely on five tracks, with honk.wav at index 2 and zap.wav
     * at index 3.
     */
    static Playlist soundboardPlaylist(Application app) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio156030/playlist_0";
        builder.ownerClass = Audio156030.class.getName();
        return builder.addTracks(app.getResources().getStringArray(R.array.Audio156030_track_files),
                app.getResources().getStringArray(R.array.Audio156030_track_titles),
                app.getResources().getStringArray(R.array.Audio156030_track_descriptions),
                app.getResources().getStringArray(R.array.Audio156030_track_types)).build();
    }

    @Before
    public void setUp() {
        // Keys asset sources by their start offset, which playsTheAssetOfAnIndex recomputes from
        // honk.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        playlist = soundboardPlaylist(app);
        service.setPlaylist(playlist);
        broadcasts = new Broadcasts("com.evretec.cartoon.sounds.broadcast.STATE_CHANGED",
                "com.evretec.cartoon.sounds.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, SoundboardService.class);
        // A negative index leaves out TRACK_INDEX; pause, next, previous and stop are sent this
        // way.
        if (index >= 0) {
            intent.putExtra("com.evretec.cartoon.sounds.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Runs whatever the command queued on the main looper before the test checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // 1000 ms is the duration every source reports, so this plays the current track to its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsTheAssetOfAnIndex() throws Exception {
        command(service.getPlayAction(), 2);

        // Opened only to learn honk.wav's offset, the key the transform put into the recorded
        // source.
        AssetFileDescriptor honk = app.getAssets().openFd("honk.wav");
        honk.close();
        assertEquals(DataSource.toDataSource("asset at " + honk.getStartOffset()), played.get(0));
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("PLAYING", broadcasts.last("STATE_CHANGED").getStringExtra("com.evretec.cartoon.sounds.extra.STATE"));
        assertEquals(AudioService.State.PLAYING, playlist.playbackState);
    }

    @Test
    public void commandsMoveTheStateAndTheIndex() {
        command(service.getPlayAction(), 0);
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());

        // Playing the paused index again resumes it: played stays at 1, so the source is not
        // opened a second time.
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(1, played.size());
        command(service.getPauseAction(), -1);

        // Previous from index 0 wraps to the last track, 4, and starts it; next from 4 wraps back
        // to 0.
        command(service.getPreviousAction(), -1);
        assertEquals(4, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(2, played.size());
        command(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        command(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void theRepeatModeDecidesAtATracksEnd() {
        // ONE_TRACK replays track 1 and ALL_TRACKS wraps from 4 to 0; OFF moves on after track 0
        // but stops at the end of track 4.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 4);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        command(service.getPlayAction(), 4);
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAPlaylistItLacksLoadsItFirst() throws Exception {
        // The playlist is saved as JSON and a bare AudioService is used, so the play intent names
        // a playlist this service does not hold.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio156030_playlist.json");
        ServiceController<AudioService> other = Robolectric.buildService(AudioService.class).create();
        Intent play = new Intent("com.evretec.cartoon.sounds.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.evretec.cartoon.sounds.extra.TRACK_INDEX", 3)
                .putExtra("com.evretec.cartoon.sounds.extra.PLAYLIST_ID", playlist.playlistId)
                .putExtra("com.evretec.cartoon.sounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio156030_PlaylistManager.createLoadIntent(app, "Audio156030_playlist.json"), 0));
        // The service stays inactive until the PendingIntent's load runs in
        // Audio156030_PlaylistManager; it then plays index 3, zap.wav.
        other.get().onStartCommand(play, 0, 1);
        assertFalse(other.get().isActive());

        Host.runStarted(Audio156030_PlaylistManager.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.get().isPlaying());
        assertEquals("zap.wav", other.get().getCurrentItem().url);
        other.destroy();
    }

    @Test
    public void aSoundThatCantBePlayedGivesAnError() {
        // An asset entry named missing.wav, appended as index 5; playing it must broadcast
        // error_unable_to_play with its title and leave the service inactive.
        playlist.items.add(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET));
        command(service.getPlayAction(), 5);

        assertEquals(app.getString(R.string.error_unable_to_play, "Missing"),
                broadcasts.last("ERROR").getStringExtra("com.evretec.cartoon.sounds.extra.ERROR_MESSAGE"));
        assertFalse(service.isActive());
    }
}
