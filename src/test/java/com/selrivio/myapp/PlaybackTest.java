/*
 * Robolectric tests that drive the launched screen the way a user would: they tap list rows, click
 * controls and choose menu items. After each action they call Host.settle, so that the
 * AudioService's started intents, the loopers and the background tasks have run before anything is
 * asserted. A track can play only if its data source has been registered with the bundled Ogg
 * file's length and tags, or if it is a file written on disk. Time moves forward by idling the
 * main looper for a given span and then settling. Each test sets its own Host, and close ends that
 * Host's screens and services.
 */
package com.selrivio.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * Playback through the screen as the app joins it: rows, controls, menus and the AudioService
 * they start, with the media framework answering for the tracks the test makes playable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlaybackTest {

    private static final String CHIME = Host.MEDIA_HOST + "/audio/evening_chime.ogg";
    /**
     * Set by launch, or directly in the download test; close after each test ends the screens and
     * services this Host made.
     */
    private Host host;
    private Audio390321 screen;
    /**
     * The instance the Host created for AudioService; Host keeps one per class, so the service the
     * screen binds and the one handed started intents are this same object.
     */
    private AudioService service;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void tappedTrackPlaysPausesBlinksSeeksAndResumesWhereStopped() throws Exception {
        launch();
        // Registers the chime's length, read from its last granule position, so the total time
        // shown comes from the file's own header.
        playable(CHIME);
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Evening Chime", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertTrue(row(1).startsWith("\u25B6"));
        // Advances the main looper's clock one second and runs what falls due, so the shown
        // position moves on.
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));

        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 2000 ms would; the position
        // is checked within 100 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals(2000, service.getPosition(), 100);
        assertEquals(2000, bar.getProgress(), 100);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        int left = service.getPosition();
        // Pausing saves the position in the cache service's item for the track; play after stop
        // resumes from this same value.
        assertEquals(left, host.service(AudioCacheService.class).getItem(CHIME).progress);
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(left, service.getPosition(), 100);

        // The refreshed playlist replaces the one playing; the service keeps its track in it.
        Playlist old = service.getPlaylist();
        menu(R.id.refresh);
        assertNotSame(old, service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(row(1).startsWith("\u25B6"));
    }

    @Test
    public void nextPrevAndTrackEndsFollowRepeatAndShuffle() throws Exception {
        launch();
        Playlist list = service.getPlaylist();
        // Each remote item is made playable, so next, prev and track ends never land on an error;
        // asset tracks are registered by Host's constructor.
        for (AudioItem item : list.items) {
            if (item.isRemote()) {
                playable(item.uri);
            }
        }
        int last = list.size() - 1;
        tap(0);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageButton repeat = (ImageButton) view(R.id.indicator_repeat);
        // The button's drawable is identified by the resource id it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Plays past the track's end so its completion runs; repeat-one then replays index 0.
        endTrack();
        assertPlaying(0);
        // A second click moves the mode to all tracks and stores it, so the last track's end wraps
        // to index 0.
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.selrivio.myapp.AudioActivity", 0).getString("REPEAT_MODE", null));
        tap(last);
        endTrack();
        assertPlaying(0);
        menu(R.id.repeat_mode_off);
        // With repeat off, the last track's end stops playback and leaves the index on it.
        tap(last);
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(last, list.getCurrentIndex());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The playlist's indices in shuffled play order; ending order.get(0) must move to
        // order.get(1).
        List<Integer> order = list.shuffleOrder;
        tap(order.get(0));
        endTrack();
        assertPlaying(order.get(1));

        // With the service on another playlist, next only moves the screen's selection.
        service.setPlaylist(new Playlist.Builder("other", "Other").build());
        click(R.id.next);
        assertEquals(order.get(2).intValue(), list.getCurrentIndex());
        assertSame(list.getItem(order.get(1)), service.getCurrentItem());
    }

    @Test
    public void remoteTrackErrorDownloadedCopyShareAndLiveStream() throws Exception {
        launch();
        // The chime is not registered and is not a file on disk, so the media framework gets no
        // info and the track fails.
        tap(1);
        assertEquals("Unable to play Evening Chime", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        AudioCacheService cache = host.service(AudioCacheService.class);
        // Writes a downloaded copy at the cache path; Host reads that file's header when it is
        // opened, so the tap plays the local copy, not a stream.
        cache.cacheMap.setFilename(CHIME, "chime.ogg");
        cache.setDownloaded(CHIME, true);
        File copy = new File(cache.getPath(CHIME));
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), Host.resource("/media/evening_chime.ogg"));
        tap(1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Evening Chime " + CHIME, share.getStringExtra(Intent.EXTRA_TEXT));

        // A live stream has no length and plays on.
        host.media.put(DataSource.toDataSource(service.getPlaylist().getItemUri(2)), -1);
        tap(2);
        idle(5000);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void downloadAndPlayLoadsItsPlaylistThenPlays() throws Exception {
        // A separate Host launches a screen and ends it fully; closing it also ends its services,
        // so the test goes on with no screen.
        try (Host first = new Host()) {
            first.launch().pause().stop().destroy();
            first.settle();
        }
        host = new Host();
        service = host.service(AudioService.class);
        playable(CHIME);
        Intent load = Audio390321_PlaylistManager.createLoadIntent(host.app, "Audio390321_playlist.json");
        Intent play = new Intent("com.selrivio.myapp.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.selrivio.myapp.extra.TRACK_INDEX", 1)
                .putExtra("com.selrivio.myapp.extra.PLAYLIST_ID", "Audio390321/playlist_846182_253178_390321")
                .putExtra("com.selrivio.myapp.extra.PLAYLIST_MANAGER_PREFIX", Audio390321_PlaylistManager.getActionPrefix())
                .putExtra("com.selrivio.myapp.extra.TITLE", "Chime")
                .putExtra("com.selrivio.myapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        // Called directly rather than through settle, so the service's state is checked before the
        // load intent runs; settle then loads the playlist and plays index 1.
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isPreparing());
        assertEquals("Chime", service.getTrackTitle());
        assertNull(service.getPlaylist());
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(CHIME, service.getCurrentItem().uri);
    }

    private void launch() {
        host = new Host();
        screen = host.launch().get();
        service = host.service(AudioService.class);
    }

    /** Lets the media framework open the remote track, as its server would serve it. */
    private void playable(String uri) throws Exception {
        host.addMedia(DataSource.toDataSource(uri), Host.resource("/media/evening_chime.ogg"));
    }

    private void assertPlaying(int index) {
        assertTrue(service.isPlaying());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
    }

    private void endTrack() {
        // For example, with a duration of 3000 and a position of 1200 it idles 1900 ms, 100 ms
        // past the end.
        idle(service.getDuration() - service.getPosition() + 100);
    }

    private void idle(long millis) {
        // idleFor moves the clock and runs due messages; settle then handles the intents and work
        // these started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private void tap(int index) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // Only rows that are laid out have a holder; for other positions this lookup gives null,
        // so the index must be on screen.
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.settle();
    }

    private void click(int id) {
        view(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String row(int index) {
        // The title the bound row shows; the playing row's title begins with the U+25B6 mark.
        View row = ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
        return ((TextView) row.findViewById(R.id.item_title)).getText().toString();
    }
}
