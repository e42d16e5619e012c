package com.Cydarex.Parton.Songs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: signatures only, to be written for real.
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }
    int trackIndex;
    static void onPlaylistLoaded(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }
    PlaybackState getPlaybackState() { return PlaybackState.Stopped; }
    boolean isPlaying() { return false; }
    boolean isPaused() { return false; }
    boolean isPreparing() { return false; }
    boolean isActive() { return false; }
    boolean isStreaming() { return false; }
    Playlist getPlaylist() { return null; }
    void setPlaylist(Playlist playlist) { }
    void setPlayOnLoad(boolean playOnLoad) { }
    AudioItem getCurrentItem() { return null; }
    String getNowPlayingText() { return ""; }
    int getPosition() { return -1; }
    int getDuration() { return -1; }
    void seekTo(int position) { }
    void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    Playlist.RepeatMode getRepeatMode() { return null; }
    Playlist.PlayOrder getPlayOrder() { return null; }
    String getPlayAction() { return "com.Cydarex.Parton.Songs.audio.action.PLAY"; }
    String getPauseAction() { return "com.Cydarex.Parton.Songs.audio.action.PAUSE"; }
    String getStopAction() { return "com.Cydarex.Parton.Songs.audio.action.STOP"; }
    String getPrevAction() { return "com.Cydarex.Parton.Songs.audio.action.PREV"; }
    String getNextAction() { return "com.Cydarex.Parton.Songs.audio.action.NEXT"; }
    @Override public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
}
