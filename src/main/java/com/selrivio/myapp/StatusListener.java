/*
 * Receives a URL and its new CacheItem.Status when the status changes.
 */
package com.selrivio.myapp;

public interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
