package com.evretec.cartoon.sounds;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index registered under the extra FILENAME to that file in the app's private
 * files. It is started as a foreground service and keeps that promise while it runs.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a cache helper service in the foreground, as startForegroundService requires. */
    static void startForeground(Service service) {
        service.startForeground(NotificationIds.next(),
                new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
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
        sendResult(this, "com.evretec.cartoon.sounds.AudioCacheSaver.broadcast." + result, intent);
    }

    /** Broadcasts a loader's or saver's result with the FILENAME and MERGE_AND_DELETE it was given. */
    static void sendResult(Service service, String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.cartoon.sounds.extra.FILENAME",
                request.getStringExtra("com.evretec.cartoon.sounds.extra.FILENAME"));
        broadcast.putExtra("com.evretec.cartoon.sounds.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.evretec.cartoon.sounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(service).sendBroadcast(broadcast);
    }
}
