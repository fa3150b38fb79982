package com.selrivio.myapp;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the issue that names this class fills it in.
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
