package com.selrivio.myapp;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline cache's items, by track url. The map is read from the cache sync task's thread
 * too, so it is concurrent.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String url, String path, boolean result);
    }

    /** The map of a service that has none. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    StatusListener statusListener;
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * @return the folder in shared storage that downloads go to
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.selrivio.myapp/files/audio_cache").getPath();
    }

    /**
     * @return a file name for the track's copy: the track's own name after a hash of its url, so
     * that two tracks of one name on different servers do not meet
     */
    public String generateFilename(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            name = "track";
        }
        return Integer.toHexString(url.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public void setFilename(String url, String fileName) {
        item(url).fileName = fileName;
    }

    /**
     * @return the path of the track's copy, or "" when it has none
     */
    public String getPath(String url) {
        CacheItem item = items.get(url);
        if ((item == null) || (item.fileName == null) || (item.fileName.length() == 0)) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    public void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public void setStatus(String url, CacheItem.Status status) {
        item(url).state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    public void setDownloaded(String url, boolean downloaded) {
        item(url).pinned = downloaded;
    }

    public boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return (item != null) && item.pinned;
    }

    public boolean contains(String url) {
        return (url != null) && items.containsKey(url);
    }

    /**
     * @return the track's item, or CacheItem.empty() when the map does not know it
     */
    public CacheItem getItem(String url) {
        CacheItem item = (url != null) ? items.get(url) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getState(String url) {
        return getItem(url).state;
    }

    /**
     * Takes in the other map's items. Where both know a track, a downloaded copy wins; where both
     * keep a copy under different names, this map's stays and the other's file is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String url = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(url);
            if ((mine == null) || (theirs.pinned && !mine.pinned)) {
                items.put(url, theirs.copy());
            } else if (theirs.pinned && (theirs.fileName != null) && !theirs.fileName.equals(mine.fileName)) {
                final String path = new File(getDirectory(), theirs.fileName).getPath();
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean deleted) {
                        if (deleteListener != null) {
                            deleteListener.onDeleted(url, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Writes the items after their number, each as url, state, downloaded flag, file name and
     * position.
     */
    void write(OutputStream out) throws IOException {
        // A copy, so that the number written matches the items that follow it
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.pinned);
            data.writeUTF((item.fileName != null) ? item.fileName : "");
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * @return the map that write wrote, with no listeners
     * @throws IllegalArgumentException for a state this app does not know
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = data.readInt(); count > 0; count--) {
            String url = data.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.Status.valueOf(data.readUTF());
            item.pinned = data.readBoolean();
            item.fileName = data.readUTF();
            item.progress = data.readInt();
            map.items.put(url, item);
        }
        return map;
    }
}
