package com.selrivio.myapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: the playback issue fills this in.
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    int nextIndex;

    public static void notifyPlaylistExpanded(Playlist oldPlaylist) {
    }

    public static void notifyPlaylistLoaded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public void setAutoAdvance(boolean autoAdvance) {
    }

    public void setPlaylist(Playlist playlist) {
    }

    public Playlist getPlaylist() {
        return null;
    }

    public PlaybackState getState() {
        return PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return false;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean hasTrack() {
        return false;
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public String getTrackTitle() {
        return getString(R.string.no_track);
    }

    public int getPosition() {
        return -1;
    }

    public int getDuration() {
        return -1;
    }

    public void seekTo(int position) {
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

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
