/*
 * Declares the operations on the audio cache index: reading and setting each record's state,
 * progress and merged flag, starting, running and removing downloads, and looking up a record, its
 * file name and path. Every method takes the same url string, named key or fromUri. StatusListener
 * receives a url's new state.
 */
package com.evretec.cartoon.sounds;

import android.app.PendingIntent;

/**
 * The cache of downloaded audio files, keyed by the url each file came from.
 */
public interface CacheManager {

    interface StatusListener {
        void onItemStatusChanged(String fromUri, CacheItem.CacheItemState status);
    }

    void setItemStatus(String key, CacheItem.CacheItemState status);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoIntent);

    void setItemMerged(String key, boolean merged);

    void setItemProgress(String fromUri, int progress);

    void setItemStatusAndProgress(String fromUri, int progress, CacheItem.CacheItemState cacheItemState);

    String getCachePath();

    boolean downloadItem(String fromUri);

    boolean removeItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isItemReady(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);
}
