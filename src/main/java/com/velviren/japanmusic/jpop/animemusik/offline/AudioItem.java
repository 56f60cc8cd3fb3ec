/*
 * Holds one playlist track, its uri, texts and Source, and is passed between components as a
 * Parcelable. Track identity compares uri, title, description and source, but not artist, album or
 * year. The parcel holds the seven fields in a fixed order that createFromParcel reads back in the
 * same order, with the source sent by its enum name.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The track-type strings of the resource arrays and the playlist file
 * ("asset", "remote", "live") map onto {@link Source}.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET("asset"), REMOTE("remote"), LIVE("live");

        /**
         * The track-type string matched by fromType, not the enum name used in parcels.
         */
        final String type;

        Source(String type) {
            this.type = type;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /** The source for a track-type string, null for "playlist" and unknown types. */
        static Source fromType(String type) {
            // An exact, case-sensitive match; "Remote" gives null.
            for (Source source : values()) {
                if (source.type.equals(type)) {
                    return source;
                }
            }
            return null;
        }
    }

    /**
     * Its null uri means isSameTrack never matches it with another item.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", null);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** One shared item with no uri, so no real item is the same track as it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Only remote audio files can be downloaded into the cache. */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /** Remote files and live streams have a web link worth sharing. */
    public boolean isRemote() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    public boolean isSameTrack(AudioItem other) {
        // A null uri never matches, not even another null uri; null titles or descriptions on both
        // sides still match.
        return other != null && uri != null && uri.equals(other.uri) && equal(title, other.title)
                && equal(description, other.description) && source == other.source;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Identical references, including two nulls, match even when uri is null.
        return a == b || (a != null && a.isSameTrack(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Writes the enum name, e.g. "REMOTE", or null when no source is set.
        out.writeString(source != null ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String source = in.readString();
            // valueOf expects the name written by writeToParcel; null stays null.
            item.source = source != null ? Source.valueOf(source) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
