package com.selrivio.myapp;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the issue that names this class fills it in.
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
