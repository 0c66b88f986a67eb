package com.evretec.cartoon.sounds;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache index file named by the extra FILENAME from the app's private files into a new
 * map, and registers it with AudioCacheService under that name before broadcasting LOADED.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FILENAME");
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    cache.readFrom(file);
                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheService.registerCache(filename, cache);
                        result = "LOADED";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        sendResult("com.evretec.cartoon.sounds.AudioCacheLoader.broadcast." + result, intent);
    }
}
