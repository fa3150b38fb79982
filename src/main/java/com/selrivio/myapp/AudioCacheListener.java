package com.selrivio.myapp;

/**
 * What the offline cache does for its clients.
 */
public interface AudioCacheListener {

    /**
     * Records where playback of the track was left, in milliseconds.
     */
    void updateProgress(String url, int newProgress);

    void setItemState(String url, CacheItem.Status status);

    /**
     * Deletes the downloaded copy of the track.
     */
    boolean deleteItem(String url);
}
