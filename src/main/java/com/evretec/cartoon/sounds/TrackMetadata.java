package com.evretec.cartoon.sounds;

/**
 * What a track's info dialog shows beyond the item: its own title and, for a live stream, the
 * stream server's status. empty() stands for no metadata at all.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String title;
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    TrackMetadata(String title) {
        this.title = title;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
