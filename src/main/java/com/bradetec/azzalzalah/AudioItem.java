/*
 * Holds a track's address, title, description and type, which are fixed, and its artist, album and
 * year tags, which can change. The class has two notions of sameness: equals compares every field
 * exactly, while isSameItem compares only normalized addresses, ignoring case. AudioService uses
 * isSameItem to tell whether the track has changed.
 */
package com.bradetec.azzalzalah;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track; R.array.Audio193265_track_types names them. */
    public enum Type {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Built with every field null, including type. empty() hands out this one shared instance, so
     * setting its tags changes them for every caller.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    /**
     * The tags are not final because the parcel Creator sets them after construction.
     */
    public String artist;
    public String album;
    public String year;
    public final Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    /** Only a remote file that isn't a stream can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == Type.REMOTE && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Whether both name the same track: the same address, whatever its case or end slash. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == b || (a != null && b != null
                && normalizeUrl(a.uri).equalsIgnoreCase(normalizeUrl(b.uri)));
    }

    /** The address trimmed and without its end slashes; "" for none. */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        // Trimming comes first, so "x// " becomes "x//" and then "x"; every trailing slash is
        // removed, not just one.
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only uri and title are hashed, and equals also compares both of them, so equal items
        // always share a hash.
        return (uri != null ? uri.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
    }

    @Override
    public String toString() {
        return title + " <" + uri + ">";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // A null type is written as null so the empty item survives a round trip. The Creator
        // reads the fields back in this same order.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString(), title = in.readString(), description = in.readString();
            String artist = in.readString(), album = in.readString(), year = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(uri, title, description,
                    type != null ? Type.valueOf(type) : null);
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Sets only the fixed fields; a built item starts with null artist, album and year.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            return new AudioItem(uri, title, description, type);
        }
    }
}
