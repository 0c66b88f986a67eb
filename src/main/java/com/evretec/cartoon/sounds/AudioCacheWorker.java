package com.evretec.cartoon.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the cache index loader, saver and updater share: a run that the service's end cancels, the
 * foreground promise of those started with startForegroundService, and the result broadcast.
 */
abstract class AudioCacheWorker extends IntentService {

    volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /** Puts the service in the foreground, as startForegroundService requires. */
    void startForeground() {
        startForeground(NotificationIds.next(),
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    /** Broadcasts a loader's or saver's result with the FILENAME and MERGE_AND_DELETE it was given. */
    void sendResult(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.cartoon.sounds.extra.FILENAME",
                request.getStringExtra("com.evretec.cartoon.sounds.extra.FILENAME"));
        broadcast.putExtra("com.evretec.cartoon.sounds.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.evretec.cartoon.sounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
