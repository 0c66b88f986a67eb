/*
 * Opens the first path with MediaMetadataRetriever on the background thread and returns what the
 * inherited readTitle makes of it. Any IOException or runtime failure, a bad path included, yields
 * TrackMetadata.empty() rather than null.
 */
package com.evretec.cartoon.sounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of a sound file at a path.
 */
public class LocalTrackInfoTask extends TrackInfoTask<String> {

    LocalTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return readTitle(retriever);
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        }
    }
}
