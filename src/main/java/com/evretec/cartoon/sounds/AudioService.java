/*
 * Plays one playlist at a time with a MediaPlayer created anew for each track. onStartCommand
 * turns the five actions into play, pause and stop; play prepares asynchronously, onPrepared
 * starts playback, and onCompletion chooses the next track by repeat mode. Every state change goes
 * through setState, which mirrors it into the playlist and broadcasts STATE_CHANGED. A PLAY for a
 * playlist the service does not hold sends the caller's load PendingIntent and is kept in
 * pendingPlaylistId and pendingIndex until playlistLoaded or playlistExpanded delivers a matching
 * playlist. The static running field lets those static callbacks reach the live instance.
 */
package com.evretec.cartoon.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled sounds from the assets, anything else
 * from its url. Commands arrive as intents with the actions below; every change is sent as a local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /** The service that runs now, told of playlists the playlist manager loads or expands. */
    private static AudioService running;

    /**
     * Set from PLAY intents and kept when the extra is absent; every STATE_CHANGED broadcast
     * echoes it.
     */
    public int activePlayerType;

    private LocalBroadcastManager localBroadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.STOPPED;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * When true, play builds a new player for a paused track instead of resuming it.
     */
    private boolean resetPosition;
    /** The track the player holds. */
    private AudioItem loadedItem;
    /**
     * Non-null only while a requested playlist is awaited; cleared once it is handled or when the
     * load intent cannot be sent.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /** A playlist the manager loaded: a service waiting for it plays the requested track. */
    static void playlistLoaded(Playlist playlist) {
        playlistReady(playlist);
    }

    /** A playlist the manager expanded: handled like a loaded one. */
    static void playlistExpanded(Playlist playlist) {
        playlistReady(playlist);
    }

    /** The manager calls from its worker thread; the player is driven from the main thread. */
    private static void playlistReady(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // A playlist with another id, or one for which the pending index is not valid, is
                // ignored, and the request stays pending.
                if (service != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.playlistId) && loaded.isValidIndex(service.pendingIndex)) {
                    // Cleared before playing, so a later load of the same id does not start the
                    // track again.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    public String getPlayAction() {
        return "com.evretec.cartoon.sounds.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.evretec.cartoon.sounds.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.evretec.cartoon.sounds.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.evretec.cartoon.sounds.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.evretec.cartoon.sounds.audio.action.PREVIOUS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance is not unregistered.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            activePlayerType = intent.getIntExtra("com.evretec.cartoon.sounds.extra.PLAYER_TYPE", activePlayerType);
            // Without a TRACK_INDEX extra, the current track of the held playlist is replayed, or
            // index 0 when there is none.
            int index = intent.getIntExtra("com.evretec.cartoon.sounds.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            PendingIntent loadIntent = intent.getParcelableExtra("com.evretec.cartoon.sounds.extra.PLAYLIST_LOAD_INTENT");
            String playlistId = intent.getStringExtra("com.evretec.cartoon.sounds.extra.PLAYLIST_ID");
            // The load is requested only when both extras are present and the held playlist has
            // another id; otherwise the index is played from the playlist already held.
            if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // The playlist is not here yet: ask the manager for it and play once it is loaded.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the request without any broadcast.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE is ignored unless playing, including while the player is still preparing.
            if (state == State.PLAYING) {
                player.pause();
                setState(State.PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // next moves the playlist's current index, and play then loads whatever index that
            // left.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index. A player paused on that track resumes, unless a reset of the
     * position was asked for.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Resuming needs the very same item object (==), not merely an equal one.
        if (state == State.PAUSED && item == loadedItem && !resetPosition) {
            player.start();
            setState(State.PLAYING);
            return;
        }
        releasePlayer();
        loadedItem = item;
        // The index is updated before the broadcasts so that receivers calling getCurrentItem see
        // the new track.
        playlist.setCurrentIndex(index);
        sendBroadcast("com.evretec.cartoon.sounds.broadcast.TRACK_CHANGED");
        sendBroadcast("com.evretec.cartoon.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
            // PREPARING is broadcast before prepareAsync, and onPrepared later moves the state to
            // PLAYING.
            setState(State.PREPARING);
            player.prepareAsync();
        } catch (Exception e) {
            fail(item);
        }
    }

    /**
     * Puts the track's title into the error_unable_to_play message so listeners can show which
     * track failed.
     */
    private void fail(AudioItem item) {
        releasePlayer();
        setState(State.STOPPED);
        Intent intent = new Intent("com.evretec.cartoon.sounds.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.cartoon.sounds.extra.ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, item.title));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(State.STOPPED);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.PLAYING);
    }

    /** At a track's end the repeat mode decides what plays next. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK replays the same index with a fresh player, because the state at completion is
        // not PAUSED.
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            play(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getCurrentItem());
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so that code holding only the playlist can read the
            // playback state.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent("com.evretec.cartoon.sounds.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.cartoon.sounds.extra.STATE", newState.name());
        intent.putExtra("com.evretec.cartoon.sounds.extra.PLAYER_TYPE", activePlayerType);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The service's state is copied into the playlist and the playlist's repeat mode is
            // taken over; later setRepeatMode calls do not write back to the playlist.
            playlist.playbackState = state;
            repeatMode = playlist.repeatMode;
        }
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /** Playing a track from its url rather than from the app's own files. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // True only while actually playing a track that is not a bundled asset.
        return isPlaying() && item != null && !item.isAsset();
    }

    public boolean isActive() {
        return state != State.STOPPED;
    }

    /** The position in milliseconds, or -1 when nothing is loaded. */
    public int getPosition() {
        // Also -1 while preparing, since the player has no position to report yet.
        return player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // When stopped, this gives the no_track text even if the playlist has a current item.
        return item != null && isActive() ? item.title : getString(R.string.no_track);
    }

    public State getPlaybackState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Shuffle is not supported, so this is always SEQUENTIAL.
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setResetPosition(boolean resetPosition) {
        this.resetPosition = resetPosition;
    }

    /** Moves the current track back to its start. */
    public void resetPosition() {
        // Seeks only when a track is loaded, but POSITION_CHANGED with position 0 is broadcast
        // either way.
        if (player != null && (state == State.PLAYING || state == State.PAUSED)) {
            player.seekTo(0);
        }
        Intent intent = new Intent("com.evretec.cartoon.sounds.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.cartoon.sounds.extra.SEEK_POSITION", 0);
        localBroadcastManager.sendBroadcast(intent);
    }
}
