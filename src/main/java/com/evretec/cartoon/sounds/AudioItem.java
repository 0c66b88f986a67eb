/*
 * Holds one playlist track's url, text fields and Source, and carries it between components as a
 * Parcelable. Source decides whether the track shows its url, can be downloaded or is read from
 * the assets. Equality compares every field through PlaylistComparator.equal, while the hash uses
 * only the url.
 */
package com.evretec.cartoon.sounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The track-type words of the resource arrays are these names in
     * lower case.
     */
    public enum Source {
        ASSET, FILE, REMOTE, STREAM;

        /**
         * Trims the word and upper-cases it in the US locale so the result does not depend on the
         * device's language: " remote " gives REMOTE, and an unknown word throws
         * IllegalArgumentException from valueOf.
         */
        static Source fromWord(String word) {
            return valueOf(word.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * emptyItem returns this one shared instance rather than a new item each time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String url;
    public String description;
    public Source source;

    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    static AudioItem emptyItem() {
        return EMPTY;
    }

    /** A trimmed url without a trailing slash; null gives "". */
    static String normalizeUrl(String url) {
        String s = url == null ? "" : url.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls count as equal, and a null never equals a non-null item.
        return a == null ? b == null : a.equals(b);
    }

    /** Live streams show their address beside the title. */
    public boolean showUrl() {
        return source.isLiveStream();
    }

    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return PlaylistComparator.equal(url, other.url) && PlaylistComparator.equal(title, other.title)
                && PlaylistComparator.equal(artist, other.artist) && PlaylistComparator.equal(album, other.album)
                && PlaylistComparator.equal(year, other.year)
                && PlaylistComparator.equal(description, other.description) && source == other.source;
    }

    @Override
    public int hashCode() {
        // Only the url feeds the hash, and a null url hashes to 0.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel: url, title, description, source name, then
        // artist, album and year.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the three reads take url, title and
            // description in order, and the source name is turned back into its constant by
            // valueOf.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
