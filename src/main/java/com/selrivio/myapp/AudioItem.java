package com.selrivio.myapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, as the type words of the track arrays name them.
     */
    public enum MediaType {
        /** A file bundled in the app's assets, under the playlist's audio folder. */
        ASSET("asset"),
        /** An audio file on a server, which can be downloaded. */
        REMOTE("remote"),
        /** A live stream. */
        LIVE("live"),
        /** A .pls or .m3u file on a server, which expansion replaces with the entries it lists. */
        PLAYLIST("playlist");

        final String word;

        MediaType(String word) {
            this.word = word;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * @return the type that the word names; an unknown word reads as a remote file
         */
        static MediaType fromWord(String word) {
            for (MediaType type : values()) {
                if (type.word.equalsIgnoreCase(word)) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", MediaType.REMOTE);

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    MediaType mediaType;

    public AudioItem(String uri, String title, String description, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    /**
     * @return the one item that stands for no track
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return where a bundled track sits in the assets: under the audio folder when one is given
     */
    String assetPath(String audioFolder) {
        return ((audioFolder != null) && (audioFolder.length() > 0)) ? audioFolder + "/" + uri : uri;
    }

    public boolean isAsset() {
        return mediaType == MediaType.ASSET;
    }

    public boolean isRemote() {
        return mediaType != MediaType.ASSET;
    }

    /**
     * @return true for a remote audio file, which the offline cache can keep a copy of
     */
    public boolean isCacheable() {
        return mediaType == MediaType.REMOTE;
    }

    public static boolean sameItem(AudioItem first, AudioItem second) {
        return EqualityUtils.areEqual(first, second);
    }

    /**
     * @return the uri without surrounding blanks or a trailing slash, so that two spellings of one
     * address compare equal, ignoring case
     */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return EqualityUtils.areEqual(uri, item.uri) && EqualityUtils.areEqual(title, item.title)
                && EqualityUtils.areEqual(description, item.description) && (mediaType == item.mediaType);
    }

    @Override
    public int hashCode() {
        return (uri != null) ? uri.hashCode() : 0;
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(mediaType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.mediaType = MediaType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
