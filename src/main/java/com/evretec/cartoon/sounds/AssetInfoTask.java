/*
 * Opens a MediaMetadataRetriever on a bundled sound's descriptor and reads the title through the
 * inherited readTitle on the background thread; any failure to read gives empty metadata instead.
 */
package com.evretec.cartoon.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of a bundled sound.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used, and its offset and length limit the read to the
            // sound's own bytes within the asset file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTitle(retriever);
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            // The descriptor is closed on every path, so it belongs to this task once passed in.
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
