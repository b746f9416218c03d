package com.mivorio.dev468896.app479696;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri, read as the type says) and what to show for it.
 * Immutable; built with AudioItemBuilder and passed between components as a Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track lives. The names fill the string-array Podcast12990_track_types.
     */
    public enum AudioItemType {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        LOCAL_FILE,
        /** A file on a server, streamed or downloaded into the cache. */
        REMOTE_FILE,
        /** A live stream on a server; it has no end and cannot be downloaded. */
        LIVE_STREAM,
        /** A web page to open elsewhere; nothing to play. */
        EXTERNAL_LINK,
        /** No track at all, see empty(). */
        NONE;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItemBuilder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    /** Publication date as the feed gave it, read with DateParser. */
    public final String date;
    /** Length in seconds, 0 when unknown. */
    public final int duration;
    public final AudioItemType type;

    private AudioItem(AudioItemBuilder builder) {
        // uri is never null, so isSame and hashCode use it directly.
        uri = builder.uri != null ? builder.uri : "";
        // The texts may be null; equals compares them with ObjectUtils.equal.
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        date = builder.date;
        duration = builder.duration;
        // type is never null, so callers can compare and name it directly.
        type = builder.type != null ? builder.type : AudioItemType.NONE;
    }

    /**
     * Reads in exactly the order writeToParcel writes; the two must change together.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        duration = in.readInt();
        // The type travels by name; valueOf throws on a name the enum lacks.
        type = AudioItemType.valueOf(in.readString());
    }

    /**
     * The item standing for "no track": it matches no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        // Live streams count as remote too, so AudioService looks them up in the cache like remote
        // files.
        return type == AudioItemType.REMOTE_FILE || type == AudioItemType.LIVE_STREAM;
    }

    public boolean isLocal() {
        return isLocalFile() || isAsset();
    }

    public boolean isLocalFile() {
        return type == AudioItemType.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == AudioItemType.ASSET;
    }

    public boolean isExternalLink() {
        return type == AudioItemType.EXTERNAL_LINK;
    }

    /**
     * Same track: same type and uri, whatever the texts shown for it.
     */
    public boolean isSame(AudioItem other) {
        // The shown texts are ignored: a track whose title changed in the feed is still the same
        // track.
        return other != null && type == other.type && uri.equals(other.uri);
    }

    /**
     * Null-safe isSame: two nulls are the same item.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // a == b covers two nulls; a null and an item are never the same.
        return a == b || (a != null && a.isSame(b));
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
        // Equal items are always isSame, so a hashCode built from uri and type alone stays
        // consistent with equals.
        return isSame(other) && duration == other.duration
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(date, other.date);
    }

    @Override
    public int hashCode() {
        return 31 * uri.hashCode() + type.hashCode();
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
        dest.writeString(date);
        dest.writeInt(duration);
        // Written by name and read back with valueOf.
        dest.writeString(type.name());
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

    /**
     * Collects the values of an AudioItem; unset uri becomes "" and unset type NONE.
     */
    public static class AudioItemBuilder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String date;
        /**
         * Left at 0 it means the length is unknown.
         */
        public int duration;
        public AudioItemType type;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
