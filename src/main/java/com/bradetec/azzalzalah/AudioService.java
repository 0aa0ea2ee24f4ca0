package com.bradetec.azzalzalah;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: plays the tracks of a playlist with the platform MediaPlayer.
 */
public class AudioService extends Service {

    public enum PlaybackState { Playing, Paused, Preparing, Stopped }

    public int playIndex;
    private Playlist playlist;

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public void setAutoPlay(boolean autoPlay) { }
    public String getPlayAction() { return "com.bradetec.azzalzalah.audio.action.PLAY"; }
    public String getPauseAction() { return "com.bradetec.azzalzalah.audio.action.PAUSE"; }
    public String getStopAction() { return "com.bradetec.azzalzalah.audio.action.STOP"; }
    public String getPreviousAction() { return "com.bradetec.azzalzalah.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.bradetec.azzalzalah.audio.action.NEXT"; }
    public int getPosition() { return -1; }
    public int getDuration() { return -1; }
    public void seekTo(int position) { }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public boolean hasTrack() { return false; }
    public String getTitle() { return getString(R.string.no_track); }
    public AudioItem getCurrentItem() { return null; }
    public PlaybackState getPlaybackState() { return PlaybackState.Stopped; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public void setRepeat(Playlist.RepeatMode mode) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }
}
