/*
 * Keeps a screen's tracks, the selected index and the shuffle and repeat modes, and works out the
 * next or previous track from a playing order that is either list order or a stored random
 * permutation of the indices. Builder turns parallel arrays of file, title, description and type
 * into AudioItems. Unless told RESOURCES, it fetches each remote playlist track over HTTP and
 * parses the PLS or M3U text into the tracks it lists. FileHandler saves a playlist as one JSON
 * object stamped with the save time and loads it back. load fills the handler's json, and the
 * Playlist(FileHandler, Context) constructor then copies that object into the new playlist, so
 * load has to run first. Builder.build and FileHandler.load record their progress in volatile
 * state fields.
 */
package com.selrivio.myapp;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A screen's tracks, the one selected, and how playback moves through them.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Where the tracks came from: the screen's own arrays.
     */
    public enum Source { AUTOMATIC }

    /**
     * What moves playback on: the user (next) or the end of a track. Only at a track's end does
     * ONE_TRACK keep the track.
     */
    public enum Advance { MANUAL, AUTOMATIC }

    /**
     * The word of the PLAYLIST media type, which isExpandable compares against a screen's types
     * ignoring case.
     */
    private static final String TYPE_PLAYLIST = AudioItem.MediaType.PLAYLIST.word;

    /**
     * One random source shared by every playlist, created on first use by checkInitialized.
     */
    private static Random random;

    String playlistId;
    String name;
    String sourceUri;
    String audioFolder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    Source source = Source.AUTOMATIC;
    String ownerClassName;
    /**
     * currentIndex and shuffleOrder both hold positions in this list, so reordering or removing
     * items changes what they point at.
     */
    List<AudioItem> items = new ArrayList<>();
    /** The indices of items in playing order while shuffling; null until the first shuffle. */
    List<Integer> shuffleOrder;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    String savedState;
    List<String> playHistory;
    int playOptions;
    Map<String, String> extras;
    /**
     * -1 means no track is selected; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    /**
     * Used by Builder.build, which sets the fields directly.
     */
    Playlist() {
    }

    /**
     * Rebuilds the playlist that the handler has loaded.
     */
    public Playlist(FileHandler handler, Context context) throws IOException {
        try {
            // handler.json is null until load has run on the handler, and read then fails on the
            // null object.
            handler.read(this, handler.json);
        } catch (JSONException e) {
            // JSON errors, such as a missing required key, reach the caller as IOException, the
            // same type a failed file read gives.
            throw new IOException(e);
        }
    }

    /**
     * Makes sure the random source of shuffling is there.
     */
    static synchronized void checkInitialized() {
        // The method is synchronized, so two threads that both find random null cannot each create
        // one.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * @return true when the calling screen's track types, in the array named after its class,
     * hold a remote playlist, which expansion replaces with its entries
     */
    public static boolean isExpandable(Context context) {
        Resources res = context.getResources();
        // The array is looked up by the calling object's simple class name, e.g.
        // "MainActivity_track_types" for a MainActivity. getIdentifier gives 0 when no such array
        // exists, and the method then returns false.
        int typesId = res.getIdentifier(context.getClass().getSimpleName() + "_track_types", "array", context.getPackageName());
        if (typesId != 0) {
            for (String type : res.getStringArray(typesId)) {
                if (TYPE_PLAYLIST.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // With 3 items, setCurrentIndex(5) or setCurrentIndex(-4) both leave no selection (-1).
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test makes isCurrentIndex(-1) false even when nothing is selected.
        return (currentIndex != -1) && (currentIndex == index);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists that both have a null id count as the same.
        return (other != null) && EqualityUtils.areEqual(playlistId, other.playlistId);
    }

    /**
     * Makes a new random playing order.
     */
    public void shuffle() {
        checkInitialized();
        // listOrder gives a fresh list, so shuffling it never disturbs an order handed out
        // earlier.
        List<Integer> order = listOrder();
        Collections.shuffle(order, random);
        // shuffleOrder is always a permutation of 0..size-1 at the moment it is made.
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in playing order. At the end it wraps when repeating, and otherwise
     * stays where it is and returns -1.
     *
     * @return the new current index, or -1 when there is no next track
     */
    public int advance(Advance advance) {
        if (items.isEmpty()) {
            return -1;
        }
        // Repeating one track only holds the current track at the natural end of a track, and only
        // when a track is selected. A MANUAL advance falls through and moves on.
        if ((advance == Advance.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playingOrder();
        // indexOf gives -1 when nothing is selected, so position becomes 0 and playback starts at
        // the head of the playing order. With order [2, 0, 1] and current 0, position is 2 and the
        // result is 1.
        int position = order.indexOf(currentIndex) + 1;
        // From current 1 in [2, 0, 1], position 3 is past the end. With OFF, -1 is returned and
        // currentIndex stays 1. Any repeat mode wraps to order[0], here 2.
        if (position >= order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in playing order. At the start it wraps to the
     * last track when repeating, and otherwise stays on the first.
     *
     * @return the new current index, or -1 for an empty playlist
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = playingOrder();
        // Going back from no selection gives indexOf -1 minus 1, so -2. The test below then lands
        // on position 0 whatever the repeat mode.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            // With order [0, 1, 2] and current 0, repeating wraps to 2, while OFF stays on 0.
            position = ((repeatMode != RepeatMode.OFF) && (currentIndex != -1)) ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    private List<Integer> playingOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A stored order whose size no longer matches the items, such as one loaded with a
            // changed list, is replaced by a new shuffle.
            if ((shuffleOrder == null) || (shuffleOrder.size() != items.size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A fresh order is built on every call, so sequential play needs no stored state.
        return listOrder();
    }

    /**
     * @return the indices of the items as the list holds them
     */
    private List<Integer> listOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Builds a playlist from parallel track arrays, expanding remote playlists unless the entries
     * are to stand as given.
     */
    public static class Builder {

        /**
         * RESOURCES keeps every entry as given; EXPAND, the default, replaces remote playlists
         * with their tracks.
         */
        public enum ExpansionMode { RESOURCES, EXPAND }

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /** Bundled tracks sit in this folder of the assets. */
        static final String AUDIO_FOLDER = "audio";

        String playlistId;
        String name;
        ExpansionMode expansionMode = ExpansionMode.EXPAND;
        Source source = Source.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        String savedState;
        List<String> playHistory;
        int playOptions;
        Map<String, String> extras;
        /**
         * volatile, so a cancel from another thread is seen by the checks inside build.
         */
        volatile State state = State.PENDING;
        /**
         * Each entry is {file, title, description, type}, in that order, as build reads it back.
         */
        private final List<String[]> tracks = new ArrayList<>();

        public Builder(Context context) {
            // This constructor leaves playlistId and name null.
            ownerClassName = context.getClass().getName();
        }

        public Builder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Adds a track for each entry of the parallel arrays.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The files array decides how many tracks are added. With 3 files and 2 titles, the
            // third title is "".
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[] { files[i], entry(titles, i), entry(descriptions, i), entry(types, i) });
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            // A null or short array gives "" rather than failing.
            return ((values != null) && (index < values.length)) ? values[index] : "";
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * @return the playlist, or null when it was cancelled
         */
        public Playlist build() {
            // A builder cancelled before build returns null without ever entering RUNNING.
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.audioFolder = AUDIO_FOLDER;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.savedState = savedState;
            playlist.playHistory = playHistory;
            playlist.playOptions = playOptions;
            playlist.extras = extras;
            for (String[] track : tracks) {
                // Cancellation is checked once per track, so it takes effect between tracks and
                // not during a fetch. state is then left CANCELLED.
                if (isCancelled()) {
                    return null;
                }
                AudioItem item = new AudioItem(track[0], track[1], track[2], AudioItem.MediaType.fromWord(track[3]));
                List<AudioItem> entries = null;
                // Only PLAYLIST tracks are fetched, and only when expansion is on.
                if ((expansionMode != ExpansionMode.RESOURCES) && (item.mediaType == AudioItem.MediaType.PLAYLIST)) {
                    entries = fetchEntries(item);
                }
                // A failed fetch (null) keeps the playlist track itself as one item. A fetch that
                // succeeds with no entries adds nothing, so that track drops out.
                if (entries != null) {
                    playlist.items.addAll(entries);
                } else {
                    playlist.items.add(item);
                }
            }
            // Shuffling after every track is added makes shuffleOrder match the final size.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = State.FINISHED;
            return playlist;
        }

        /**
         * @return the entries that the remote playlist lists, or null when it cannot be fetched
         */
        private static List<AudioItem> fetchEntries(AudioItem playlistItem) {
            String text;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(playlistItem.uri).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try {
                    // Any status other than 200 counts as unfetchable, and the caller keeps the
                    // original track.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    text = new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
                } finally {
                    // The connection is closed both after a read and after an early return on a
                    // bad status.
                    connection.disconnect();
                }
            } catch (IOException e) {
                return null;
            }
            // Text whose first non-blank content is "[playlist]", in any case, is parsed as PLS,
            // and anything else as M3U.
            return text.trim().toLowerCase().startsWith("[playlist]") ? parsePls(playlistItem, text) : parseM3u(playlistItem, text);
        }

        private static List<AudioItem> parsePls(AudioItem playlistItem, String text) {
            Map<String, String> files = new HashMap<>();
            Map<String, String> titles = new HashMap<>();
            List<String> order = new ArrayList<>();
            // Lines split on LF or CRLF.
            for (String line : text.split("\r?\n")) {
                int equals = line.indexOf('=');
                // A line with no '=' or beginning with '=' gets an empty key and matches neither
                // branch.
                String key = (equals > 0) ? line.substring(0, equals).trim().toLowerCase() : "";
                if (key.startsWith("file")) {
                    // For "File2=x.mp3" the key is "file2" and the number "2", which pairs the
                    // file with "Title2". Files keep the order in which their lines appear.
                    order.add(key.substring(4));
                    files.put(key.substring(4), line.substring(equals + 1).trim());
                } else if (key.startsWith("title")) {
                    titles.put(key.substring(5), line.substring(equals + 1).trim());
                }
            }
            List<AudioItem> entries = new ArrayList<>();
            for (String number : order) {
                // A file with no matching title line gets a null title, and listedItem falls back
                // to the playlist's title.
                entries.add(listedItem(playlistItem, files.get(number), titles.get(number)));
            }
            return entries;
        }

        private static List<AudioItem> parseM3u(AudioItem playlistItem, String text) {
            List<AudioItem> entries = new ArrayList<>();
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // For "#EXTINF:123,Some Title" the title is the text after the first comma. It
                    // applies to the next location line only.
                    title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                } else if ((line.length() > 0) && !line.startsWith("#")) {
                    entries.add(listedItem(playlistItem, line, title));
                    title = null;
                }
            }
            return entries;
        }

        /**
         * An entry that names an audio file is a remote file; any other is a live stream.
         */
        private static AudioItem listedItem(AudioItem playlistItem, String location, String title) {
            String uri;
            try {
                // A relative entry is relative to the playlist's own address.
                uri = new URL(new URL(playlistItem.uri), location).toString();
            } catch (IOException e) {
                // An entry that cannot be resolved, e.g. because the playlist's own uri is
                // malformed, is kept exactly as written (MalformedURLException is an IOException).
                uri = location;
            }
            String path = Uri.parse(uri).getPath();
            boolean isFile = (path != null) && path.toLowerCase().matches(".*\\.(mp3|ogg|oga|m4a|aac|wav|flac|opus)");
            // An empty or missing title falls back to the playlist's title; the description always
            // comes from the playlist.
            String itemTitle = ((title != null) && (title.length() > 0)) ? title : playlistItem.title;
            return new AudioItem(uri, itemTitle, playlistItem.description, isFile ? AudioItem.MediaType.REMOTE : AudioItem.MediaType.LIVE);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads until end of stream and then closes the stream.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Writes a playlist to a file as JSON, with the time of saving, and reads it back.
     */
    public static class FileHandler {

        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        volatile State state = State.IDLE;
        /** When the loaded playlist was saved, in milliseconds since 1970. */
        long savedAt;
        /**
         * Set only by the constructor that takes a playlist, which write depends on.
         */
        private final Playlist playlist;
        /**
         * Filled by load and read by the Playlist(FileHandler, Context) constructor through
         * handler.json.
         */
        private JSONObject json;

        public FileHandler() {
            playlist = null;
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject object = new JSONObject();
                // The save time comes first, and load requires it: a file without savedAt fails to
                // load.
                object.put("savedAt", System.currentTimeMillis());
                // JSONObject.put with a null value stores no key, so null fields are simply absent
                // and read restores them as null through optString.
                object.put("playlistId", playlist.playlistId);
                object.put("name", playlist.name);
                object.put("sourceUri", playlist.sourceUri);
                object.put("audioFolder", playlist.audioFolder);
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("source", playlist.source.name());
                object.put("ownerClassName", playlist.ownerClassName);
                object.put("currentIndex", playlist.currentIndex);
                object.put("savedState", playlist.savedState);
                object.put("playOptions", playlist.playOptions);
                // Saving the shuffled order lets a restored playlist keep playing in the same
                // order, since playingOrder reuses it while the size matches.
                if (playlist.shuffleOrder != null) {
                    object.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                if (playlist.playHistory != null) {
                    object.put("playHistory", new JSONArray(playlist.playHistory));
                }
                if (playlist.extras != null) {
                    object.put("extras", new JSONObject(playlist.extras));
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year)
                            .put("type", item.mediaType.name()));
                }
                object.put("items", items);
                // The JSON is written as raw UTF-8 bytes with no length prefix, so load reads the
                // whole file as one object.
                out.write(object.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads the file from the app's private files.
         *
         * @throws java.io.FileNotFoundException when there is none
         */
        public void load(Context context, String filename) throws IOException {
            // A missing or unreadable file throws past the catch, which only handles JSON errors,
            // and state stays LOADING.
            state = State.LOADING;
            try {
                json = new JSONObject(new String(readAll(context.openFileInput(filename)), StandardCharsets.UTF_8));
                savedAt = json.getLong("savedAt");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // DONE is set only if state is still LOADING, so a value another thread set during the
            // read is kept.
            if (state == State.LOADING) {
                state = State.DONE;
            }
        }

        private void read(Playlist target, JSONObject object) throws JSONException {
            target.playlistId = object.optString("playlistId", null);
            target.name = object.optString("name", null);
            target.sourceUri = object.optString("sourceUri", null);
            target.audioFolder = object.optString("audioFolder", null);
            // shuffleMode, repeatMode, source, items and each item's type are required: getString
            // and getJSONArray throw JSONException when one is missing. The other keys fall back
            // to null or 0.
            target.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
            target.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
            target.source = Source.valueOf(object.getString("source"));
            target.ownerClassName = object.optString("ownerClassName", null);
            target.savedState = object.optString("savedState", null);
            target.playOptions = object.optInt("playOptions");
            JSONArray items = object.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.MediaType.valueOf(entry.getString("type")));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                // Items are appended, so the target should start empty, as a freshly constructed
                // playlist does.
                target.items.add(item);
            }
            JSONArray order = object.optJSONArray("shuffleOrder");
            if (order != null) {
                target.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    target.shuffleOrder.add(order.getInt(i));
                }
            }
            JSONArray history = object.optJSONArray("playHistory");
            if (history != null) {
                target.playHistory = new ArrayList<>();
                for (int i = 0; i < history.length(); i++) {
                    target.playHistory.add(history.getString(i));
                }
            }
            JSONObject extras = object.optJSONObject("extras");
            if (extras != null) {
                target.extras = new HashMap<>();
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    target.extras.put(key, extras.getString(key));
                }
            }
            // The index is set after the items are added, so the range check sees the full list. A
            // saved index beyond it, or none at all, gives -1.
            target.setCurrentIndex(object.optInt("currentIndex", -1));
        }
    }
}
