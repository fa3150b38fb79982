package com.selrivio.myapp;

/**
 * What the offline cache knows of one track.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    Status state = Status.NONE;
    /** Set while a downloaded copy of the track is kept. */
    boolean pinned;
    /** The name of the copy in the download folder. */
    String fileName;
    /** Where playback of the track was left, in milliseconds. */
    int progress;

    /**
     * @return the one item that stands for a track the cache does not know
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
