package com.selrivio.myapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the active one (its one action,
 * SET_DOWNLOADED): marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, saves it,
 * and reports SAVED, CANCELLED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selrivio.myapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selrivio.myapp.extra.KEY");
        String path = intent.getStringExtra("com.selrivio.myapp.extra.PATH");
        String result;
        try {
            // A registered map is the newer copy, and the one a later save writes
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            if (new File(path).exists()) {
                map.setFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.save(this, filename, map);
                result = "SAVED";
            }
            else {
                // Deleted since it was downloaded, so there is no copy to record
                result = "CANCELLED";
            }
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.selrivio.myapp.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selrivio.myapp.extra.KEY", key);
        broadcast.putExtra("com.selrivio.myapp.extra.PATH", path);
        broadcast.putExtra("com.selrivio.myapp.extra.AUTOPLAY", intent.getBooleanExtra("com.selrivio.myapp.extra.AUTOPLAY", false));
        broadcast.putExtra("com.selrivio.myapp.extra.AUTOPLAY_INTENT", intent.<PendingIntent>getParcelableExtra("com.selrivio.myapp.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
