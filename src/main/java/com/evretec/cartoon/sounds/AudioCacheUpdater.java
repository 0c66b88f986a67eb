package com.evretec.cartoon.sounds;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache index other than the one AudioCacheService has open:
 * marks KEY downloaded in the index AUDIO_CACHE_FILENAME and saves that index.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.evretec.cartoon.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.evretec.cartoon.sounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evretec.cartoon.sounds.extra.KEY");
        String result = "ERROR";
        try {
            // A registered index is updated in place; otherwise its file is read first.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            File file = getFileStreamPath(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    cache.readFrom(file);
                }
            }
            cache.setMerged(key, true);
            cache.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            cache.writeTo(file);
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.evretec.cartoon.sounds.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
