/*
 * Keeps the audio cache index in a LinkedHashMap in access order, so that the least recently used
 * url is evicted once the size is exceeded, and each url's file lives in the shared static folder
 * under a digest-based name. Setters create records on demand through entry, and every read and
 * write of the records is synchronized on the map. writeTo and readFrom persist the whole index as
 * a JSON array. setStatus calls statusListener outside the lock, while fileRemovedListener runs
 * during eviction, inside it.
 */
package com.evretec.cartoon.sounds;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The audio cache index: one CacheItem for each url, at most size of them. When a new url would
 * exceed the size, the least recently used record is dropped and its file deleted, and
 * fileRemovedListener is told the outcome. statusListener is told of every status change.
 */
public class AudioCacheMap {

    interface FileRemovedListener {
        void onFileRemoved(String fromUri, String toPath, boolean isDeleted);
    }

    /**
     * With size 0, every put leaves size() at 1, which is more than 0, so the new record is
     * evicted at once and lookups fall back to CacheItem.empty().
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The cache folder in the app's own storage; AudioCacheService sets it when created. */
    static String folder;

    FileRemovedListener fileRemovedListener;
    CacheManager.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int size, FileRemovedListener fileRemovedListener) {
        this.fileRemovedListener = fileRemovedListener;
        // Access order (the true argument) makes get and put move a url to the end, so the eldest
        // entry is the least recently used; containsKey in hasEntry does not count as an access.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insert: with size 3, a fourth url makes size() 4, and the eldest
                // record is dropped, leaving 3.
                if (size() <= size) {
                    return false;
                }
                // The record is dropped even when its file is missing or cannot be deleted; the
                // listener hears only about files that existed, with deleted telling whether
                // removal worked.
                File file = new File(getFilePath(eldest.getKey()));
                if (file.exists()) {
                    boolean deleted = file.delete();
                    // The outer field is read at eviction time, so a listener assigned after
                    // construction is still used.
                    if (AudioCacheMap.this.fileRemovedListener != null) {
                        AudioCacheMap.this.fileRemovedListener.onFileRemoved(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    synchronized boolean hasEntry(String url) {
        return items.containsKey(url);
    }

    synchronized boolean isReady(String url) {
        CacheItem item = items.get(url);
        return item != null && item.merged;
    }

    /**
     * Never returns null; a get on a present url also counts as an access and delays its eviction.
     */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheItemState getState(String url) {
        return getItem(url).state;
    }

    String getPath() {
        return folder;
    }

    /** A digest of the url keeps two urls from sharing a file; the url's own name follows it. */
    String getFileName(String url) {
        try {
            StringBuilder name = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so the SHA-1 prefix is always 40
            // characters, followed by '-' and the name URLUtil guesses from the url.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
            return name.append('-').append(URLUtil.guessFileName(url, null, null)).toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // SHA-1 and UTF-8 are required on every Java platform, so these checked exceptions are
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    String getFilePath(String url) {
        return new File(getPath(), getFileName(url)).getPath();
    }

    /**
     * The partial download sits beside the final file and differs only by the ".part" suffix.
     */
    String getTempPath(String url) {
        return getFilePath(url) + ".part";
    }

    /**
     * put may trigger eviction; a record evicted at once, as in EMPTY, is still returned, so the
     * caller's setter writes to a record no longer in the map.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    synchronized void setTempPath(String url, String tempPath) {
        entry(url).tempPath = tempPath;
    }

    synchronized void setMerged(String url, boolean merged) {
        entry(url).merged = merged;
    }

    synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    /**
     * The state is set under the lock, but the listener is called after releasing it, so it runs
     * without holding the map's monitor.
     */
    void setStatus(String url, CacheItem.CacheItemState state) {
        synchronized (this) {
            entry(url).state = state;
        }
        if (statusListener != null) {
            statusListener.onItemStatusChanged(url, state);
        }
    }

    /**
     * The two setters take the lock separately, so another thread can see the new progress before
     * the new state.
     */
    void setProgressAndStatus(String url, int progress, CacheItem.CacheItemState state) {
        setProgress(url, progress);
        setStatus(url, state);
    }

    /** The other map's records are taken over, replacing records of the same url. */
    void mergeFrom(AudioCacheMap other) {
        // The same CacheItem objects are shared by both maps, and each put may evict a record
        // here.
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    synchronized void writeTo(File file) throws IOException {
        try {
            JSONArray records = new JSONArray();
            // Records are written in access order, least recently used first, and readFrom
            // re-inserts them in that order, which restores recency.
            for (CacheItem item : items.values()) {
                // A null tempPath removes the key from the JSON object, and readFrom's optString
                // default turns the missing key back into null.
                records.put(new JSONObject().put("fileName", item.fileName).put("tempPath", item.tempPath)
                        .put("merged", item.merged).put("progress", item.progress).put("state", item.state.name()));
            }
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(records.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    synchronized void readFrom(File file) throws IOException {
        // The "\A" delimiter makes next() return the whole file, and an empty file is read as
        // "[]".
        Scanner scanner = new Scanner(file, "UTF-8").useDelimiter("\\A");
        try {
            JSONArray records = new JSONArray(scanner.hasNext() ? scanner.next() : "[]");
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                // Each record is keyed by its fileName field, and inserting it may evict older
                // records once the size is exceeded.
                CacheItem item = entry(record.getString("fileName"));
                item.tempPath = record.optString("tempPath", null);
                item.merged = record.optBoolean("merged");
                item.progress = record.optInt("progress");
                // Only fileName and state are required; merged and progress default to false and
                // 0, and an unknown state name throws IllegalArgumentException rather than
                // IOException.
                item.state = CacheItem.CacheItemState.valueOf(record.getString("state"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            scanner.close();
        }
    }
}
