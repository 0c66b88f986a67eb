package com.evretec.cartoon.sounds;

/**
 * One record of the audio cache index. fileName is the record's key, the url the file came from;
 * merged is true while the downloaded file is part of the cache.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public String fileName;
    public String tempPath;
    public boolean merged;
    public int progress;
    public CacheItemState state = CacheItemState.NONE;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    static CacheItem empty() {
        return EMPTY;
    }
}
