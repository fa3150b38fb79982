/*
 * Runs on the IntentService's worker thread, one intent at a time. onHandleIntent reads the item,
 * the audio folder and the sound type from prefixed extras, then picks the public folder for that
 * type. It copies the track there under the last path segment of its uri, registers the copy, and
 * sets it as the system default for the type. Each request ends with exactly one local broadcast:
 * RINGTONE_SET once every step has passed, otherwise ERROR after any IOException or
 * RuntimeException.
 */
package com.selrivio.myapp;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the shared folder for its kind of sound, registers it in the MediaStore as
 * that kind and makes it the default ringtone, notification sound or alarm.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespaces both the extras and the broadcast actions, so senders and receivers must build
     * the same strings from it.
     */
    private static final String PREFIX = "com.selrivio.myapp.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means TYPE_RINGTONE. Any value other than TYPE_NOTIFICATION or TYPE_ALARM
        // also lands in the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and is switched only after the last step, so any throw before that ends
        // in the error broadcast.
        String action = PREFIX + "ERROR";
        try {
            // For example, TYPE_ALARM resolves to DIRECTORY_ALARMS and TYPE_NOTIFICATION to
            // DIRECTORY_NOTIFICATIONS.
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            // A uri ending in /chime.ogg gives chime.ogg, so a later copy of the same name
            // overwrites the file. A missing item throws NullPointerException here, which ends in
            // the ERROR broadcast.
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(folder, name);
            // mkdirs is tried only when the folder is not already a directory, since it returns
            // false for a folder that exists.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            copy(item, audioFolder, file);
            Uri uri = register(file, item, type);
            // A RuntimeException from the settings write is caught below like any other failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // The item may be null here, so the log shows null instead of throwing again.
            Log.w("SetRingtoneService", "Unable to set " + ((item != null) ? item.uri : null), e);
        }
        // Sent on both paths, so a listener always hears back once per request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies the bundled asset, the offline cache's copy, or else the file on its server.
     */
    private void copy(AudioItem item, String audioFolder, File file) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        // Null when no map is registered under that name; the cache branch is then skipped.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // Order of preference: a bundled asset, then the cache's copy but only when it is flagged
        // downloaded and its file still exists, else the network.
        if (item.isAsset()) {
            in = getAssets().open(item.assetPath(audioFolder));
        } else if ((cacheMap != null) && cacheMap.isDownloaded(item.uri) && new File(cacheMap.getPath(item.uri)).isFile()) {
            in = new FileInputStream(cacheMap.getPath(item.uri));
        } else {
            // The cast requires an http or https uri. Other schemes throw ClassCastException,
            // which the caller treats as a failure.
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // A connect or read that stalls for 15 s throws SocketTimeoutException, an
            // IOException, and the request ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Disconnected here because the finally that disconnects otherwise only covers the
                // copy below.
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        // Both streams are closed even when a read or write throws.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end. Only count bytes are written, since the last chunk
            // is usually shorter than the buffer.
            while ((count = source.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The connection stays null for the asset and cache sources.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @return the MediaStore entry of the file, as a sound of the given type only
     */
    private Uri register(File file, AudioItem item, int type) throws IOException {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The table is chosen from the file's path, internal or external storage.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        ContentResolver resolver = getContentResolver();
        // The store keeps one entry per file: one left from an earlier copy goes first.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        // A null from insert is turned into an IOException, so the request ends in ERROR.
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("The MediaStore did not take " + file);
        }
        return uri;
    }
}
