/*
 * Holds a track list, its settings and the current index, with next and previous moving that
 * index. PlaylistBuilder makes a list from parallel resource arrays and can be cancelled from
 * another thread while it adds tracks. PlaylistLoader writes a list, its current index included,
 * as one JSON object to a private file, and reads that text back. The Playlist(loader, context)
 * constructor then rebuilds the list from the parsed JSON, so load must succeed before it is
 * called.
 */
package com.evretec.cartoon.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The track list the screen shows and the audio service plays, with the current track.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL is a user's step and wraps at the ends; AUTOMATIC is the end of a track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public enum PlaylistSource { MANUAL }

    public String playlistId;
    public String title;
    public String description;
    public String folder = "";
    public String ownerClass;
    public String attributes;
    public long createdAt;
    public long updatedAt;
    public int version;
    public List<AudioItem> items = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistSource sourceType = PlaylistSource.MANUAL;
    public PlaylistBuilder.LoadMode loadMode = PlaylistBuilder.LoadMode.RESOURCES;
    public AudioService.State playbackState = AudioService.State.STOPPED;
    /**
     * -1 means no current track. build sets it only for an empty list, but setCurrentIndex and the
     * JSON constructor store any value, so getCurrentItem gives null whenever the index is out of
     * range.
     */
    private int currentIndex = -1;

    /**
     * Used by PlaylistBuilder.build, which fills every field itself.
     */
    private Playlist() {
    }

    /** Builds the playlist that the loader read. */
    public Playlist(PlaylistLoader loader, Context context) {
        // json is set only once load has parsed a file; before that it is null and the first
        // optString call throws.
        JSONObject json = loader.json;
        playlistId = json.optString("playlistId", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        folder = json.optString("folder", "");
        ownerClass = json.optString("ownerClass", null);
        attributes = json.optString("attributes", null);
        createdAt = json.optLong("createdAt");
        updatedAt = json.optLong("updatedAt");
        version = json.optInt("version");
        // Missing keys fall back to the defaults, but valueOf throws IllegalArgumentException for
        // a name that is no constant, so the stored names must match the enums.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        loadMode = PlaylistBuilder.LoadMode.valueOf(json.optString("loadMode", PlaylistBuilder.LoadMode.RESOURCES.name()));
        JSONArray tracks = json.optJSONArray("items");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            // optString without a default gives "" for a missing key, so absent track fields
            // become empty strings, not null; source must hold a Source constant name, as save
            // writes it.
            AudioItem item = new AudioItem(track.optString("url"), track.optString("title"),
                    track.optString("description"), AudioItem.Source.valueOf(track.optString("source")));
            item.artist = track.optString("artist");
            item.album = track.optString("album");
            item.year = track.optString("year");
            items.add(item);
        }
        // A file without currentIndex starts on the first track, or on -1 when there are none; a
        // stored index is taken as it is.
        currentIndex = json.optInt("currentIndex", items.isEmpty() ? -1 : 0);
    }

    /**
     * A playlist is expandable when its tracks are not all bundled sounds: such a list is expanded
     * by the playlist manager and kept in a file for a day. A list of bundled sounds is built at
     * once from the resource arrays.
     */
    public static boolean isExpandable(Context context) {
        // One non-asset type is enough to return true; an empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio156030_track_types)) {
            if (AudioItem.Source.fromWord(type) != AudioItem.Source.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Nothing is cached between comparisons, so there is nothing to prepare. */
    public static void prepareComparison() {
    }

    /** The same playlist: the same id and owner. */
    public boolean matches(Playlist other) {
        // Compares only id and owner, through the null-safe equal, so two lists with the same id
        // and owner match even if their tracks differ, and two null ids count as equal.
        return other != null && PlaylistComparator.equal(playlistId, other.playlistId)
                && PlaylistComparator.equal(ownerClass, other.ownerClass);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Any index out of range, -1 included, gives null instead of throwing, which keeps
        // getItemUrl and getCurrentItem usable on an empty list.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Stored without a range check; see currentIndex.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track. A manual step wraps from the last track to the first; an automatic
     * one stays on the last track and returns false.
     */
    public boolean next(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // Example with three tracks: index 1 goes to 2; at 2 a manual step wraps to 0, while an
        // automatic one stays at 2 and returns false. From -1 the first step reaches 0.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
            return true;
        }
        if (type == AdvanceType.MANUAL) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track, wrapping from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From 0 or -1 this wraps to the last index, for example to 2 when there are three tracks.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        return true;
    }

    /**
     * Collects a playlist's fields and tracks, and builds it.
     */
    public static class PlaylistBuilder {

        public enum LoadMode { RESOURCES, PENDING, ACTIVE, CANCELLED }

        public String id;
        public String name;
        public String ownerClass;
        public String attributes;
        public long createdAt;
        public long updatedAt;
        public int version;
        public LoadMode loadMode = LoadMode.RESOURCES;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so that cancel, called from another thread, is seen by the addTracks loop,
         * which checks it before each track. It is separate from loadMode, which is the value
         * copied into the built playlist.
         */
        public volatile LoadMode mode = LoadMode.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is not used; id and name start as null.
         */
        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
            // Both timestamps get the same construction time in milliseconds.
            createdAt = updatedAt = System.currentTimeMillis();
        }

        /** Adds one track for each file; the four arrays run in step. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Setting ACTIVE here overwrites a CANCELLED set before the call, so only a cancel
            // that lands during the loop stops it.
            mode = LoadMode.ACTIVE;
            // titles, descriptions and types must be at least as long as files, or indexing
            // throws; after a cancel the tracks added so far remain.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromWord(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = id;
            playlist.title = name;
            playlist.ownerClass = ownerClass;
            playlist.attributes = attributes;
            playlist.createdAt = createdAt;
            playlist.updatedAt = updatedAt;
            playlist.version = version;
            playlist.loadMode = loadMode;
            playlist.sourceType = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The tracks are copied into the playlist's own list, so tracks added to the builder
            // later do not show up in a playlist already built.
            playlist.items.addAll(items);
            // A built list starts on its first track, or on -1 when it is empty.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        public void cancel() {
            mode = LoadMode.CANCELLED;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistLoader {

        public enum Mode { PENDING, ACTIVE, FAILED, CANCELLED, FINISHED }

        /**
         * Volatile so that a state change is seen across threads.
         */
        public volatile Mode mode = Mode.PENDING;
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A cancelled load has no complete result. */
        public boolean hasError() {
            // Only CANCELLED counts here; a FAILED load or save reports itself by throwing.
            return mode == Mode.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            mode = Mode.ACTIVE;
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                mode = Mode.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            try {
                // The \A delimiter matches only at the start of the input, so next() returns the
                // whole file as one string; an empty file gives "", which JSONObject rejects, and
                // that ends in FAILED and an IOException.
                Scanner scanner = new Scanner(file, "UTF-8").useDelimiter("\\A");
                String text = scanner.hasNext() ? scanner.next() : "";
                scanner.close();
                json = new JSONObject(text);
            } catch (JSONException e) {
                mode = Mode.FAILED;
                throw new IOException(e);
            }
            // A mode changed elsewhere during the read, for example to CANCELLED, is kept rather
            // than turned into FINISHED.
            if (mode == Mode.ACTIVE) {
                mode = Mode.FINISHED;
            }
        }

        /**
         * Needs a loader made with a playlist; the no-argument constructor leaves playlist null.
         */
        public void save(Context context, String filename) throws IOException {
            mode = Mode.ACTIVE;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put removes a key whose value is null, so null fields are absent
                    // from the file and load falls back to its defaults for them.
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject out = new JSONObject().put("playlistId", playlist.playlistId)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("folder", playlist.folder).put("ownerClass", playlist.ownerClass)
                        .put("attributes", playlist.attributes).put("createdAt", playlist.createdAt)
                        .put("updatedAt", playlist.updatedAt).put("version", playlist.version)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("loadMode", playlist.loadMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("items", tracks);
                // The file is overwritten in place. Only JSONException sets FAILED; an IOException
                // from opening or writing propagates with mode still ACTIVE.
                OutputStream stream = new FileOutputStream(context.getFileStreamPath(filename));
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                mode = Mode.FINISHED;
            } catch (JSONException e) {
                mode = Mode.FAILED;
                throw new IOException(e);
            }
        }
    }
}
