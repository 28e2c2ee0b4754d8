package com.mivorio.dev905565.app1037057;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. An asset track's uri is relative to the playlist's folder; a remote
 * one is an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /** The track types named in the track-type arrays: audio, stream and playlist. */
    public enum Type {
        AUDIO, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** A missing type is taken from the file: a playlist for .m3u and .pls, otherwise audio. */
        static Type of(String name, String file) {
            if (name != null && name.trim().length() > 0) {
                // Case and surrounding spaces are ignored, so " stream " gives STREAM. Any other
                // name makes valueOf throw IllegalArgumentException.
                return valueOf(name.trim().toUpperCase(Locale.ROOT));
            }
            // "List.PLS" gives PLAYLIST; a null or extensionless file gives AUDIO.
            String path = file == null ? "" : file.toLowerCase(Locale.ROOT);
            return path.endsWith(".m3u") || path.endsWith(".pls") ? PLAYLIST : AUDIO;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    /**
     * Unlike the final fields, these may stay null and are filled in later.
     */
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Empty strings rather than nulls for uri, title and description; artist, album and year stay
     * null.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.AUDIO);
    }

    /**
     * Two nulls count as the same; a single null does not.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** The same track: uri, title and type agree. */
    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year play no part.
        return other != null && Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && type == other.type;
    }

    public boolean isRemote() {
        String lower = uri == null ? "" : uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        // Anything without a scheme separator counts, absolute paths included. An empty or null
        // uri is neither asset nor remote.
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    /** Only remote audio files can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == Type.AUDIO && isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match createFromParcel; type must not be null here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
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
