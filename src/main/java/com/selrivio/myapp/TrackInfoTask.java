package com.selrivio.myapp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up what is known about a track off the main thread. The screen keeps the running task so
 * that it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Reads a file's title, album, artist and year with the media framework and hands them to the
     * listener, "" for each one missing.
     */
    abstract static class TagTask<Params> extends TrackInfoTask<Params, String[]> {

        private final Listener listener;

        TagTask(Listener listener) {
            this.listener = listener;
        }

        abstract void setSource(MediaMetadataRetriever retriever, Params source) throws IOException;

        @Override
        protected String[] doInBackground(Params... sources) {
            int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR };
            String[] tags = { "", "", "", "" };
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setSource(retriever, sources[0]);
                for (int i = 0; i < keys.length; i++) {
                    String value = retriever.extractMetadata(keys[i]);
                    tags[i] = (value != null) ? value : "";
                }
            } catch (IOException | RuntimeException e) {
                // A file the retriever cannot reach or read has no tags.
            } finally {
                try {
                    retriever.release();
                } catch (IOException | RuntimeException e) {
                    // Nothing left to free
                }
            }
            return tags;
        }

        @Override
        protected void onPostExecute(String[] tags) {
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
