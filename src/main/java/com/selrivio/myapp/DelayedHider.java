package com.selrivio.myapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every delayMillis on the main thread, from when hideRunnable is first posted to
 * host until it is removed and scheduled is cleared.
 */
public class DelayedHider {

    final Handler host = new Handler(Looper.getMainLooper());
    long delayMillis = 500L;
    boolean scheduled;
    final Runnable hideRunnable;

    public DelayedHider(final Runnable runnable) {
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (scheduled) {
                    host.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
