/*
 * Before each test, shared storage is mounted, no cache map is registered, and a Host serves the
 * chime under /chime.ogg and an HTML page under /portal.html. launch opens the screen and points
 * the playlist's track at the served chime. select then drives that track's context menu as a user
 * would, and host.settle runs after each action before its effects are checked on the
 * AudioCacheService, its files and the player. The tests cover a copy's full life,
 * download-then-play order, downloads that must leave no copy, merging an older map file, dropping
 * stale flags, and resetting progress.
 */
package com.selrivio.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Offline copies of the shipped list's remote track, served on this machine, through the screen's
 * context menu and the cache's services as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Index in the current playlist that the menu and the PLAY intent's TRACK_INDEX extra are
     * checked against.
     */
    private static final int TRACK = 1;
    private Host host;
    private String base;
    private String url;
    private ActivityController<Audio390321> controller;
    private Audio390321 screen;
    private AudioCacheService cache;

    @Before
    public void serve() throws Exception {
        // Shared storage is there, and no earlier test's map is registered
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host = new Host();
        Map<String, byte[]> files = new HashMap<>();
        files.put("/chime.ogg", Host.resource("/media/evening_chime.ogg"));
        files.put("/portal.html", "<html>Sign in</html>".getBytes());
        // base is the server's root, so url names the chime and other paths name files the server
        // does not hold.
        base = host.serve(0, files);
        url = base + "/chime.ogg";
        // The assertions read this service's state, fields and files directly.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void close() {
        // Runs after every test, including failed ones, so each test starts with its own server.
        host.close();
    }

    private void launch() {
        controller = host.launch();
        screen = controller.get();
        // Done after launch, on the playlist the launched screen is using.
        track(url);
    }

    /** Points the remote track at the server here. */
    private void track(String uri) {
        Audio390321_PlaylistManager.getCurrentPlaylist().items.get(TRACK).uri = uri;
    }

    /** Picks the track's context menu entry of the group; false when it is not offered. */
    private boolean select(int group) {
        // A fresh menu on each call, so the entries offered reflect the cache's state at that
        // moment.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onItemContextMenu(menu, TRACK);
        for (int i = 0; i < menu.size(); i++) {
            // The first item in the group is chosen, and its result tells whether the screen
            // handled it.
            if (menu.getItem(i).getGroupId() == group) {
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    @Test
    public void downloadIsKeptSavedLoadedAndDeleted() throws Exception {
        launch();
        // Before any copy exists, group 19 is not offered; group 12 is offered and handled, and
        // after settling the file matches the served bytes.
        assertFalse(select(19));
        assertTrue(select(12));
        host.settle();
        File copy = new File(cache.getPath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).state);
        assertArrayEquals(Host.resource("/media/evening_chime.ogg"), Files.readAllBytes(copy.toPath()));
        // No foreground notification is recorded once the download has finished.
        assertNull(shadowOf(cache).getLastForegroundNotification());
        // Asked again, the copy is there: nothing is queued, so nothing holds the foreground
        assertTrue(cache.download(url));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        // With a copy there, no download is offered, and the copy plays
        assertFalse(select(11) || select(12));
        assertTrue(select(15));
        host.settle();
        assertPlayingCopy();
        // The map was saved: with the memory gone, loading the file gives the copy back
        cache.cacheMap.items.clear();
        // With the in-memory items cleared, this intent reloads the map, so isDownloaded is true
        // again only if it was saved.
        host.app.startService(new Intent("com.selrivio.myapp.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertTrue(cache.isDownloaded(url));
        // Group 19 removes both the file and the downloaded flag.
        assertTrue(select(19));
        host.settle();
        assertFalse(copy.exists());
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void downloadAndPlayPlaysOnceDownloaded() {
        launch();
        assertTrue(select(11));
        host.settle();
        assertTrue(cache.isDownloaded(url));
        // -1 means not seen, so the check below fails if either intent is missing.
        int download = -1;
        int play = -1;
        // Scans the delivered intents in order, keeping the index of the last download and of the
        // last play.
        for (int i = 0; i < host.delivered.size(); i++) {
            Intent intent = host.delivered.get(i);
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                download = i;
            } else if ("com.selrivio.myapp.audio.action.PLAY".equals(intent.getAction())) {
                play = i;
                assertEquals(TRACK, intent.getIntExtra("com.selrivio.myapp.extra.TRACK_INDEX", -1));
            }
        }
        // Play after download shows that group 11 starts playback only once the copy is there.
        assertTrue(download >= 0 && play > download);
        assertPlayingCopy();
    }

    private void assertPlayingCopy() {
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // isStreaming is false while the current item's uri is still url, so the player is reading
        // the local copy.
        assertFalse(player.isStreaming());
        assertEquals(url, player.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void downloadsThatLeaveNoCopy() {
        launch();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the download does not start: the state stays NONE and no
        // notification is left. The network is restored afterwards so the server can be reached.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        select(12);
        host.settle();
        assertEquals(CacheItem.Status.NONE, cache.getItem(url).state);
        assertNull(shadowOf(cache).getLastForegroundNotification());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A page instead of the file, and no file at all
        for (String uri : new String[] { base + "/portal.html", base + "/gone.ogg" }) {
            track(uri);
            select(12);
            host.settle();
            assertEquals(uri, CacheItem.Status.ERROR, cache.getItem(uri).state);
            assertFalse(uri, new File(cache.getPath(uri)).exists());
        }
        track(url);
        select(12);
        // Group 13 is chosen before settling, while the download is still pending, so it ends
        // CANCELLED with no file.
        assertTrue(select(13));
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).state);
        assertFalse(new File(cache.getPath(url)).exists());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void oldScreenCacheIsMergedAndDeleted() throws Exception {
        // An older map, saved under the screen-named file, with an empty file at its copy's path.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename(url, "old.ogg");
        old.setDownloaded(url, true);
        AudioCacheSaver.save(host.app, "Audio390321_cache.dat", old);
        File copy = new File(old.getPath(url));
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        launch();
        assertTrue(cache.isDownloaded(url));
        // The merged entry keeps the old copy's path, and the old map file is deleted.
        assertEquals(copy.getPath(), cache.getPath(url));
        assertFalse(host.app.getFileStreamPath("Audio390321_cache.dat").exists());
    }

    @Test
    public void syncDropsTheFlagOfACopyThatIsGone() {
        launch();
        select(12);
        host.settle();
        // The flag survives a stop and restart while the file exists. After the file is deleted,
        // the next restart clears the flag.
        controller.stop().restart();
        host.settle();
        assertTrue(cache.isDownloaded(url));
        new File(cache.getPath(url)).delete();
        controller.stop().restart();
        host.settle();
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void restartResetsTheSavedPosition() {
        launch();
        // Where the playback service left the track
        cache.updateProgress(url, 42000);
        assertTrue(select(18));
        host.settle();
        // Group 18 resets the saved position of 42000 back to 0.
        assertEquals(0, cache.getItem(url).progress);
    }
}
