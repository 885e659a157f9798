/*
 * Holds one playlist track. uri, title, description and type are fixed at construction, while
 * artist, album and year can be filled in later. Tracks match by uri alone, and the whole item
 * travels through a Parcel in a fixed field order.
 */
package com.quavanor.dangdutkoplo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. uri is a file name in the playlist's asset folder for ASSET tracks and
 * an http URL for the others.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds named in the *_track_types arrays, parsed without regard to case.
     */
    public enum TrackType {
        ASSET,
        REMOTE,
        STREAM,
        PLAYLIST;

        static TrackType parse(String name) {
            // Example: " stream " parses as STREAM. Locale.US keeps case rules the same on every
            // device. An unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Its null uri means isSameAs is false for it, even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.REMOTE);

    public final String uri;
    public final String title;
    public final String description;
    public String artist;
    public String album;
    public String year;
    public final TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder that is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only whole remote files can be downloaded; a live stream has no end.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * Tracks outside the app have a link that can be shared.
     */
    public boolean hasPublicUri() {
        return type != TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Two items with a null uri are never the same.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSameTracks(AudioItem a, AudioItem b) {
        // A null first item is never the same as anything.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in createFromParcel.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the written order.
            // valueOf needs the exact name that writeToParcel stored.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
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
