/*
 * Value object for one track, carried between screens and AudioService inside intents. Its type
 * decides how AudioService opens it and whether the cache may download it. Track comparison goes
 * through matches (uri plus title) because equals is not overridden.
 */
package com.pelvario.laguindia.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist track. Parcelable only (not Serializable), so putExtra(String, item) resolves to
 * the Parcelable overload.
 * <p>
 * Where the track lives depends on {@link #type}: an {@link TrackType#ASSET} track is the file
 * {@code folder + "/" + uri} in the app's assets, opened with AssetManager.openFd, where folder
 * is the playlist's {@link Playlist#folder}; a null or empty folder opens {@code uri} as it is.
 * The other types hold a remote address in {@code uri}.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The playlist resource arrays {@code *_track_types} hold these
     * constant names.
     */
    public enum TrackType {
        /** A file in the app's assets, under the playlist folder. */
        ASSET,
        /** A file at a remote address; it can be downloaded to the cache. */
        REMOTE_FILE,
        /** A live stream at a remote address; it has no end and is never downloaded. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Every empty() call returns this one instance, so callers must not change its public fields.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    /**
     * Public and mutable. The constructor leaves artist, album, genre and year null until they are
     * assigned.
     */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String genre;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The stand-in for "no current item": it has no uri, so it matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for remote files and live streams, whose uri is an address worth sharing.
     */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded to the offline cache.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /**
     * Equivalence: the same uri and title. False for null and for items without a uri.
     */
    public boolean matches(AudioItem other) {
        // Titles compare null-safely: two items with uri x and null titles match, while uri x with
        // titles A and B does not.
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /**
     * Like {@link #matches}, but either argument may be null; two nulls are equal.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        // areEqual(empty(), empty()) is false, because matches needs a uri on the left side.
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel exactly: uri, title, description, type, then
        // artist, album, genre, year.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // type must be non-null here; it travels as the constant name and is rebuilt with valueOf.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(genre);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.genre = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
