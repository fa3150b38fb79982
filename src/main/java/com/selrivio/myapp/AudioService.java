/*
 * Plays the tracks of a playlist one MediaPlayer at a time and reports everything it does through
 * local broadcasts. onStartCommand turns PLAY, PAUSE, STOP, PREV and NEXT intents into calls. A
 * PLAY that names a playlist the service does not hold goes through awaitPlaylist: it listens for
 * the manager's loaded or not-loaded broadcast and sends the load intent, and the manager hands
 * the playlist over in the static loadedPlaylist field. playTrack releases the old player, picks
 * the asset, the downloaded copy or the uri as the source, and prepares the new player
 * asynchronously. onPrepared, onCompletion and onError then drive playback on from there. The
 * cache service bound in onCreate supplies saved positions and downloaded copies. Until it
 * connects, tracks start at zero and stream.
 */
package com.selrivio.myapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of the playlist a screen hands it, one MediaPlayer per track: bundled tracks
 * from the assets, downloaded copies from the audio cache, anything else streamed from its uri.
 * It reports through local broadcasts and keeps the playlist's current index and state in line.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * The STATE_CHANGED broadcast carries these names as strings, so renaming a constant changes
     * what receivers see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Extras and broadcast actions are this prefix plus a name: broadcastIntent("ERROR") gives
     * "com.selrivio.myapp.broadcast.ERROR".
     */
    private static final String EXTRA_PREFIX = "com.selrivio.myapp.extra.";
    private static final String BROADCAST_PREFIX = "com.selrivio.myapp.broadcast.";

    /** The last playlist a manager loaded, which its PLAYLIST_LOADED broadcast names by id. */
    private static volatile Playlist loadedPlaylist;
    /** A playlist whose expansion replaces it: the service keeps its track in the new one. */
    private static volatile Playlist expandedPlaylist;

    /**
     * How many failed tracks in a row the service has skipped on its own. The screen resets it
     * when it hands a playlist or acts on a track.
     */
    int skippedTracks;
    /** Set while the service moves on by itself, so that a track that fails is skipped. */
    private boolean autoAdvance;
    /**
     * The playlist played from; the service moves its current index and mirrors its state into
     * playerState.
     */
    private Playlist playlist;
    /**
     * A new player is made for each track, and it is null between tracks.
     */
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer; every call that needs a prepared player
     * (pause, getCurrentPosition, seekTo) checks it first.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Null while a PLAY waits for its playlist, so hasTrack is false and pause ignores the
     * Preparing state.
     */
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * The track's title, else its uri; it is also the title in the error message.
     */
    private String nowPlayingText;
    /** Where the track being prepared starts, in milliseconds. */
    private int startPosition;
    /**
     * Null until the binding connects or after it drops; every use checks it.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only while a PLAY waits. pendingIndex is -1 when that PLAY named no track.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver playlistReceiver;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is taken from the binder's reference, so the service calls it
            // directly.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called by a playlist manager before it replaces the old playlist with its expansion.
     */
    public static void notifyPlaylistExpanded(Playlist oldPlaylist) {
        // Static and volatile because the manager sets it on its own object, and setPlaylist reads
        // and clears it later.
        expandedPlaylist = oldPlaylist;
    }

    /**
     * Called by a playlist manager when it has loaded a playlist, before it broadcasts
     * PLAYLIST_LOADED.
     */
    public static void notifyPlaylistLoaded(Playlist playlist) {
        // The receiver reads this field rather than the broadcast. It checks the id against the
        // pending one, so a playlist loaded for an earlier PLAY is ignored.
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if it is not running. cacheService stays null
        // until onServiceConnected.
        bindService(new Intent("com.selrivio.myapp.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a binder that exposes this service, through which screens call
        // setPlaylist, seekTo and the getters.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or an unknown action falls through every branch and does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                // playTrack does nothing when the playlist has no item at the index it is given.
                playTrack(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            // At the end of a playlist that does not repeat, next leaves the track as it is.
            int index = (playlist != null) ? playlist.advance(Playlist.Advance.MANUAL) : -1;
            if (index != -1) {
                playTrack(index);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Progress is recorded before unbinding, while the cache service can still take it.
        releasePlayer(true);
        awaitNoPlaylist();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A PLAY with no id, or with the held playlist's id, plays from the held playlist. Any
        // other id waits for that playlist to load.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.playlistId))) {
            awaitPlaylist(intent, playlistId, index);
            return;
        }
        // Ends any earlier wait, so a later PLAY on the held playlist wins over a load still in
        // progress.
        awaitNoPlaylist();
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // No track named: the selected one, else the first in playing order.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : playlist.advance(Playlist.Advance.MANUAL);
        }
        // The same track already under way is resumed if paused and otherwise left alone.
        // Comparing the item as well as the index catches a playlist whose track at that index has
        // changed.
        if ((state != PlaybackState.Stopped) && playlist.isCurrentIndex(index) && AudioItem.sameItem(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    /**
     * Sends the load intent of the playlist that the PLAY names, and plays the track once the
     * manager has loaded it.
     */
    private void awaitPlaylist(Intent intent, String playlistId, int index) {
        // The old track is released with its progress and currentItem is cleared. autoAdvance is
        // cleared so a failure of the awaited playlist is not skipped past.
        awaitNoPlaylist();
        releasePlayer(true);
        currentItem = null;
        autoAdvance = false;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        // The manager's own action prefix, so the receiver hears only that manager, e.g. prefix +
        // "broadcast.PLAYLIST_LOADED".
        String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                Playlist loaded = loadedPlaylist;
                // A playlist that cannot load ends the wait and reports an error using the title
                // the PLAY gave.
                if (broadcast.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                    awaitNoPlaylist();
                    fail(nowPlayingText);
                } else if ((loaded != null) && pendingPlaylistId.equals(loaded.playlistId)) {
                    // An invalid pending index, such as -1 when the PLAY named none, falls back to
                    // the first track in playing order.
                    int track = pendingIndex;
                    awaitNoPlaylist();
                    setPlaylist(loaded);
                    playTrack(loaded.isValidIndex(track) ? track : loaded.advance(Playlist.Advance.MANUAL));
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        // The filter carries the default category, like the broadcasts this service sends itself.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        nowPlayingText = (title != null) ? title : "";
        // The state is Preparing with no track: screens show the title, and pause leaves this
        // state alone.
        setState(PlaybackState.Preparing);
        broadcastNowPlaying();
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        try {
            if (loadIntent != null) {
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            awaitNoPlaylist();
            fail(nowPlayingText);
        }
    }

    /**
     * With no wait on, this only clears the id.
     */
    private void awaitNoPlaylist() {
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        pendingPlaylistId = null;
    }

    private void playTrack(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Ends any wait, so a late PLAYLIST_LOADED cannot replace the track chosen here.
        awaitNoPlaylist();
        // Runs before currentItem changes, so the old track's position is recorded against the old
        // track.
        releasePlayer(true);
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        // The saved position from the cache, which onPrepared seeks to. It is zero when the cache
        // is not connected.
        startPosition = (cacheService != null) ? cacheService.getItem(item.uri).progress : 0;
        setState(PlaybackState.Preparing);
        broadcastNowPlaying();
        Intent trackChanged = broadcastIntent("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        broadcastManager.sendBroadcast(trackChanged);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            // The copy's path is used only for a track marked downloaded, and it is "" otherwise.
            String copy = ((cacheService != null) && cacheService.isDownloaded(item.uri)) ? cacheService.getPath(item.uri) : "";
            streaming = false;
            // Source order: bundled asset, then an existing downloaded copy, then the uri. A copy
            // that is recorded but missing from disk falls back to streaming.
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.audioFolder));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if ((copy.length() > 0) && new File(copy).exists()) {
                player.setDataSource(copy);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // onPrepared or onError follows; until then prepared stays false.
            player.prepareAsync();
        } catch (Exception e) {
            // A source that cannot be opened (IOException) or that the player refuses.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        // Pausing while a track prepares sets Paused, and onPrepared then leaves the player
        // unstarted until resume.
        if ((state == PlaybackState.Playing) || ((state == PlaybackState.Preparing) && (currentItem != null))) {
            if (prepared) {
                player.pause();
                recordProgress();
            }
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // Still preparing: onPrepared starts it.
            setState(PlaybackState.Preparing);
        }
    }

    private void stop() {
        awaitNoPlaylist();
        releasePlayer(true);
        setState(PlaybackState.Stopped);
        // Ends the service; onDestroy then unbinds from the cache.
        stopSelf();
    }

    /**
     * Lets go of the player; a track left partway is recorded in the cache.
     */
    private void releasePlayer(boolean record) {
        // Passing false skips recording: after completion the position has just been set to zero,
        // and after a failure there is no position worth keeping.
        if (player != null) {
            if (record) {
                recordProgress();
            }
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void recordProgress() {
        // Only remote files keep a position, and only a prepared player has one.
        if (prepared && (cacheService != null) && (currentItem != null) && currentItem.isCacheable()) {
            cacheService.updateProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    /**
     * Ends the track with an error. Moving on by itself, the service skips to the next track
     * until it has tried each of them once.
     */
    private void fail(String title) {
        releasePlayer(false);
        setState(PlaybackState.Stopped);
        Intent error = broadcastIntent("ERROR");
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_cannot_play, title));
        broadcastManager.sendBroadcast(error);
        // skippedTracks counts failures in a row and onPrepared resets it. In a four-track
        // playlist where every track fails, the counts 1, 2 and 3 skip on and the fourth failure
        // stops, so each track is tried once.
        if (autoAdvance && (playlist != null) && (++skippedTracks < playlist.size())) {
            int index = playlist.advance(Playlist.Advance.MANUAL);
            if (index != -1) {
                playTrack(index);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        skippedTracks = 0;
        // Seeks only to a position inside the track. A saved zero, or a position past the
        // duration, starts from the beginning.
        if ((startPosition > 0) && (startPosition < mp.getDuration())) {
            mp.seekTo(startPosition);
        }
        // Starts only if nothing paused or stopped the track while it prepared.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track's saved position goes back to zero, so it starts from the beginning
        // next time.
        if ((cacheService != null) && currentItem.isCacheable()) {
            cacheService.updateProgress(currentItem.uri, 0);
        }
        releasePlayer(false);
        int index = (playlist != null) ? playlist.advance(Playlist.Advance.AUTOMATIC) : -1;
        // -1 means the playlist has no next track for automatic advance, so playback stops.
        // Otherwise autoAdvance is set so a failing next track is skipped.
        if (index == -1) {
            setState(PlaybackState.Stopped);
        } else {
            autoAdvance = true;
            playTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(nowPlayingText);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Also fires for the seek that onPrepared makes to the saved position.
        Intent changed = broadcastIntent("POSITION_CHANGED");
        changed.putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition());
        broadcastManager.sendBroadcast(changed);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so anything reading the playlist sees the same state as
            // the broadcast.
            playlist.playerState = newState;
        }
        Intent changed = broadcastIntent("STATE_CHANGED");
        changed.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        changed.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(changed);
    }

    private void broadcastNowPlaying() {
        Intent changed = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        changed.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(changed);
    }

    private static Intent broadcastIntent(String name) {
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    /**
     * Takes the playlist to play from. The track playing goes on; when the new playlist is the
     * expansion of the old one, the track is found in it again.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        Playlist expanded = expandedPlaylist;
        if (newPlaylist == null) {
            return;
        }
        // Applies when the new playlist replaces the one named by notifyPlaylistExpanded. That
        // mark is cleared so it is used once.
        if (newPlaylist.isSamePlaylist(expanded)) {
            expandedPlaylist = null;
            if ((currentItem != null) && !AudioItem.sameItem(currentItem, newPlaylist.getCurrentItem())) {
                // indexOf matches by uri, title, description and type through AudioItem.equals,
                // and gives -1 when the track is not in the expansion.
                newPlaylist.setCurrentIndex(newPlaylist.items.indexOf(currentItem));
            }
        }
        newPlaylist.playerState = state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * @return true when the track comes from its uri, not from the assets or a downloaded copy
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return (nowPlayingText != null) ? nowPlayingText : getString(R.string.no_track);
    }

    public int getPosition() {
        // -1 while no prepared player exists, and likewise for getDuration.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else if (state == PlaybackState.Preparing) {
            // A seek during preparation replaces the start position that onPrepared seeks to.
            startPosition = position;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * onStartCommand matches the incoming action against these strings.
     */
    public String getPlayAction() {
        return "com.selrivio.myapp.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.selrivio.myapp.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.selrivio.myapp.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.selrivio.myapp.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.selrivio.myapp.audio.action.NEXT";
    }
}
