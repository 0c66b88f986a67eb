/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage as a local broadcast: downloading, progress, downloaded, error or cancelled.
 * onHandleIntent reads the request extras, and downloadFile resolves the target file, holds a wifi
 * lock and hands the transfer to Downloads.download with a ProgressReporter as listener. Cancel
 * requests reach onStartCommand on the main thread before they are queued. There they set the
 * shared volatile cancelled flag and the reporter's flag, which onProgress hands back to the
 * transfer. The fromUri and timestamp fields record the current request so that an incoming cancel
 * can be matched against it.
 */
package com.evretec.cartoon.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        // IntentService uses this name for the worker thread it creates.
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is queued here too; onStartCommand has already handled it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields, not locals, so that onStartCommand on the main thread can compare an
        // incoming cancel with the download in progress.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent, and a missing timestamp reads as 0,
        // which the cancel check treats as unknown.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            // invalid input parameters
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A null result means an IOException was already broadcast as an error, so nothing more is
        // sent here unless a cancel was flagged.
        File f = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancel flagged at any point during the transfer reports
        // cancelled even if a file came back.
        if (cancelled)
        {
            broadcastCancelled(fromUri, intent);
        }
        else if (f != null) {
            broadcastDownloaded(fromUri, f.getAbsolutePath(), intent);
        }
    }

    /**
     * Resolves the destination and skips the transfer when an existing file must not be
     * overwritten. Otherwise it broadcasts DOWNLOADING and runs the transfer under a wifi lock,
     * returning the file on success and null after an I/O error.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);

        // The name is guessed from the URI, so a directory target with a URI whose path ends in
        // clip.mp3 becomes that directory's clip.mp3.
        if (toFile.isDirectory()) {
            // the given toPath is a directory, so create a file with a suitable name
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                toFile = new File(toFile, filename);
            }
            else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // The existing file is returned as if freshly downloaded, so onHandleIntent broadcasts
        // DOWNLOADED without any network access.
        if (!overwrite && toFile.exists()) {
            // destination file exists and overwrite is not allowed
            return toFile;
        }

        WifiManager.WifiLock lock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally frees the lock whatever
                // happened before.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                    // continue without wifi lock
                }
            }

            // DOWNLOADING carries the resolved absolute path, which differs from the requested
            // path when a directory was given.
            String toPathInBroadcast = toFile.getAbsolutePath();
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // copy extras from original intent
                if (intent != null) {
                    // The request's extras are copied first so that the FROM_URI and TO_PATH
                    // values put afterwards override any the caller supplied.
                    broadcastIntent.putExtras(intent.getExtras());
                }

                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, toPathInBroadcast);

                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // The reporter gets its own copy of the request intent. It is published through a
            // volatile field so that onStartCommand and onDestroy can flag it while the transfer
            // runs.
            progressReporter = new ProgressReporter(fromUri, new Intent(intent));

            // Progress arrives through the listener; an IOException falls to the catch below and
            // becomes an ERROR broadcast.
            Downloads.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);

            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // isHeld guards the case where acquire threw and the download ran without the lock.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }

        return null;
    }

    /**
     * Like the other broadcast helpers, this copies the request's extras and then sets the
     * service's own keys, so receivers can tell requests apart by any extra the caller attached.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // copy extras from original intent
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // copy extras from original intent
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message can be null when the IOException carries none.
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // copy extras from original intent
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Listener handed to Downloads. It records the total size, derives the chunk size from it, and
     * turns its volatile cancelled flag into the value returned from each progress call.
     */
    final class ProgressReporter implements Downloads.Listener
    {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long currentBytes) {

            // Once cancelled, no further PROGRESS broadcasts go out, and the returned true is the
            // cancel signal handed back to Downloads.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, currentBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes stays 0, so earlier progress broadcasts report a
            // total of 0.
            this.totalBytes = totalBytes;
        }

        @Override
        public final int chunkSize() {
            // Five percent of the total, but never below 2097152. A 100000000-byte file gives
            // 5000000, while a 10000000-byte file gives 500000, so the floor of 2097152 applies;
            // an unknown total of 0 also gets the floor.
            return Math.max((int)(0.05 * totalBytes), 2097152);
        }
    }

    /**
     * Null until the first transfer starts and replaced by each later one. It is written on the
     * worker thread and read by onStartCommand and onDestroy on the main thread.
     */
    volatile ProgressReporter progressReporter;

    private void broadcastProgress(String fromUri, long progress, long total, Intent originalIntent) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // copy extras from original intent
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, total);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Constants for Bundle keys
     */
    private static final String EXTRA_FROM_URI = "com.evretec.cartoon.sounds.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.evretec.cartoon.sounds.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.evretec.cartoon.sounds.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evretec.cartoon.sounds.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.evretec.cartoon.sounds.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE= "com.evretec.cartoon.sounds.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES= "com.evretec.cartoon.sounds.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES= "com.evretec.cartoon.sounds.extra.TOTAL_BYTES";
    /**
     * A request's timestamp; the cancel check treats 0 as absent.
     */
    private static final String EXTRA_TIMESTAMP = "com.evretec.cartoon.sounds.extra.TIMESTAMP";


    /**
     * Broadcast actions
     */
    private static final String BROADCAST_DOWNLOADED = "com.evretec.cartoon.sounds.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.evretec.cartoon.sounds.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR = "com.evretec.cartoon.sounds.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.evretec.cartoon.sounds.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_PROGRESS = "com.evretec.cartoon.sounds.FileDownloader.broadcast.PROGRESS";

    private static final String ACTION_CANCEL = "com.evretec.cartoon.sounds.FileDownloader.action.CANCEL";

    /**
     * Set in onCreate; every broadcast goes through it and stays inside this app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service, including through stopSelf after a cancel, flags both the service
        // and the reporter, so the next progress callback returns true.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean timestampOk = true;
                // Only compared when both are set. With a current request stamped 200, a cancel
                // stamped 150 is ignored, while one stamped 200 or 0 matches.
                if (timestamp != 0 && this.timestamp != 0) {
                    timestampOk = (timestamp >= this.timestamp);
                }

                // A cancel without FROM_URI stops whatever is running; otherwise it must name the
                // current non-empty URI and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    // Stopping the service runs onDestroy, and requests still waiting in the
                    // IntentService queue are not handled.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared between the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent), which is why these fields are volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
}
