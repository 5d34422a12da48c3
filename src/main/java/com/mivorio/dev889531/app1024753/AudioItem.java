/*
 * Holds one playlist entry's tags, URI and TrackType, and carries them between components as a
 * Parcelable. The Parcel constructor must read the strings in exactly the order writeToParcel
 * writes them. Two items count as the same track when their URIs are equal, whatever their tags.
 */
package com.mivorio.dev889531.app1024753;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a live stream, a playlist file, a bundled asset or a remote audio file.
 */
public class AudioItem implements Parcelable {
    /**
     * One shared instance, returned by empty().
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public TrackType type;

    public enum TrackType {
        STREAM, PLAYLIST, ASSET, REMOTE;

        public boolean isLiveStream() {
            return this == STREAM || this == PLAYLIST;
        }

        /**
         * Matches case-insensitively after trimming. Null or an unknown name gives REMOTE, so a
         * null type written by writeToParcel reads back as REMOTE.
         */
        static TrackType fromName(String s) {
            if (s != null) {
                for (TrackType t : values()) {
                    if (t.name().equalsIgnoreCase(s.trim())) {
                        return t;
                    }
                }
            }
            return REMOTE;
        }
    }

    public AudioItem() {
        // A new item has an empty URI and the REMOTE type, so it counts as downloadable.
        uri = "";
        type = TrackType.REMOTE;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        type = TrackType.fromName(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** The URI is http or https, so it may be shared and streamed. */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String u = uri.toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem o) {
        // A null URI is never the same as anything, not even another null URI.
        return o != null && uri != null && uri.equals(o.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
