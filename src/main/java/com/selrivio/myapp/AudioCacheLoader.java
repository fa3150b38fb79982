package com.selrivio.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the app's private file FILENAME, registers it under that name and
 * reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selrivio.myapp.extra.FILENAME");
        String result;
        if (AudioCacheService.isNotFound(this, filename)) {
            // Marked as gone (merged and deleted), so it is not loaded again
            result = "CANCELLED";
        }
        else {
            try {
                AudioCacheService.registerCacheMap(filename, load(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.selrivio.myapp.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selrivio.myapp.extra.FILENAME", filename);
        broadcast.putExtra("com.selrivio.myapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.selrivio.myapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
