/*
 * Runs an Android service that owns the active audio cache map, starts downloads into it and
 * drives separate downloader, loader, saver and updater services, learning their outcomes through
 * local broadcasts. Requests arrive through onStartCommand or through the binder returned by
 * onBind, and item status changes made in the map stamp lastChangeTime and are rebroadcast as
 * STATUS_CHANGE. A static registry keyed by sub file name holds maps so they can be found by name,
 * and switchCurrentFile and the loader receiver swap or merge the active map through it. Each
 * queued download raises activeDownloads and holds a foreground notification. Finish, cancel and
 * error paths lower that count, and at zero they save the map if it changed since the last save
 * and leave the foreground. savingFile and loadingFile stop a second save or load of the same name
 * from starting before the previous one has reported back.
 */
package com.selrivio.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The methods in the listener region forward to whichever map cacheMap points at, so their effect
 * follows the last switchCurrentFile or merge. Once onDestroy has set cacheMap to null, they fall
 * back to empty defaults.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Process-wide registry from sub file name to map, shared by every instance of the service and
     * created lazily on the first registration. Being a ConcurrentHashMap it rejects null keys and
     * values, which is why registerCacheMap checks both before touching it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the sub file whose map is active; it is empty until switchCurrentFile runs.
     * Downloads are tagged with it, saveIfChanged saves under it, and SAVE_CACHE and LOAD_CACHE
     * fall back to it when no name is given.
     */
    String currentFile = "";

    /**
     * Wall-clock time of the latest change to the active map, set by status changes and after
     * loads; compared with lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;

    /**
     * Wall-clock time at which the saver last reported SAVED for the file held in savingFile.
     */
    private long lastSaveTime;

    /**
     * Count of downloads that have not yet reached a finish, cancel or error path. Every decrement
     * clamps it at zero, and reaching zero triggers a save if changed and stopForeground.
     */
    private int activeDownloads;

    /**
     * Name handed to the loader most recently. It is cleared to empty on LOADED for the current
     * file, on CANCELLED and on ERROR, and startLoading skips a name equal to it.
     */
    private String loadingFile;

    /**
     * Name handed to the saver most recently, cleared to empty when the saver reports SAVED,
     * CANCELLED or ERROR for it. startSaver skips a name equal to it, and a SAVED result only
     * counts when the names match.
     */
    private String savingFile;

    /**
     * Name of a file to load once the running save ends. Each saver outcome starts loading it when
     * non-empty and then empties it, and startLoading also empties it when that name is loaded
     * directly.
     */
    private String queuedFile = "";

    /**
     * Records in the private "AudioCacheService" preferences that the named sub file is to be
     * treated as missing, so isNotFound returns true for it from then on, also after a restart.
     * Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String subFileName) {
        // Mark file as 'not found' so that it (still) won't be loaded
        if (subFileName != null && subFileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Service.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + subFileName, true);
                    // apply writes the change to memory at once and to disk in the background, so
                    // the caller never waits on file I/O.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound under the same "notfound_" key. An empty name,
     * missing preferences or a name never marked all give false.
     */
    static boolean isNotFound(Context context, String subFileName) {
        boolean result = false;
        if (subFileName.length() > 0) {
            // check if file was (apparently) deleted since last run
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Service.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + subFileName, false);
            }
        }
        return result;
    }

    /**
     * Static method to register a cache map under the name of subFileName.
     * @param subFileName   The name of the file to register the cache map under
     * @param cacheMap  The cache map to register. If null, unregisters
     */
    public static void registerCacheMap(String subFileName, AudioCacheMap cacheMap) {
        if (subFileName != null) {
            if (subFileName.length() > 0) {
                // Created on first use, so the registry stays null until a map is registered;
                // getCacheMap treats null as no entry.
                if (cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<>();
                }
                if (cacheMaps != null) {
                    if (cacheMap != null) {
                        // put replaces any map already registered under the same name, so one name
                        // maps to at most one map.
                        cacheMaps.put(subFileName, cacheMap);
                    }
                    else {
                        cacheMaps.remove(subFileName);
                    }
                }
            }
        }
    }

    /**
     * Static method to find a registered cache map
     * @param subFileName   The name the cache map was registered under
     * @return  The registered cache map, or null if there is none
     */
    public static AudioCacheMap getCacheMap(String subFileName) {
        AudioCacheMap cacheMap = null;
        if (subFileName != null) {
            if (subFileName.length() > 0) {
                if (cacheMaps != null) {
                    cacheMap = cacheMaps.get(subFileName);
                }
            }
        }
        return cacheMap;
    }

    /**
     * Only a change strictly later than the last save counts: a change at 5000 ms and a save at
     * 4000 ms gives true, while equal stamps or a later save give false. Both stamps start at 0,
     * so a fresh service reports no change until something stamps lastChangeTime.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Attached to every map the service makes active. When a map reports the outcome of deleting
     * an item's file, success becomes a DELETED broadcast and failure becomes an ERROR broadcast
     * carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleted(String url, String path, boolean result) {
            if (result) {
                broadcastDeleted(url, path);
            }
            else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // The currently active cache map
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    // Communication
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Each of the four receivers is created and registered with localBroadcastManager once in
     * onCreate, guarded by a null check, and unregistered and nulled in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate; every broadcast helper and the status listener send through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional further listener; when set, every status change reported to internalStatusListener
     * is forwarded to it after the broadcast.
     */
    private StatusListener statusListener;

    // Listeners
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            // Stamping the time here is what makes hasChangedSinceSave true after any status
            // change, so the next saveIfChanged writes the map.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast
            Intent intent = new Intent();
            intent.setAction("com.selrivio.myapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum constant name, so a receiver can turn it back into
            // CacheItem.Status with valueOf.
            intent.putExtra("com.selrivio.myapp.extra.STATUS", status.name());
            intent.putExtra("com.selrivio.myapp.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null){
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for every download notification, so anything
     * set on it carries over to later builds unless set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URLs of downloads this service is tracking, kept as null rather than an empty set when there
     * are none. isPending checks for null first, and each removal path resets the field to null
     * once the set empties.
     */
    private Set<String> pendingDownloads;

    /**
     * Android creates the service through this constructor; all setup happens in onCreate.
     */
    public AudioCacheService() {
    }

    //region -- Broadcast methods --

    final void broadcastCancelled(String filename) {
        // Each broadcast helper builds an intent with CATEGORY_DEFAULT and sends it through
        // localBroadcastManager, which delivers only within this app's process.
        Intent intent = new Intent();
        intent.setAction("com.selrivio.myapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrivio.myapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        // Reports a removed cached file with its URL and the local path it occupied.
        Intent intent = new Intent();
        intent.setAction("com.selrivio.myapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrivio.myapp.extra.FROM_URI", url);
        intent.putExtra("com.selrivio.myapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        // Reports a finished download with its URL and the local path it was written to.
        Intent intent = new Intent();
        intent.setAction("com.selrivio.myapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrivio.myapp.extra.FROM_URI", url);
        intent.putExtra("com.selrivio.myapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // The FILE extra is an empty string, so receivers cannot tie this error to a particular
        // item.
        Intent intent = new Intent();
        intent.setAction("com.selrivio.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrivio.myapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String url, String message) {
        // Unlike broadcastError this carries the message and puts the URL in FILE, so receivers
        // can show the text against the item.
        Intent intent = new Intent();
        intent.setAction("com.selrivio.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrivio.myapp.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.selrivio.myapp.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // Reports that the named sub file's map was loaded and is now the active map or has been
        // merged into it.
        Intent intent = new Intent();
        intent.setAction("com.selrivio.myapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrivio.myapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    //endregion

    //region -- Methods to implement AudioCacheListener --

    @Override
    public void updateProgress(String url, int newProgress) {
        // Progress and state updates go to the active map only; after onDestroy has nulled
        // cacheMap they are dropped.
        if (cacheMap != null) {
            cacheMap.setProgress(url, newProgress);
        }
    }

    @Override
    public void setItemState(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    public final void setDownloaded(String url, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, downloaded);
        }
    }

    /**
     * With no active map an empty CacheItem is returned instead of null, so callers need no null
     * check.
     */
    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        if (cacheMap != null) {
            return cacheMap.contains(url);
        }
        return false;
    }

    public final boolean isDownloaded(String url) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(url);
        }
        return false;
    }

    /**
     * Returns an empty string when no map is active.
     */
    public final String getPath(String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }
        return "";
    }

    /**
     * Builds a path in the active map's directory whether or not an item by that name exists:
     * directory "/files/audio" with "a.mp3" gives "/files/audio/a.mp3".
     */
    public final String getItemPath(String fileName) {
        if (cacheMap != null) {
            return new File(cacheMap.getDirectory(), fileName).getPath();
        }
        return "";
    }

    /**
     * Plain download with no overwrite, no autoplay and no intent to fire when it finishes.
     */
    public final boolean download(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or newly
     * queued. Returns false for a null or empty URL, no active map, or no network. The overwrite
     * flag only decides whether the cache check is skipped.
     */
    public final boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Already being downloaded
        if (isPending(url)) {
            // A URL already in pendingDownloads is not queued twice, and the caller still gets
            // true because a download is under way.
            return true;
        }
        if (cacheMap != null && url != null && url.length() > 0) {
            if (!overwrite && cacheMap.isDownloaded(url)) {
                String path = cacheMap.getPath(url);
                // The map's downloaded flag alone is not relied on; if the file has gone from
                // disk, the code falls through and downloads it again.
                if (new File(path).exists()) {
                    // Setting READY stamps lastChangeTime through the status listener, and
                    // ALREADY_IN_CACHE gives listeners the existing path in place of a DOWNLOADED
                    // broadcast.
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.selrivio.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.selrivio.myapp.extra.FROM_URI", url);
                    cachedIntent.putExtra("com.selrivio.myapp.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(cachedIntent);
                    return true;
                }
            }
            // Without a network nothing is queued and the map is left unchanged, so the method
            // returns false.
            if (NetworkChecker.isAvailable()) {
                // Only a queued download holds the foreground: nothing else reaches a finish path
                // that releases it.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count rises before startForeground so that the finish paths, which lower it
                // and leave the foreground at zero, account for this download.
                activeDownloads++;
                // Progress updates reuse this notification id, so they replace this notification
                // rather than adding new ones.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                // Creates the cache directory if it is missing. The result is not checked, so a
                // failure only shows up when the downloader writes.
                new File(cacheMap.getDirectory()).mkdirs();
                String filename = cacheMap.generateFilename(url);
                // Recording the generated name first is what lets getPath on the next line return
                // the full target path.
                cacheMap.setFilename(url, filename);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.selrivio.myapp.extra.FROM_URI", url);
                downloadIntent.putExtra("com.selrivio.myapp.extra.TO_PATH", cacheMap.getPath(url));
                downloadIntent.putExtra("com.selrivio.myapp.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.selrivio.myapp.extra.AUTOPLAY", autoPlay);
                // Tags the download with the sub file active now. The downloader's broadcasts
                // carry it back, and the receiver compares it with currentFile to tell foreground
                // from background downloads.
                downloadIntent.putExtra("com.selrivio.myapp.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.selrivio.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra("com.selrivio.myapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader gets OVERWRITE false whatever the overwrite argument was.
                downloadIntent.putExtra("com.selrivio.myapp.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                // HTML responses are listed as unacceptable, and this list goes to the downloader
                // together with the audio accept header.
                downloadIntent.putStringArrayListExtra("com.selrivio.myapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // The URL becomes pending only after the downloader has been started; from here
                // on, a second download call for it returns true at once.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean deleteItem(final String url) {
        // Returns true when the map says the URL is downloaded and the network is available, even
        // before the background delete finishes or when the path is empty. The actual outcome
        // arrives later as a DELETED or ERROR broadcast.
        boolean result = false;
        if (cacheMap != null) {
            if (url != null) {
                if (url.length() > 0) {
                    // Deletion is refused without a network, leaving the item and its file as they
                    // are and returning false.
                    if (NetworkChecker.isAvailable()) {
                        if (cacheMap.isDownloaded(url)) {
                            final String path = cacheMap.getPath(url);
                            if (path != null) {
                                if (path.length() > 0) {
                                    File file = new File(path);
                                    // An existing file is deleted on a background task so the
                                    // caller's thread is not blocked. The map is updated only in
                                    // the callback, and only when deletion succeeded.
                                    if (file.exists()) {
                                        // Go through background task
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleteResult(boolean deleted) {
                                                if (deleted){
                                                    cacheMap.setDownloaded(url,false);
                                                    cacheMap.setStatus(url, CacheItem.Status.READY);
                                                    broadcastDeleted(url,path);
                                                }
                                                else {
                                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        });
                                        deleteTask.execute(path);
                                    }
                                    else {
                                        // Just mark as deleted
                                        cacheMap.setDownloaded(url, false);
                                        // A file already gone from disk is simply marked not
                                        // downloaded and READY, with no DELETED broadcast.
                                        cacheMap.setStatus(url, CacheItem.Status.READY);
                                    }
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    //endregion

    final void startSaving(String subFileName) {
        // Saves the active map under the given name, which need not be currentFile.
        startSaver(subFileName, cacheMap);
    }

    /**
     * Registers the map under the name before starting the saver, so the map can be looked up by
     * the name sent in the FILENAME extra. Null or empty names and a null map are ignored.
     */
    private void startSaver(String subFileName, AudioCacheMap map) {
        if (subFileName != null) {
            if (subFileName.length() > 0) {
                if (map != null) {
                    // A save of the same name still in progress is not restarted; savingFile is
                    // cleared when the saver reports back.
                    if (!subFileName.equals(savingFile)) {
                        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                        registerCacheMap(subFileName, map);
                        intent.putExtra("com.selrivio.myapp.extra.FILENAME", subFileName);
                        savingFile = subFileName;
                        // On Android 8 and later a service started this way must call
                        // startForeground soon after it starts.
                        ContextCompat.startForegroundService(this, intent);
                    }
                }
            }
        }
    }

    /**
     * Starts the loader for the named sub file unless that name is already loading; the result
     * arrives at AudioCacheLoaderReceiver.
     */
    final void startLoading(String subFileName) {
        if (subFileName != null) {
            if (subFileName.length() > 0) {
                if (!subFileName.equals(loadingFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.selrivio.myapp.extra.FILENAME", subFileName);
                    loadingFile = subFileName;
                    startService(intent);
                    // The queued name is being loaded now, so it must not be started again when
                    // the saver reports back.
                    if (subFileName.equals(queuedFile)) {
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the active map under currentFile only if it changed since the last confirmed save;
     * with an empty currentFile, startSaver does nothing.
     */
    private void saveIfChanged() {
        // Save if it has changed
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Adding a URL that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String url){
        // Add to pending downloads
        if (pendingDownloads == null){
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * False for a null URL and whenever no downloads are tracked.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Follows each download through the downloader's broadcasts. It updates the active map, relays
     * AudioCache broadcasts, refreshes the progress notification and releases the foreground when
     * the last counted download ends. LocalBroadcastManager delivers these on the main thread.
     */
    public class FileDownloaderReceiver extends  BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateNotification = false;

            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.selrivio.myapp.extra.AUDIO_CACHE_FILENAME");
            // A download started while currentFile was "a" reports "a". If the service has since
            // switched to "b", isCurrentFile is false and the download is treated as a background
            // one.
            boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.selrivio.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.selrivio.myapp.extra.FROM_URI");
                if (url != null) {
                    if (url.length() > 0) {
                        // An event is applied to the active map only when it belongs to the
                        // current file or the map already has the URL; other events are ignored
                        // here.
                        if (isCurrentFile || cacheMap.contains(url)) {
                            final String path = intent.getStringExtra("com.selrivio.myapp.extra.TO_PATH");
                            cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);

                            // Marks the URL pending even if download() here did not queue it. Its
                            // later finish path then removes it and lowers activeDownloads,
                            // clamped at zero.
                            addPendingDownload(url);

                            Intent downloadingIntent = new Intent();
                            downloadingIntent.setAction("com.selrivio.myapp.AudioCache.broadcast.DOWNLOADING");
                            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            downloadingIntent.putExtra("com.selrivio.myapp.extra.FROM_URI", url);
                            downloadingIntent.putExtra("com.selrivio.myapp.extra.TO_PATH", path);
                            localBroadcastManager.sendBroadcast(downloadingIntent);
                        }
                    }
                }
            }
            // This test starts a new if rather than an else if, so a DOWNLOADING action also runs
            // through the chain below, where it matches nothing.
            if ("com.selrivio.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String url = intent.getStringExtra("com.selrivio.myapp.extra.FROM_URI");
                if (url != null) {
                    if (url.length() > 0) {
                        if (isCurrentFile || cacheMap.contains(url)) {
                            final String path = intent.getStringExtra("com.selrivio.myapp.extra.TO_PATH");
                            // The downloaded flag is set before the status, so a listener reacting
                            // to DOWNLOADED already finds the item marked downloaded.
                            cacheMap.setDownloaded(url, true);
                            cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                            boolean autoPlay = intent.getBooleanExtra("com.selrivio.myapp.extra.AUTOPLAY", false);
                            if (autoPlay) {
                                // Sending a cancelled PendingIntent throws CanceledException; it
                                // is caught and the rest of the handling goes on.
                                PendingIntent autoPlayIntent = intent.getParcelableExtra("com.selrivio.myapp.extra.AUTOPLAY_INTENT");
                                if (autoPlayIntent != null) {
                                    try {
                                        autoPlayIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                    }
                                }
                            }
                            // Read before the removal below, because afterwards the URL is no
                            // longer pending and the count would not be lowered.
                            boolean isPending = isPending(url);
                            updateNotification = isCurrentFile || isPending;

                            // Remove from pending downloads
                            if (pendingDownloads != null){
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()){
                                    pendingDownloads = null;
                                }
                            }
                            // Broadcast message
                            broadcastDownloaded(url, path);
                            if (updateNotification){
                                // Determine new active downloads
                                activeDownloads--;
                                // With two queued downloads the count goes from 2 to 1 on the
                                // first finish and the foreground is kept. The second finish takes
                                // it to 0, which saves the map if changed and leaves the
                                // foreground. Clamping keeps extra finishes from driving it below
                                // zero.
                                if (activeDownloads <= 0){
                                    activeDownloads = 0;
                                    // Save if it has changed
                                    saveIfChanged();
                                    // Passing true also removes the download notification.
                                    stopForeground(true);
                                }
                            }
                        }
                        // Start merging and corresponding update of cache map if this was a background download
                        if (!isCurrentFile) {
                            // Start merging+deleting in updater
                            final String path = intent.getStringExtra("com.selrivio.myapp.extra.TO_PATH");
                            // Background downloads go to the updater service with the sub file
                            // name they belong to, but only when the name, URL and path are all
                            // non-empty. This runs even when the active map had no entry for the
                            // URL.
                            if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                                if (url != null && url.length() > 0) {
                                    if (path != null && path.length() > 0) {
                                        // Initiate update+merge+delete
                                        Intent updateIntent = new Intent("com.selrivio.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                        if (intent == null){
                                        }
                                        else{
                                            // Copying all of the downloader's extras passes any
                                            // autoplay flag and intent on to the updater along
                                            // with the rest.
                                            updateIntent.putExtras(intent.getExtras());
                                        }
                                        // These are put after the copy, so they override any
                                        // extras of the same name.
                                        updateIntent.putExtra("com.selrivio.myapp.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                        updateIntent.putExtra("com.selrivio.myapp.extra.KEY", url);
                                        updateIntent.putExtra("com.selrivio.myapp.extra.PATH", path);
                                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.selrivio.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String url = intent.getStringExtra("com.selrivio.myapp.extra.FROM_URI");
                if (url != null) {
                    if (url.length() > 0) {
                        if (isCurrentFile || cacheMap.contains(url)) {
                            // Missing byte counts default to 0.
                            long progressBytes = intent.getLongExtra("com.selrivio.myapp.extra.PROGRESS_BYTES", 0);
                            long totalBytes = intent.getLongExtra("com.selrivio.myapp.extra.TOTAL_BYTES", 0);
                            String path = intent.getStringExtra("com.selrivio.myapp.extra.TO_PATH");

                            // Show only the file name part of the path
                            if (path == null) {
                                path = "";
                            }
                            else {
                                // Keeps only the text after the last slash or, if there is none,
                                // after the last backslash. "/files/audio/a.mp3" becomes "a.mp3",
                                // "C:\\x\\b.mp3" becomes "b.mp3", and "c.mp3" stays as it is.
                                int lastSlash = path.lastIndexOf('/');
                                if (lastSlash < 0) {
                                    lastSlash = path.lastIndexOf('\\');
                                }
                                if (lastSlash >= 0) {
                                    path = path.substring(lastSlash + 1);
                                }
                            }
                            // Shows a determinate bar of progressBytes out of totalBytes, so 512
                            // of 2048 bytes shows a quarter; both values are cast to int.
                            Notification notification = getNotificationBuilder()
                                    .setContentText(path)
                                    .setProgress((int) totalBytes,(int) progressBytes,false)
                                    .build();

                            // Uses the id given to startForeground, so the ongoing foreground
                            // notification itself is updated.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
            }
            else if ("com.selrivio.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.selrivio.myapp.extra.FROM_URI");

                if (url != null) {
                    if (url.length() > 0) {
                        if (isCurrentFile || cacheMap.contains(url)) {
                            cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                            // Only a download of the current file or one this service tracks
                            // lowers the count, so a cancel for an untracked URL of another file
                            // cannot release the foreground.
                            if (isCurrentFile || isPending(url)){
                                if (pendingDownloads != null){
                                    pendingDownloads.remove(url);
                                    if (pendingDownloads.isEmpty()){
                                        pendingDownloads = null;
                                    }
                                }
                                // Determine new active downloads
                                activeDownloads--;
                                if (activeDownloads <= 0){
                                    activeDownloads = 0;
                                    // Save if it has changed
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.selrivio.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.selrivio.myapp.extra.FROM_URI");

                if (url != null) {
                    if (url.length() > 0) {
                        if (isCurrentFile || cacheMap.contains(url)) {
                            // The item is marked ERROR whether or not the downloader sent a
                            // message.
                            cacheMap.setStatus(url, CacheItem.Status.ERROR);

                            String message = intent.getStringExtra("com.selrivio.myapp.extra.ERROR_MESSAGE");
                            // If the downloader sent a message it is broadcast with the URL;
                            // otherwise the generic error with an empty FILE extra is sent.
                            if (message != null && message.length() > 0) {
                                broadcastErrorMessage(url, message);
                            }
                            else {
                                broadcastError();
                            }
                            // Same bookkeeping as a cancel: untrack the URL and lower the count,
                            // releasing the foreground at zero.
                            if (isCurrentFile || isPending(url)){
                                if (pendingDownloads != null){
                                    pendingDownloads.remove(url);
                                    if (pendingDownloads.isEmpty()){
                                        pendingDownloads = null;
                                    }
                                }
                                // Determine new active downloads
                                activeDownloads--;
                                if (activeDownloads <= 0){
                                    activeDownloads = 0;
                                    // Save if it has changed
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for when saving is done
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Tracks the saver. Each outcome for the file in savingFile clears it and then starts
            // loading any queued file; outcomes for other names are ignored.
            String action = intent.getAction();

            if ("com.selrivio.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.selrivio.myapp.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // Only a confirmed save moves lastSaveTime, so hasChangedSinceSave stays
                        // true after a cancelled or failed save and the next saveIfChanged tries
                        // again.
                        lastSaveTime = System.currentTimeMillis();

                        // Notify of save
                        Intent audioCacheIntent = new Intent();
                        audioCacheIntent.setAction("com.selrivio.myapp.AudioCache.broadcast.SAVED");
                        audioCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        audioCacheIntent.putExtra("com.selrivio.myapp.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(audioCacheIntent);

                        // No longer saving
                        savingFile = "";

                        // Load a queued file now that saving is done
                        if (queuedFile != null) {
                            if (queuedFile.length() > 0) {
                                startLoading(queuedFile);
                                queuedFile = "";
                            }
                        }
                    }
                }
            }
            else if ("com.selrivio.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.selrivio.myapp.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // A cancelled save is reported with its file name, the same way a
                        // cancelled load is.
                        broadcastCancelled(filename);
                        savingFile = "";

                        // Load a queued file now that saving is done
                        if (queuedFile != null) {
                            if (queuedFile.length() > 0) {
                                startLoading(queuedFile);
                                queuedFile = "";
                            }
                        }
                    }
                }
            }
            else if ("com.selrivio.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.selrivio.myapp.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // A failed save is reported as the generic error with no file.
                        broadcastError();
                        savingFile = "";

                        // Load a queued file now that saving is done
                        if (queuedFile != null) {
                            if (queuedFile.length() > 0) {
                                startLoading(queuedFile);
                                queuedFile = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the new currently active cache map to the indicated subfile
     * @param filename  The name of the subfile
     * @param mergeExisting    Whether the previously active map is merged into the registered one
     */
    final void switchCurrentFile(String filename, boolean mergeExisting) {
        // With no map registered under the name, the previous active map is set aside without
        // merging, an empty map takes over and loading starts. The loaded result then arrives
        // through AudioCacheLoaderReceiver. With a map registered, that map is reused and given
        // this service's listeners, and when mergeExisting is true it first absorbs the previous
        // map.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // Create new map
            cacheMap = new AudioCacheMap(mapListener);
            // Status changes in the new map now stamp lastChangeTime and are broadcast.
            cacheMap.statusListener = internalStatusListener;

            // Registering at once means a later switch to the same name reuses this map instead of
            // creating another.
            registerCacheMap(filename, cacheMap);

            startLoading(filename);
        }
        else {
            map.deleteListener = mapListener;
            map.statusListener = internalStatusListener;
            // The identity check keeps a map from being merged into itself. merge is called on the
            // registered map with the previous active map as argument.
            if (mergeExisting && map != cacheMap && cacheMap != null) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // new file
        currentFile = filename;
    }

    /**
     * Broadcast receiver for when a new file is loaded
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the loader's outcomes. With MERGE_AND_DELETE set, a different sub file is
            // folded into the active map and then removed; otherwise the loaded map becomes active
            // if it still belongs to currentFile.
            String action = intent.getAction();
            // Loaded
            if ("com.selrivio.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.selrivio.myapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.selrivio.myapp.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Only if not current filename
                        if (!filename.equals(currentFile)) {
                            // Got a map ref
                            AudioCacheMap map = getCacheMap(filename);
                            // Nothing happens if no map is registered under the loaded name.
                            if (map != null) {
                                // Assign listener
                                map.deleteListener = mapListener;
                                map.statusListener = internalStatusListener;

                                // Merge this map with current cacheMap
                                if (map != cacheMap && cacheMap != null) {
                                    // The previous active map is merged into the loaded one, which
                                    // then replaces it as the active map.
                                    map.merge(cacheMap);
                                }
                                // Assign as current
                                cacheMap = map;
                                // The merged map is registered under currentFile first, so it
                                // stays reachable under the current name when the loaded name is
                                // removed below.
                                registerCacheMap(currentFile, cacheMap);

                                // Delete the file too
                                File fileToDelete = AudioCacheService.this.getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The sub file there is deleted on a background
                                // task, and the deletion result is ignored.
                                String filePath = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    // Go through background task so that UI thread is not blocked
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                            // Nothing
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }

                                // Mark as deleted map in preferences
                                markNotFound(AudioCacheService.this, filename);

                                // No longer registered
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Stamping the time makes hasChangedSinceSave true, so the next
                                // save writes the merged content.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // A load for a name other than currentFile is ignored here, so results for
                        // files the service switched away from while loading are dropped.
                        if (filename.equals(currentFile)) {
                            // Merge the previously active cache map into the loaded one
                            final boolean mergeExisting = true;

                            // If the registry still holds the same object as cacheMap,
                            // switchCurrentFile's identity check skips the merge; otherwise the
                            // previous active map is merged into the loaded one.
                            switchCurrentFile(filename, mergeExisting);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            // Notify that loading complete
                            broadcastLoaded(filename);
                            // No longer loading
                            loadingFile = "";
                        }
                    }
                }
            }
            // Cancelled
            else if ("com.selrivio.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.selrivio.myapp.extra.FILENAME");
                // Just in case
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            // Not Found
            else if ("com.selrivio.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.selrivio.myapp.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.selrivio.myapp.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, a missing file is only recorded as not found, with
                // no error broadcast and loadingFile left as it is. markNotFound ignores a null
                // name.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // Just in case
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            // Error
            else if ("com.selrivio.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.selrivio.myapp.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.selrivio.myapp.extra.MERGE_AND_DELETE", false);
                // Errors of a merge-and-delete load are ignored; other errors are reported only
                // for the load in progress.
                if (!mergeAndDelete) {
                    // Just in case
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Caching service will listen for BROADCAST_SAVED actions when busy updating and merging background files with foreground map
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Arrives once the updater has handled a background download. Any autoplay intent it
            // carries is fired, and DOWNLOADED is broadcast with KEY and PATH.
            if  ("com.selrivio.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String url = intent.getStringExtra("com.selrivio.myapp.extra.KEY");
                if (url != null && url.length() > 0){
                    String path = intent.getStringExtra("com.selrivio.myapp.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.selrivio.myapp.extra.AUTOPLAY", false);
                    if (autoPlay){
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.selrivio.myapp.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null){
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The URL is still pending here only if the downloader receiver did not
                    // untrack it. That happens when the download was not for the current file and
                    // the active map had no entry for it, and only then is the count lowered here.
                    if (isPending(url)){
                        // Remove from list of pending downloads
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()){
                            pendingDownloads = null;
                        }
                        // Broadcast now
                        broadcastDownloaded(url, path);
                        // Determine new active downloads
                        AudioCacheService.this.activeDownloads--;
                        if (activeDownloads <= 0){
                            activeDownloads = 0;
                            // Save if it has changed
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Broadcast now
                        broadcastDownloaded(url, path);
                    }
                }
            }
            else if ("com.selrivio.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.selrivio.myapp.extra.KEY");
                // A cancel or error from the updater only lowers the count for URLs still pending,
                // so a download the downloader receiver already counted down is not counted twice.
                if (url != null && url.length() > 0 && isPending(url)){
                    // Remove from list of pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Determine new active downloads
                    activeDownloads--;
                    if (activeDownloads <= 0){
                        activeDownloads = 0;
                        // Save if it has changed
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.selrivio.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.selrivio.myapp.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)){
                    // Remove from list of pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Determine new active downloads
                    activeDownloads--;
                    if (activeDownloads <= 0){
                        activeDownloads = 0;
                        // Save if it has changed
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built lazily on the "audio_cache" channel, which onCreate creates on Android 8 and
        // later. It is ongoing, alerts only once and shows no timestamp, so repeated progress
        // updates stay quiet.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything can broadcast, including the status listener attached below.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised here, before download and deleteItem consult it.
        NetworkChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // this does nothing if channel already exists
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        // Create default map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // A fresh map replaces a null map or the shared EMPTY instance, so the service starts
            // with a map of its own.
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Only the status listener is set here; the delete listener was passed to the constructor.
        cacheMap.statusListener = internalStatusListener;

        // The null checks stop a receiver from being registered twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selrivio.myapp.FileDownloader.broadcast.DOWNLOADED");
            // Add filters
            intentFilter.addAction("com.selrivio.myapp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.selrivio.myapp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.selrivio.myapp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.selrivio.myapp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Start listening
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selrivio.myapp.AudioCacheSaver.broadcast.SAVED");
            // Add filters
            intentFilter.addAction("com.selrivio.myapp.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.selrivio.myapp.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // savingFile and loadingFile start as empty strings, so the equals checks in
            // startSaver and startLoading see no operation in progress.
            if (saverReceiver != null) {
                // Start listening
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Not saving yet
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selrivio.myapp.AudioCacheLoader.broadcast.LOADED");
            // Add filters
            intentFilter.addAction("com.selrivio.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.selrivio.myapp.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.selrivio.myapp.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // Start listening
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

                // Not loading yet
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selrivio.myapp.AudioCacheUpdater.broadcast.SAVED");
            // Add filters
            intentFilter.addAction("com.selrivio.myapp.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.selrivio.myapp.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // Start listening
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; START, SET_ITEM and unknown actions do nothing. Every
        // path returns START_NOT_STICKY.
        final String action = intent.getAction();

        if (action.equals("com.selrivio.myapp.AudioCache.action.START")) {
            // Nothing for now
        }
        else if (action.equals("com.selrivio.myapp.AudioCache.action.SAVE_CACHE")) {
            String subFileName = intent.getStringExtra("com.selrivio.myapp.extra.FILENAME");
            // Use current
            if (subFileName == null || subFileName.length() == 0) {
                // Without a FILENAME extra the save goes to currentFile; if that is empty too,
                // startSaving ignores the request.
                if (currentFile != null) {
                    if (currentFile.length() > 0) {
                        subFileName = currentFile;
                    }
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless the map changed since the last
            // confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.selrivio.myapp.extra.ONLY_IF_CHANGED", false);
            // Only if has changed
            if (!onlyIfChanged || hasChangedSinceSave()) {
                startSaving(subFileName);
            }
        }
        else if (action.equals("com.selrivio.myapp.AudioCache.action.LOAD_CACHE")) {
            String subFileName = intent.getStringExtra("com.selrivio.myapp.extra.FILENAME");
            // Use current
            if (subFileName == null || subFileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    subFileName = currentFile;
                }
            }
            // Same fallback to currentFile; startLoading ignores a null or empty name.
            startLoading(subFileName);
        }
        else if (action.equals("com.selrivio.myapp.AudioCache.action.SET_ITEM")) {
            // Nothing for now
        }
        else if (action.equals("com.selrivio.myapp.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.selrivio.myapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selrivio.myapp.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.selrivio.myapp.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.selrivio.myapp.extra.AUTOPLAY_INTENT");
            // A false result, for example with no network, is not reported back to the sender of
            // the intent.
            download(url, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.selrivio.myapp.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.selrivio.myapp.extra.FROM_URI");
            deleteItem(url);
        }
        // START_NOT_STICKY asks Android not to recreate the service after killing it unless new
        // start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Gets called when the user swipes up the task

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind instead of onBind when clients bind again
        // after all of them had unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast handler runs while the service tears
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save if it has changed
        saveIfChanged();

        // Unregister
        if (cacheMap != null) {
            // The final save is started before the map is released, since startSaver needs
            // cacheMap. Detaching the listeners keeps a map that the registry may still hold from
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on the listener methods return their empty defaults.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
