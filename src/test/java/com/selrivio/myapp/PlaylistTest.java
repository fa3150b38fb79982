package com.selrivio.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Host host = new Host();
    private final Map<String, byte[]> files = new HashMap<>();

    @After
    public void tearDown() {
        host.close();
    }

    private void servePls(String... entries) throws Exception {
        StringBuilder pls = new StringBuilder("[playlist]\n");
        for (int i = 0; i < entries.length; i++) {
            pls.append("File").append(i + 1).append("=/").append(entries[i]).append("\nTitle").append(i + 1).append('=').append(entries[i]).append('\n');
        }
        files.put("/playlists/favourites.pls", pls.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartExpandsAndSavesTheShippedTracksAndTheNextLoadsThem() throws Exception {
        servePls("a.ogg", "live");
        host.serve(0, files);
        ActivityController<Audio390321> first = host.launch();
        List<String> expanded = Arrays.asList("Morning Bell", "Evening Chime", "Selrivio Radio", "a.ogg", "live");
        assertEquals(expanded, Host.rows(first.get()));
        assertTrue(new File(host.app.getFilesDir(), "Audio390321_playlist.json").exists());
        Playlist playlist = Audio390321_PlaylistManager.getCurrentPlaylist();
        assertEquals(AudioItem.MediaType.REMOTE, playlist.getItem(3).mediaType);
        assertTrue(playlist.getItem(4).mediaType.isLive());
        first.pause().stop().destroy();
        host.settle();

        // Expanding again would now fetch another list: the fresh file is loaded instead.
        servePls("b.ogg");
        assertEquals(expanded, Host.rows(host.launch().get()));
    }

    @Test
    public void refreshExpandsAnewUnderItsIndicatorAndAnErrorEndsIt() throws Exception {
        CountDownLatch[] answer = { new CountDownLatch(0) };
        Map<String, byte[]> slowFiles = new HashMap<String, byte[]>() {
            @Override
            public byte[] get(Object path) {
                try {
                    answer[0].await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return files.get(path);
            }
        };
        servePls("a.ogg");
        host.serve(0, slowFiles);
        ActivityController<Audio390321> controller = host.launch();
        Audio390321 screen = controller.get();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);

        servePls("b.ogg", "c.ogg");
        screen.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        host.settle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(Arrays.asList("Morning Bell", "Evening Chime", "Selrivio Radio", "b.ogg", "c.ogg"), Host.rows(screen));

        screen.onOptionsItemSelected(refresh);
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(new Intent("com.selrivio.myapp.Audio390321.PlaylistManager.broadcast.ERROR")
                .putExtra("com.selrivio.myapp.PlaylistManager.extra.STATUS", PlaylistStatus.ERROR_EXPANDING.name()));
        assertNull(MenuItemCompat.getActionView(refresh));
        host.settle();

        // An expansion still running when the screen is recreated keeps its indicator.
        answer[0] = new CountDownLatch(1);
        screen.onOptionsItemSelected(refresh);
        host.service(Audio390321_PlaylistManager.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 0);
        while (!Audio390321_PlaylistManager.isExpanding(host.app)) {
            Thread.sleep(10);
        }
        controller.recreate();
        MenuItem recreated = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(MenuItemCompat.getActionView(recreated) instanceof ProgressBar);
        answer[0].countDown();
        host.settle();
        assertNull(MenuItemCompat.getActionView(recreated));
    }

    @Test
    public void aStalePlaylistFileIsExpandedAgain() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("Audio390321/playlist_846182_253178_390321", null);
        builder.expansionMode = Playlist.Builder.ExpansionMode.RESOURCES;
        Playlist old = builder.addTracks(new String[] { "old.ogg" }, new String[] { "Old" }, null, new String[] { "asset" }).build();
        File file = new File(host.app.getFilesDir(), "Audio390321_playlist.json");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            new Playlist.FileHandler(old).write(out);
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("savedAt", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        servePls("a.ogg");
        host.serve(0, files);
        assertEquals(Arrays.asList("Morning Bell", "Evening Chime", "Selrivio Radio", "a.ogg"), Host.rows(host.launch().get()));
    }

    @Test
    public void expansionFetchesPlsAndM3uAndKeepsWhatCannotBeFetched() throws Exception {
        files.put("/list.pls", "[playlist]\nFile1=song.ogg\nTitle1=Song\nFile2=http://radio.test/live\n".getBytes(StandardCharsets.UTF_8));
        files.put("/list.m3u", "#EXTM3U\n#EXTINF:12,Tune\n/music/tune.mp3\n".getBytes(StandardCharsets.UTF_8));
        String base = host.serve(0, files);
        String[] uris = { base + "/list.pls", base + "/list.m3u", base + "/missing.pls" };
        String[] types = { "playlist", "playlist", "playlist" };
        Playlist playlist = new Playlist.Builder("id", "name").addTracks(uris, new String[] { "P", "M", "X" }, null, types).build();

        assertEquals(Arrays.asList(base + "/song.ogg", "http://radio.test/live", base + "/music/tune.mp3", base + "/missing.pls"),
                Arrays.asList(playlist.getItemUri(0), playlist.getItemUri(1), playlist.getItemUri(2), playlist.getItemUri(3)));
        assertEquals(Arrays.asList("Song", "P", "Tune", "X"),
                Arrays.asList(playlist.getItem(0).title, playlist.getItem(1).title, playlist.getItem(2).title, playlist.getItem(3).title));
        assertEquals(AudioItem.MediaType.REMOTE, playlist.getItem(0).mediaType);
        assertTrue(playlist.getItem(1).mediaType.isLive());
        assertEquals(AudioItem.MediaType.PLAYLIST, playlist.getItem(3).mediaType);

        Playlist.Builder resources = new Playlist.Builder("id", "name").addTracks(uris, null, null, types);
        resources.expansionMode = Playlist.Builder.ExpansionMode.RESOURCES;
        assertEquals(3, resources.build().size());

        Playlist.Builder cancelled = new Playlist.Builder("id", "name").addTracks(uris, null, null, types);
        cancelled.cancel();
        assertNull(cancelled.build());
    }

    @Test
    public void aPlaylistFileIsReadBackAsWritten() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("id", "Name");
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.savedState = "state";
        builder.playHistory = Arrays.asList("a");
        builder.extras = new HashMap<>();
        builder.extras.put("key", "value");
        Playlist playlist = builder.addTracks(new String[] { "a.ogg", "http://s/b.ogg" }, new String[] { "A", "B" },
                new String[] { "first", "second" }, new String[] { "asset", "remote" }).build();
        playlist.setCurrentIndex(1);
        playlist.getItem(1).artist = "Artist";
        long before = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("list.json", 0))) {
            new Playlist.FileHandler(playlist).write(out);
        }

        Playlist.FileHandler handler = new Playlist.FileHandler();
        handler.load(host.app, "list.json");
        assertTrue(handler.savedAt >= before);
        Playlist read = new Playlist(handler, host.app);
        assertEquals(playlist.items, read.items);
        assertEquals("Artist", read.getItem(1).artist);
        assertEquals(playlist.shuffleOrder, read.shuffleOrder);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals("value", read.extras.get("key"));
        assertEquals(playlist.playHistory, read.playHistory);
        assertTrue(read.isSamePlaylist(playlist));

        try {
            new Playlist.FileHandler().load(host.app, "none.json");
            throw new AssertionError("no file was found");
        } catch (FileNotFoundException expected) {
            // The manager reads this as NOT_FOUND.
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatModeAtTheEndsAndTheShuffleOrder() {
        Playlist playlist = new Playlist.Builder("id", "name")
                .addTracks(new String[] { "a", "b", "c" }, null, null, new String[] { "asset", "asset", "asset" }).build();
        assertEquals(0, playlist.advance(Playlist.Advance.MANUAL));
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.advance(Playlist.Advance.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, playlist.previous());
        assertEquals(1, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertEquals(0, playlist.previous());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.advance(Playlist.Advance.MANUAL));
        assertEquals(1, playlist.advance(Playlist.Advance.MANUAL));
        assertEquals(-1, playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.previous());
        playlist.shuffle();
        assertEquals(Arrays.asList(0, 1, 2), sorted(playlist.shuffleOrder));
        assertFalse(playlist.isValidIndex(3));
    }

    private static List<Integer> sorted(List<Integer> values) {
        List<Integer> copy = new ArrayList<>(values);
        java.util.Collections.sort(copy);
        return copy;
    }
}
