/*
 * Deletes the given paths on a background thread and hands one combined boolean to the callback on
 * the main thread. A path counts as gone if delete() succeeds or the file no longer exists, so a
 * file that is already missing does not spoil the result.
 */
package com.evretec.cartoon.sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether every one of them is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onDeleteResult(boolean isDeleted);
    }

    private final FileDeleteCallback callback;

    FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths at all the result stays true.
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteResult(deleted);
    }
}
