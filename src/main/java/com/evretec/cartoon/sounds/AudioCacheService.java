/*
 * Keeps an index of downloaded audio files (an AudioCacheMap) and drives helper services to fill
 * it: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write the index
 * file, and AudioCacheUpdater is started for a download that was tagged with another index file.
 * Commands arrive through onStartCommand or the CacheManager methods. Results come back as local
 * broadcasts to four inner receivers, which update item status, the pendingUrls set and the
 * activeDownloads counter, then re-broadcast AudioCache.* events to the app. A foreground
 * notification is held while downloads are counted; when the count falls to zero, the index is
 * saved if it changed since the last successful save and the notification is removed. A static
 * registry maps index file names to index objects, and startSaver registers the index under its
 * name before it starts the saver.
 */
package com.evretec.cartoon.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
    AudioCache - Data file cache management service

    Manages locally stored remote files: launches FileDownloader to download files,
    tracks item status and loads/saves the cache index.

    Broadcasts:
        - Cache loaded / saved / cancelled
        - Download in progress, complete or failed
        - Deleted file
        - File already in cache
        - Item status change

    Commands:
        - Load/save cache index
        - Download file
        - Delete file

*/

public class AudioCacheService extends Service implements CacheManager {

    /**
     * Handles the three results of AudioCacheUpdater. SAVED fires the optional autoplay intent and
     * broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR for a URL this instance is tracking also
     * drop the URL from pendingUrls and release one download count. The current cacheMap is not
     * touched here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.cartoon.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // KEY is the source URL and PATH the local file, the same extras the downloader
                // receiver puts on the intent it sends to the updater.
                String fromUri = intent.getStringExtra("com.evretec.cartoon.sounds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String saveTo = intent.getStringExtra("com.evretec.cartoon.sounds.extra.PATH");
                    // Autoplay needs both the flag and a PendingIntent. A cancelled PendingIntent
                    // is ignored, so the DOWNLOADED broadcast below still goes out.
                    boolean autoplay = intent.getBooleanExtra("com.evretec.cartoon.sounds.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.cartoon.sounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing
                            }
                        }
                    }

                    // Queued on this service
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            // The set goes back to null rather than staying empty; isPending
                            // treats null as empty and trackPendingUrl recreates it on demand.
                            if (pendingUrls.isEmpty()) {
                                // Object can be recycled
                                pendingUrls = null;
                            }
                        }

                        // Listeners hear about the file before any index save that the count
                        // release below may trigger.
                        broadcastDownloaded(fromUri, saveTo);

                        // Stop the foreground notification once no downloads remain
                        if (--activeDownloads <= 0) {
                            // Resets the counter to 0 if more results arrived than downloads were
                            // counted, so the next showForegroundNotification starts again from 1.
                            activeDownloads = 0;
                            // The save comes before the notification is dropped. Example: two
                            // downloads counted gives 2; the first result leaves 1 and nothing
                            // else happens; the second gives 0, saves if lastChangeTime >
                            // lastSaveTime, and stopForeground(true) removes the notification.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // An untracked URL is still announced so listeners learn the file exists,
                        // but the counter is left alone because only tracked downloads were
                        // counted.
                        broadcastDownloaded(fromUri, saveTo);
                    }
                }
            } else if ("com.evretec.cartoon.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel only releases tracking and the count; no broadcast to the app is made
                // from here.
                String updateUri = intent.getStringExtra("com.evretec.cartoon.sounds.extra.KEY");
                if (updateUri != null && updateUri.length() > 0) {
                    // Queued on this service
                    if (isPending(updateUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(updateUri);
                            if (pendingUrls.isEmpty()) {
                                // Object can be recycled
                                pendingUrls = null;
                            }
                        }

                        // Stop the foreground notification once no downloads remain
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evretec.cartoon.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same release as CANCELLED; no error broadcast is sent from here.
                String updateUri = intent.getStringExtra("com.evretec.cartoon.sounds.extra.KEY");
                if (updateUri != null && updateUri.length() > 0) {
                    // Queued on this service
                    if (isPending(updateUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(updateUri);
                            if (pendingUrls.isEmpty()) {
                                // Object can be recycled
                                pendingUrls = null;
                            }
                        }

                        // Stop the foreground notification once no downloads remain
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. An event is applied to the index when it is
     * tagged with the current index file or when cacheMap already has the URL; other events are
     * ignored. DOWNLOADED for another index file is also forwarded to AudioCacheUpdater, so the
     * index that owns the file can record it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is the index file name that startDownload put on the download request, echoed
            // back by the downloader.
            String filename = intent.getStringExtra("com.evretec.cartoon.sounds.extra.AUDIO_CACHE_FILENAME");

            // False when the extra is missing, so such events are applied only if cacheMap already
            // knows the URL.
            boolean currentCache = filename != null && filename.equals(currentCacheName);

            if ("com.evretec.cartoon.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.hasEntry(fromUri))) {
                    String saveTo = intent.getStringExtra("com.evretec.cartoon.sounds.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                    // Downloads for the current index are tracked here once they report
                    // DOWNLOADING; one for another index was not counted here. The set is an
                    // ArraySet, so a repeated DOWNLOADING for the same URL adds nothing.
                    if (currentCache) {
                        trackPendingUrl(fromUri);
                    }

                    // Re-sent under this service's own action, so app listeners need to know only
                    // AudioCache.* actions. TO_PATH may be null if the downloader sent none.
                    Intent downloading = new Intent();
                    downloading.setAction("com.evretec.cartoon.sounds.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.evretec.cartoon.sounds.extra.FROM_URI", fromUri);
                    downloading.putExtra("com.evretec.cartoon.sounds.extra.TO_PATH", saveTo);
                    localBroadcastManager.sendBroadcast(downloading);
                }
            }

            // This is a separate if, not else-if, but the action strings differ, so at most one
            // branch of the chain runs per broadcast.
            if ("com.evretec.cartoon.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // This block and the forwarding block below are tested independently: a URL
                    // known here but downloaded for another index runs both.
                    if (currentCache || cacheMap.hasEntry(fromUri)) {

                        String saveTo = intent.getStringExtra("com.evretec.cartoon.sounds.extra.TO_PATH");
                        cacheMap.setMerged(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                        boolean queuedOnThis = false;
                        // queuedOnThis starts false and is always reassigned below before use.
                        boolean autoplay = intent.getBooleanExtra("com.evretec.cartoon.sounds.extra.AUTOPLAY", false);
                        // Autoplay fires before DOWNLOADED is broadcast, and only when both the
                        // flag and a PendingIntent are present.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.cartoon.sounds.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing
                                }
                            }
                        }

                        // A download tagged with the current index counts as queued here even if
                        // its URL was never tracked or was already removed, so it still releases
                        // one count.
                        queuedOnThis = currentCache || isPending(fromUri);

                        // The URL is removed whether or not it counted as queued here: it is no
                        // longer in flight either way.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                // Object can be recycled
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, saveTo);

                        if (queuedOnThis) {
                            // Stop the foreground notification once no downloads remain
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whenever the tag names another index or is missing, even when the index
                    // block above was skipped because the URL is unknown here.
                    if (!currentCache) {
                        // Tell the cache that owns the file to sync up its state
                        String saveTo = intent.getStringExtra("com.evretec.cartoon.sounds.extra.TO_PATH");
                        // The file name, URL and path must all be non-empty; otherwise the other
                        // index is not told.
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && saveTo != null && saveTo.length() > 0) {
                            Intent updater = new Intent(
                                "com.evretec.cartoon.sounds.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class
                            );

                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, onto the updater request.
                                // AudioCacheUpdaterReceiver reads those two from the SAVED
                                // broadcast it receives.
                                updater.putExtras(intent.getExtras());
                            }

                            // These are put after the copy, so they override any extras with the
                            // same keys. KEY and PATH are the names AudioCacheUpdaterReceiver
                            // reads back.
                            updater.putExtra("com.evretec.cartoon.sounds.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.evretec.cartoon.sounds.extra.KEY", fromUri);
                            updater.putExtra("com.evretec.cartoon.sounds.extra.PATH", saveTo);

                            // On Android 8 and later, the platform expects a service started this
                            // way to call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.evretec.cartoon.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.hasEntry(fromUri))) {
                    // Both counts default to 0 when the extras are missing.
                    long progressBytes = intent.getLongExtra("com.evretec.cartoon.sounds.extra.PROGRESS_BYTES", 0), totalBytes = intent.getLongExtra("com.evretec.cartoon.sounds.extra.TOTAL_BYTES", 0);

                    String saveTo = intent.getStringExtra("com.evretec.cartoon.sounds.extra.TO_PATH");
                    // The notification text is the last segment of the path, split on '/' first
                    // and then on '\'. Example: "/files/audio_cache/a.mp3" gives "a.mp3". A null
                    // path gives empty text.
                    String fileTitle = "";
                    if (saveTo != null) {
                        fileTitle = saveTo;
                        int sep = fileTitle.lastIndexOf('/');
                        if (sep < 0) {
                            sep = fileTitle.lastIndexOf('\\');
                        }
                        if (sep >= 0) {
                            fileTitle = fileTitle.substring(sep + 1);
                        }
                    }
                    // Reuses the shared builder and posts under the same id that startForeground
                    // uses, so it updates the foreground notification in place. setProgress takes
                    // ints, so both byte counts are cast down.
                    final Notification notification = getNotificationBuilder()
                        .setContentText(fileTitle)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.evretec.cartoon.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.hasEntry(fromUri))) {
                    // The status is recorded first. The release below follows the same queued test
                    // as DOWNLOADED: tagged with the current index, or tracked here.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
                    if (currentCache || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                // Object can be recycled
                                pendingUrls = null;
                            }
                        }

                        // Stop the foreground notification once no downloads remain
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evretec.cartoon.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.hasEntry(fromUri))) {
                    // The downloader's message is forwarded in the FILE extra. Without a message,
                    // broadcastError sends FILE as an empty string.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemState.ERROR);
                    String errorMessage = intent.getStringExtra("com.evretec.cartoon.sounds.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.evretec.cartoon.sounds.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.evretec.cartoon.sounds.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(error);
                    } else {
                        broadcastError();
                    }

                    // Same release as the other results: a URL tracked here or tagged with the
                    // current index frees one count.
                    if (currentCache || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                // Object can be recycled
                                pendingUrls = null;
                            }
                        }

                        // Stop the foreground notification once no downloads remain
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain LOADED is applied only when it names
     * currentCacheName. A MERGE_AND_DELETE load of another file folds that file's index into the
     * current one, then deletes the file. CANCELLED and ERROR are reported only for the load this
     * instance started; for merge-and-delete loads, ERROR is ignored and FILE_NOT_FOUND just
     * records the name as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.cartoon.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // For a plain load, switchCache(filename, true) takes whatever object is now
                    // registered under the name. If it differs from cacheMap, the current entries
                    // are merged into it, it becomes cacheMap, and it gets this service's
                    // listeners.
                    if (intent.getBooleanExtra("com.evretec.cartoon.sounds.extra.MERGE_AND_DELETE", false)) {
                        if (!filename.equals(currentCacheName)) {
                            // If nothing is registered under that name, the result is dropped with
                            // no broadcast.
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                // The listeners are attached first so the adopted object reports
                                // removals and status changes to this service, like the object it
                                // replaces.
                                cache.fileRemovedListener = fileRemovedListener;
                                cache.statusListener = internalStatusListener;
                                // The identity check keeps an object from being merged into
                                // itself. A null cacheMap means there is nothing to merge.
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.mergeFrom(cacheMap);
                                }
                                cacheMap = cache;

                                // Registered under the current name, not the loaded one, so the
                                // next save of currentCacheName writes the merged index.
                                registerCache(currentCacheName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final File delFile = getFileStreamPath(filename);
                                if (delFile.exists()) {
                                    // The delete runs through FileDeleter, and its result is
                                    // ignored.
                                    FileDeleter.FileDeleteCallback deleterCallback = new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean isDeleted) {
                                            // Result is not reported
                                        }
                                    };

                                    FileDeleter deleter = new FileDeleter(deleterCallback);
                                    String[] filesToDelete = {
                                        delFile.getAbsolutePath()
                                    };
                                    deleter.execute(filesToDelete);
                                }

                                // Records the name under "notfound_"+filename so isNotFound
                                // reports it afterwards, whatever the delete result.
                                markNotFound(AudioCacheService.this, filename);

                                // Drops the old name from the registry; the object itself stays
                                // registered under the current name.
                                if (caches != null) {
                                    caches.remove(filename);
                                }

                                // Marks the merged index as changed, so the next saveIfChanged
                                // writes it.
                                lastChangeTime = System.currentTimeMillis();

                                // The broadcast names the merged-away file, not currentCacheName.
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentCacheName)){
                        // Switch to actually loaded cache
                        switchCache(filename, true);

                        // Any deferred load of the same name is now satisfied, so it is cleared.
                        if (filename.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }

                        // Loaded contents count as a change, so a later saveIfChanged writes the
                        // index back.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared last, so startLoader accepts this name again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.evretec.cartoon.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FILENAME");
                // A cancel for a name other than the load in flight is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.evretec.cartoon.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FILENAME");

                // In merge-and-delete mode, a missing file is only recorded; nothing is broadcast
                // and loadingFilename is left as is.
                if (intent.getBooleanExtra("com.evretec.cartoon.sounds.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // No cache exists yet
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.evretec.cartoon.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FILENAME");
                // Errors from merge-and-delete loads are silent, as are errors for names other
                // than the load in flight.
                if (!intent.getBooleanExtra("com.evretec.cartoon.sounds.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in flight (savingFilename). Each outcome clears
     * savingFilename and then starts any load waiting in pendingLoadName. Results for other names
     * are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.cartoon.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // Only a successful save moves lastSaveTime, to the time it started:
                        // changes made while it ran stay unsaved. After a cancel or an error,
                        // hasUnsavedChanges stays true and the next saveIfChanged retries.
                        lastSaveTime = saveStartTime;

                        Intent saved = new Intent();
                        saved.setAction("com.evretec.cartoon.sounds.AudioCache.broadcast.SAVED");
                        saved.addCategory(Intent.CATEGORY_DEFAULT);
                        saved.putExtra("com.evretec.cartoon.sounds.extra.FILENAME", filename);
                        // Sent under this service's own SAVED action with the saved file name.
                        localBroadcastManager.sendBroadcast(saved);

                        savingFilename = "";

                        // Runs after savingFilename is cleared. The assignment after startLoader
                        // clears the name even when startLoader skipped it because that file is
                        // already loading.
                        if (pendingLoadName != null && pendingLoadName.length() > 0) {
                            startLoader(pendingLoadName);
                            pendingLoadName = "";
                        }
                    }
                }
            } else if ("com.evretec.cartoon.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // CANCELLED and ERROR leave lastSaveTime alone, so the changes stay unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.evretec.cartoon.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Passed as the first constructor argument of every AudioCacheMap created here.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Used for every send and receiver registration here. LocalBroadcastManager delivers only
     * within the app's own process.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and mutated on every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Created lazily as a ConcurrentHashMap. Being static, it lives with the process rather than
     * with one service instance.
     */
    private static Map<String, AudioCacheMap> caches;                                      // All cached objects from all related service instances

    /**
     * A null cache removes the entry. A null or empty name is ignored and does not create the map.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, or before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * The name must be non-null. An empty name returns false without reading preferences, and an
     * unmarked name reads the default false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Skipped when the same name is already being saved. Saving a different name replaces
     * savingFilename, so the receiver then ignores results for the earlier save.
     */
    private void startSaver(String filename, AudioCacheMap cacheObj) {
        if (filename != null && filename.length() > 0 && cacheObj != null && !filename.equals(savingFilename)) {
            Intent msg = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            // The saver request carries only the file name; the index object goes into the static
            // registry under that name.
            registerCache(filename, cacheObj);

            msg.putExtra("com.evretec.cartoon.sounds.extra.FILENAME", filename);
            savingFilename = filename;
            // saveStartTime becomes lastSaveTime only if this save reports SAVED.
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, msg);
        }
    }

    /**
     * Increased only by showForegroundNotification. The receivers decrease it and clamp it at 0.
     */
    private int activeDownloads;                                                               // Number of downloads running within the service lifecycle
    /**
     * Built once on the "audio_cache" channel that onCreate creates on Android 8 and later. It is
     * ongoing and alerts only once, so repeated progress updates make no sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Every call counts one download that was started. The receivers undo the count when its
     * result arrives.
     */
    private void showForegroundNotification(Notification foregroundNotification) {
        ++activeDownloads;
        // Repeated calls with the same id replace the notification that is already shown.
        startForeground(R.id.audio_download_notification, foregroundNotification);
    }

    /**
     * Empty until switchCache sets it. It tags new downloads and is the name saveIfChanged writes
     * to.
     */
    String currentCacheName = "";
    /**
     * Each holds the name of the save or load in flight, or "" when none; onCreate sets both to
     * "". Receivers compare incoming names against them.
     */
    private String savingFilename, loadingFilename;
    /**
     * URLs in flight for this instance. Null stands for empty.
     */
    private Set<String> pendingUrls;
    private void trackPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }

        // A set, so adding the same URL twice leaves one entry.
        pendingUrls.add(url);
    }

    /**
     * These are wall-clock milliseconds, all 0 at first, so a fresh service with no changes saves
     * nothing.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;

    /**
     * Saves cacheMap under any non-empty name, whether or not anything changed.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Drops the named cache from the registry, unless a save of it is running: the saver still
     * reads it from there.
     */
    final void unloadCache(String filename) {
        // The name must be non-null.
        if (!filename.equals(savingFilename)) {
            registerCache(filename, null);
        }
    }

    /**
     * Skipped when the same name is already loading. A new name replaces loadingFilename, so
     * results for the earlier load are then ignored. It uses startService, not
     * startForegroundService.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent msg = new Intent(AudioCacheService.this, AudioCacheLoader.class);

            msg.putExtra("com.evretec.cartoon.sounds.extra.FILENAME", filename);
            loadingFilename = filename;

            startService(msg);

            // Unlink, but don't cancel
            if (filename.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Writes the same "notfound_" key that isNotFound reads. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putBoolean("notfound_" + filename, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * Cleared by startLoader and by the receivers. Any non-empty value is started as a load when
     * the next save ends.
     */
    private String pendingLoadName = "";
    /**
     * An unregistered name gets a fresh empty index that is registered under the name, so getCache
     * finds it while the load runs, and a load is started. A registered object takes this
     * service's listeners, optionally has the current entries merged in, and becomes cacheMap.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap cacheObj = getCache(filename);
        if (cacheObj == null) {
            // Try to load from file
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileRemovedListener);
            cacheMap.statusListener = internalStatusListener;
            registerCache(filename, cacheMap);
            startLoader(filename);
        } else {
            cacheObj.fileRemovedListener = fileRemovedListener;
            cacheObj.statusListener = internalStatusListener;
            if (merge && cacheMap != null && cacheObj != cacheMap) {
                cacheObj.mergeFrom(cacheMap);
            }

            cacheMap = cacheObj;
        }
        // Set in both branches. A later LOADED is applied only while currentCacheName still equals
        // its name.
        currentCacheName = filename;
    }

    private void saveIfChanged() {
        // With an empty currentCacheName, startSaver does nothing.
        if (hasUnsavedChanges()) {
            startSaver(currentCacheName, cacheMap);
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.cartoon.sounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.cartoon.sounds.extra.FILENAME", filename);
        // Carries only the file name; listeners query the service for items.
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.cartoon.sounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.cartoon.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.evretec.cartoon.sounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds the file already present, in place of a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.cartoon.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.cartoon.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.evretec.cartoon.sounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.cartoon.sounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.cartoon.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.evretec.cartoon.sounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.cartoon.sounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.cartoon.sounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * An empty FILE extra marks an error with no message or file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evretec.cartoon.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.cartoon.sounds.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Besides the message, FILE carries what callers pass as fileName; both callers here pass the
     * source URL.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.cartoon.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.cartoon.sounds.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.evretec.cartoon.sounds.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private CacheManager.StatusListener externalStatusListener;
    /**
     * Installed on every index this service creates or adopts. It reports each file removal as
     * DELETED or as a localized error message.
     */
    private AudioCacheMap.FileRemovedListener fileRemovedListener = new AudioCacheMap.FileRemovedListener() {
        @Override
        public void onFileRemoved(String fromUri, String toPath, boolean isDeleted) {
            if (isDeleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Declared after fileRemovedListener, so the listener is already set when this initializer
     * runs. onCreate attaches the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileRemovedListener);

    /**
     * Installed on every index this service creates or adopts. Every status change stamps
     * lastChangeTime, which makes hasUnsavedChanges true, then broadcasts the status by enum name
     * and forwards it to externalStatusListener if one is set.
     */
    private CacheManager.StatusListener internalStatusListener = new CacheManager.StatusListener() {
        @Override
        public void onItemStatusChanged(String fromUri, CacheItem.CacheItemState status) {
            lastChangeTime = System.currentTimeMillis();

            // Broadcast to any external listeners
            Intent intent = new Intent();
            intent.setAction("com.evretec.cartoon.sounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evretec.cartoon.sounds.extra.STATUS", status.name());
            intent.putExtra("com.evretec.cartoon.sounds.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);

            if (externalStatusListener != null) {
                externalStatusListener.onItemStatusChanged(fromUri, status);
            }
        }
    };



    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder for each bind, wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets process-wide statics: the context used for connectivity checks and the folder,
        // files/audio_cache, used by AudioCacheMap.
        ConnectivityHelper.context = getApplicationContext();
        AudioCacheMap.folder = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Configure the notification channel.
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared AudioCacheMap.EMPTY object, so status listeners are never attached
        // to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileRemovedListener);
        }
        cacheMap.statusListener = internalStatusListener;

        // Each receiver is registered only while its field is null; onDestroy unregisters and
        // nulls it again.
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.evretec.cartoon.sounds.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.evretec.cartoon.sounds.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.evretec.cartoon.sounds.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.evretec.cartoon.sounds.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.evretec.cartoon.sounds.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.evretec.cartoon.sounds.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.evretec.cartoon.sounds.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.evretec.cartoon.sounds.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);

            // Consider previous saving process to be inactive
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.evretec.cartoon.sounds.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.evretec.cartoon.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.evretec.cartoon.sounds.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.evretec.cartoon.sounds.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);

            // Consider previous loading process to be inactive
            loadingFilename = "";
        }

        // Receives the updater results that AudioCacheUpdaterReceiver handles.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.evretec.cartoon.sounds.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.evretec.cartoon.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.evretec.cartoon.sounds.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receivers before the final save, so this instance never sees that save's
        // result.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Writes the index if it changed since the last successful save, before the listeners are
        // detached below.
        saveIfChanged();

        if (cacheMap != null) {
            // The index object may remain in the static registry, so it is detached from this
            // instance's listeners.
            cacheMap.statusListener = null;
            cacheMap.fileRemovedListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires a non-null intent with a non-null action.
        String action = intent.getAction();
        if (action.equals("com.evretec.cartoon.sounds.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.evretec.cartoon.sounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FILENAME");
            // Falls back to the current index name. If both are empty, saveCache does nothing.
            if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                filename = currentCacheName;
            }

            boolean ifChanged = intent.getBooleanExtra("com.evretec.cartoon.sounds.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED saves only when lastChangeTime > lastSaveTime.
            if (!ifChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.evretec.cartoon.sounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                filename = currentCacheName;
            }

            // Only starts the load. The LOADED result is applied only if the name equals
            // currentCacheName.
            startLoader(filename);
        } else if (action.equals("com.evretec.cartoon.sounds.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.evretec.cartoon.sounds.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evretec.cartoon.sounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evretec.cartoon.sounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.cartoon.sounds.extra.AUTOPLAY_INTENT");

            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.evretec.cartoon.sounds.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.evretec.cartoon.sounds.extra.FROM_URI");
            removeItem(key);
        } else {
            // Ignore unknown actions
        }

        // START_NOT_STICKY: the system does not restart the service after killing it unless start
        // requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true; // Enable onRebind
    }
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheItemState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoIntent) {
        if (isPending(key)) {
            return true;
        }

        if (cacheMap != null && key != null && key.length() > 0) {
            // Only skip the download if item is ready and file exists
            if (!overwrite && cacheMap.isReady(key)) {
                String localPath = cacheMap.getFilePath(key);
                File dstFile = new File(localPath);
                if (dstFile.exists()) {
                    // Re-sets READY, which reports a status change and stamps lastChangeTime.
                    cacheMap.setStatus(key, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(key, localPath);
                    return true;
                }
            }

            if (ConnectivityHelper.isOnline()) {
                // QUEUED is set before the request goes out; the downloader's DOWNLOADING event
                // moves the status on.
                cacheMap.setStatus(key, CacheItem.CacheItemState.QUEUED);

                File cacheDir = new File(cacheMap.getPath());
                // Creates the cache folder if it is missing; the return value is not checked.
                cacheDir.mkdirs();
                String tempPath = cacheMap.getTempPath(key);
                // The index records its own temp path for the key.
                cacheMap.setTempPath(key, tempPath);

                Intent msg = new Intent(AudioCacheService.this, FileDownloader.class);
                msg.putExtra("com.evretec.cartoon.sounds.extra.FROM_URI", key);
                msg.putExtra("com.evretec.cartoon.sounds.extra.TO_PATH", cacheMap.getFilePath(key));
                msg.putExtra("com.evretec.cartoon.sounds.extra.ACCEPT_HEADER", "audio/*");
                msg.putExtra("com.evretec.cartoon.sounds.extra.AUTOPLAY", autoplay);
                // The receivers compare this tag with currentCacheName to decide which index the
                // result belongs to.
                msg.putExtra("com.evretec.cartoon.sounds.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                msg.putExtra("com.evretec.cartoon.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoIntent != null) {
                    msg.putExtra("com.evretec.cartoon.sounds.extra.AUTOPLAY_INTENT", autoIntent);
                }
                // The downloader is always told not to overwrite. The overwrite parameter only
                // decides whether the ready check above is skipped.
                msg.putExtra("com.evretec.cartoon.sounds.extra.OVERWRITE", false);

                // HTML is listed as unacceptable, so a page served in place of the audio is not
                // accepted as the file.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                msg.putStringArrayListExtra("com.evretec.cartoon.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(msg);
                // Counted after the request is sent; the matching result releases the count.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                // Tracked last. A repeat request for the same URL returns true at the isPending
                // check without a second download.
                trackPendingUrl(key);

                return true;
            }
        }

        return false;
    }

    @Override
    public final void setItemMerged(String key, boolean merged) {
        if (cacheMap != null) {
            cacheMap.setMerged(key, merged);
        }
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemStatusAndProgress(String fromUri, int progress, CacheItem.CacheItemState cacheItemState) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUri, progress, cacheItemState);
        }
    }

    @Override
    public final String getCachePath() {
        String cachePath = "";
        if (cacheMap != null) {
            cachePath = cacheMap.getPath();
        }

        return cachePath;
    }

    @Override
    public final boolean downloadItem(String fromUri) {
        // A plain download with no overwrite and no autoplay.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final boolean removeItem(final String fromUri) {
        boolean isSuccess = false;
        // Returns false when there is no connection, no index, or an empty URL.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityHelper.isOnline()) {

            // Delete only an already existing file
            isSuccess = cacheMap.isReady(fromUri);
            if (isSuccess) {
                String filePath = cacheMap.getFilePath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    File cacheFile = new File(filePath);
                    if (cacheFile.exists()) {
                        FileDeleter.FileDeleteCallback deleterCallback = new FileDeleter.FileDeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean isDeleted) {
                                if (isDeleted) {
                                    // After a successful delete, the item is set back to unmerged
                                    // and READY, and DELETED is broadcast with the path.
                                    cacheMap.setMerged(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheItemState.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        };

                        FileDeleter deleter = new FileDeleter(deleterCallback);
                        String[] filesToDelete = {
                                filePath
                        };
                        deleter.execute(filesToDelete);
                    } else {
                        // The file is already gone, so the state changes at once with no
                        // broadcast.
                        cacheMap.setMerged(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.READY);
                    }
                }
            }
        }

        return isSuccess;
    }


    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }

        // After onDestroy, cacheMap is null and an empty item is returned.
        return CacheItem.empty();
    }

    /**
     * A change made in the same millisecond as the start of the save counts as saved. For example,
     * a change at 1000 with a save started at 1000 gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public final boolean hasItem(String fromUri) {
        boolean hasItem = false;
        if (cacheMap != null) {
            // False after onDestroy, when there is no index.
            hasItem = cacheMap.hasEntry(fromUri);
        }
        return hasItem;
    }

    @Override
    public final boolean isItemReady(String fromUri) {
        boolean isReady = false;
        if (cacheMap != null) {
            isReady = cacheMap.isReady(fromUri);
        }
        return isReady;
    }

    @Override
    public final String getFilePath(String fromUri) {
        // Returns "" with no index; otherwise the value is whatever the index returns for the URL.
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getFilePath(fromUri);
        }
        return path;
    }

    @Override
    public final String getFileName(String fromUri) {
        String fileName = "";
        if (cacheMap != null) {
            fileName = cacheMap.getFileName(fromUri);
        }
        return fileName;
    }

    final boolean isPending(String fromUri) {
        // Null-safe: a null URL or a null set gives false.
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }
}
