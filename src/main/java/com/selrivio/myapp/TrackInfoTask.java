package com.selrivio.myapp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up what is known about a track off the main thread. The screen keeps the running task so
 * that it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * @return title, album, artist and year as the retriever found them, "" for each one missing
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR };
        String[] tags = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String value = retriever.extractMetadata(keys[i]);
            tags[i] = (value != null) ? value : "";
        }
        return tags;
    }

    static String[] noTags() {
        return new String[] { "", "", "", "" };
    }

    static void deliver(Listener listener, String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
