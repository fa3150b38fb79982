package com.selrivio.myapp;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the issue that names this class fills it in.
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
