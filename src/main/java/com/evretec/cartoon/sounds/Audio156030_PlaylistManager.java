/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on as soon as they arrive in onStartCommand. Each step records a
 * LoadStatus in a field and in private SharedPreferences, so other components can poll readStatus,
 * isLoading and the related checks without binding to the service. Results go out as local
 * broadcasts carrying the filename, playlist id or status name, and a successful load or expand
 * also notifies AudioService. The static current playlist links the actions: a load sets it, an
 * expand reads and replaces it, and a save writes it to a file.
 */
package com.evretec.cartoon.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio156030_PlaylistManager
        extends IntentService
{
    /**
     * Action names are built from getPrefix(), which must stay static because these static
     * initializers call it.
     */
    public static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";

    private static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";

    /**
     * Broadcast actions are sent only through the LocalBroadcastManager, so only receivers
     * registered in this app process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.evretec.cartoon.sounds.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.evretec.cartoon.sounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evretec.cartoon.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a LoadStatus name as a plain string, not the enum value.
     */
    private static final String EXTRA_STATUS =
            "com.evretec.cartoon.sounds.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evretec.cartoon.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.evretec.cartoon.sounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.evretec.cartoon.sounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.evretec.cartoon.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.evretec.cartoon.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * One day. Used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * SharedPreferences file whose "STATUS" key mirrors the status field; writeStatus writes it
     * and readStatus reads it.
     */
    private static final String PREFS_NAME =
            "com.evretec.cartoon.sounds.Audio156030.PlaylistManager";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing here sets it back to false, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save. onStartCommand and onDestroy set its mode to CANCELLED
     * from outside the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the builder from the latest expand and stays null until then. Both the load and expand
     * branches check it for cancellation.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * In-memory copy of the status; broadcastError and the not-loaded broadcast copy its name into
     * EXTRA_STATUS.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio156030_PlaylistManager() {
        super("Audio156030_PlaylistManager");
    }

    /**
     * Builds a LOAD intent. Because it stores 0 as the max age, loads started through it never end
     * STALE, while a LOAD intent without this extra gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio156030_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader reports no error, its mode is not FAILED and the
     * file passes the age check; it then sets FRESH and hands the playlist to AudioService. On a
     * loader error or FAILED mode it returns null and leaves the status as the caller set it. The
     * FileNotFoundException catch must come before the IOException catch, its superclass, so a
     * missing file reports NOT_FOUND rather than ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        try {
            final long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.hasError() &&
                    this.loader.mode != Playlist.PlaylistLoader.Mode.FAILED) {
                // Example: with a max age of 86,400,000 ms and a file modified 90,000,000 ms
                // before now, the age exceeds the limit and the result is STALE. A lastModified
                // later than now gives a negative age, which is also STALE.
                final long age = now - this.loader.lastModified;
                if (maxAgeMillisecs > 0 &&
                        (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(LoadStatus.STALE);
                } else {
                    playlist = new Playlist(
                            this.loader, this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.playlistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Any component with a Context can query the status this way; it gets UNKNOWN when nothing has
     * been stored yet. valueOf throws IllegalArgumentException if the stored string names no
     * LoadStatus constant.
     */
    static LoadStatus readStatus(final ContextWrapper caller) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = caller.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = LoadStatus.valueOf(prefs.getString(
                    "STATUS", LoadStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix() {
        return "com.evretec.cartoon.sounds.Audio156030.PlaylistManager.";
    }

    /**
     * Lets callers choose the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio156030_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. The loader is replaced by one wrapping the playlist,
     * and onDestroy leaves that loader alone while the status is SAVING.
     */
    private void savePlaylistToFile(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null &&
                !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            try {
                this.loader.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (saved) {
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step. Callers set the status before calling
     * broadcastError because that method copies the field into the broadcast.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit stores the value synchronously, so a readStatus from another component sees the new
     * status before the worker moves on.
     */
    private void writeStatus(String property, LoadStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(property, value.name());
                edit.commit();
            }
        }
    }

    /**
     * The filename and playlist id are optional and added only when non-null; the status extra is
     * always the current field value.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper caller) {
        return readStatus(caller) == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, so while an expand runs both this and isSavingOrExpanding
     * return true.
     */
    static boolean isLoading(final ContextWrapper caller) {
        final LoadStatus status = readStatus(caller);
        return status == LoadStatus.LOADING ||
                status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper caller) {
        final LoadStatus status = readStatus(caller);
        return status == LoadStatus.SAVING ||
                status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * When the service is torn down, a loader still ACTIVE or PENDING is marked CANCELLED unless a
     * save is in progress. A builder that is ACTIVE or PENDING is cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != LoadStatus.SAVING &&
                this.loader != null &&
                (this.loader.mode == Playlist.PlaylistLoader.Mode.ACTIVE ||
                this.loader.mode == Playlist.PlaylistLoader.Mode.PENDING)) {
            this.loader.mode = Playlist.PlaylistLoader.Mode.CANCELLED;
        }
        if (this.builder != null &&
                (this.builder.mode == Playlist.PlaylistBuilder.LoadMode.ACTIVE ||
                this.builder.mode == Playlist.PlaylistBuilder.LoadMode.PENDING)) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. A null intent or an
     * unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so pollers see isLoading true for the whole read.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(
                            filename, maxAgeMillisecs);

                    // Cancellation and loader errors are checked before the null result, so these
                    // cases report CANCELLED_LOADING rather than a not-loaded broadcast. The
                    // builder checked here is the one left by an earlier expand in this instance,
                    // if any.
                    if (this.cancelled || this.loader != null &&
                            this.loader.hasError() ||
                            this.builder != null &&
                                    this.builder.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist already get the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.playlistId);
                        this.localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist;
                // An expand works on whatever playlist a previous load or setCurrentPlaylist left
                // in the static field; with none, it ends as ERROR_EXPANDING.
                final Playlist callersPlaylist = currentPlaylist;
                if (callersPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is captured here so the error broadcasts after the build still name
                    // the playlist.
                    final String playlistId = callersPlaylist.playlistId;
                    // Each resource id falls back to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename with the flag set passes this test, and
                    // savePlaylistToFile then rejects it and sets ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;
                    if (this.cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, callersPlaylist.playlistId);
                    } else {
                        final Resources resources = getResources();
                        // The builder is stored in the field before building, so a cancel from
                        // onStartCommand or onDestroy can reach it during the build.
                        builder = new Playlist.PlaylistBuilder(
                                callersPlaylist.playlistId, callersPlaylist.title);
                        final String[] files =
                                resources.getStringArray(filesResId);
                        final String[] titles =
                                resources.getStringArray(titlesResId);
                        final String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                        final String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                        // Copying these fields keeps the source playlist's id, title, attributes,
                        // timestamps and version; the expand only adds tracks.
                        builder.attributes = callersPlaylist.attributes;
                        builder.createdAt = callersPlaylist.createdAt;
                        builder.version = callersPlaylist.version;
                        builder.updatedAt = callersPlaylist.updatedAt;
                        playlist = builder
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                    // A cancel arriving before or during build takes precedence over a built
                    // playlist, so the expanded playlist is discarded.
                    if (this.cancelled || builder != null && builder.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Order matters: status, AudioService, current playlist, broadcast, then
                        // an optional save. That save moves the status on to SAVING and then SAVED
                        // or ERROR_SAVING, so EXPANDED may not stay stored for long.
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.playlistExpanded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.playlistId);
                        this.localBroadcastManager.sendBroadcast(broadcast);
                        if (saveAfterExpanding)
                            savePlaylistToFile(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; if none is set, the save ends as
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylistToFile(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued for the
     * worker, so a cancel reaches a load or expand that is already running. The cancel intent is
     * still passed to super and later reaches onHandleIntent, where it does nothing. stopSelf asks
     * the service to stop, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.mode = Playlist.PlaylistLoader.Mode.CANCELLED;
                if (this.builder != null)
                    this.builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
