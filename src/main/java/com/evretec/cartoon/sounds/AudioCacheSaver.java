package com.evretec.cartoon.sounds;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache index registered under the extra FILENAME to that file in the app's private
 * files. It is started as a foreground service and keeps that promise while it runs.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sendResult("com.evretec.cartoon.sounds.AudioCacheSaver.broadcast." + result, intent);
    }
}
