package com.selrivio.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR through local broadcasts that carry the request's extras as given.
 */
public class FileDownloader extends IntentService {

    /**
     * The time of the latest cancel request of each url. A download requested at or before it is
     * dropped, whether it is still queued or running.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken here, on the main thread, so that it reaches the download that runs on
        // the worker thread meanwhile. The worker passes over the cancel intent itself.
        if ("com.selrivio.myapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String url = intent.getStringExtra("com.selrivio.myapp.extra.FROM_URI");
            if (url != null) {
                cancelTimes.put(url, intent.getLongExtra("com.selrivio.myapp.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent("com.selrivio.myapp.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.selrivio.myapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra("com.selrivio.myapp.extra.FROM_URI");
        long timestamp = intent.getLongExtra("com.selrivio.myapp.extra.TIMESTAMP", 0);
        File file = new File(intent.getStringExtra("com.selrivio.myapp.extra.TO_PATH"));
        if (isCancelled(url, timestamp)) {
            send(broadcast(intent, "CANCELLED"));
            return;
        }
        send(broadcast(intent, "DOWNLOADING"));
        String error = null;
        boolean cancelled = false;
        boolean written = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra("com.selrivio.myapp.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra("com.selrivio.myapp.extra.UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK) {
                error = getString(R.string.error_download_failed, code + " " + connection.getResponseMessage());
            }
            else if ((refused != null) && refused.contains(mimeType)) {
                // A server or portal that answers with a page instead of the file
                error = getString(R.string.error_download_refused, mimeType);
            }
            else {
                long total = Math.max(connection.getContentLength(), 0);
                long done = 0;
                long progressTime = 0;
                written = true;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!(cancelled = isCancelled(url, timestamp)) && ((count = in.read(buffer)) != -1)) {
                        out.write(buffer, 0, count);
                        done += count;
                        // At most two progress reports a second, for the notification
                        long now = SystemClock.elapsedRealtime();
                        if ((progressTime == 0) || (now - progressTime >= 500)) {
                            progressTime = now;
                            send(broadcast(intent, "PROGRESS")
                                    .putExtra("com.selrivio.myapp.extra.PROGRESS_BYTES", done)
                                    .putExtra("com.selrivio.myapp.extra.TOTAL_BYTES", total));
                        }
                    }
                }
            }
        } catch (IOException e) {
            error = getString(R.string.error_download_failed, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (written && ((error != null) || cancelled)) {
            // No part of a file is left to pass for a copy
            file.delete();
        }
        if (error != null) {
            send(broadcast(intent, "ERROR").putExtra("com.selrivio.myapp.extra.ERROR_MESSAGE", error));
        }
        else {
            send(broadcast(intent, cancelled ? "CANCELLED" : "DOWNLOADED"));
        }
    }
}
