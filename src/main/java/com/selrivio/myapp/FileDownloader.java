package com.selrivio.myapp;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the issue that names this class fills it in.
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
