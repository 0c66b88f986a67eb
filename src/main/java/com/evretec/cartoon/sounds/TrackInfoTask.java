package com.evretec.cartoon.sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's metadata in the background and hands it to its callback.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    interface Callback {
        void onTrackInfo(TrackMetadata metadata);
    }

    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /** The title a media file carries, or empty() when it has none. */
    static TrackMetadata readTitle(MediaMetadataRetriever retriever) throws IOException {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        retriever.release();
        return title != null && title.length() > 0 ? new TrackMetadata(title) : TrackMetadata.empty();
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackInfo(metadata);
    }
}
