package com.selrivio.myapp;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the issue that names this class fills it in.
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
