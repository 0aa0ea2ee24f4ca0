/*
 * Keeps one MediaPlayer, created for the first track and reset for each later one. It also keeps a
 * PlaybackState, which is mirrored into the held playlist and broadcast on every change. Requests
 * arrive as start actions in onStartCommand, while bound screens use the getters, setPlaylist,
 * seekTo and setRepeat. A track opens in startTrack and prepares asynchronously; the prepared
 * listener starts it only if the state is still Preparing. On completion the playlist advances,
 * and open or playback errors go through fail, which stops and broadcasts an error.
 */
package com.bradetec.azzalzalah;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with the platform MediaPlayer: bundled tracks from the app's
 * assets, remote ones by URL. Screens bind it for its state and start it with the actions below;
 * it reports what it does through broadcasts.
 */
public class AudioService extends Service {

    public enum PlaybackState { Playing, Paused, Preparing, Stopped }

    /**
     * Extras of a play request; when one is missing, the held player type or playIndex is used.
     */
    static final String EXTRA_TRACK_INDEX = "com.bradetec.azzalzalah.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.bradetec.azzalzalah.extra.PLAYER_TYPE";

    /** The track a play request plays when it names no track of the list. */
    public int playIndex;
    private Playlist playlist;
    private boolean autoPlay;
    private int playerType;
    /**
     * Null until the first track opens and again after onDestroy; otherwise it is reused through
     * reset.
     */
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next startTrack, stop or onDestroy. The position and
     * duration getters and seekTo touch the player only while this is true.
     */
    private boolean prepared;
    private AudioItem currentItem;
    /**
     * Independent of prepared: the state can be Paused while prepared is false, when pause came
     * during preparation.
     */
    private PlaybackState state = PlaybackState.Stopped;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set even when the track stays paused, so a later play resumes with start instead of
            // preparing again.
            prepared = true;
            // A pause asked for while preparing keeps the track paused until play is asked again.
            if (state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The playlist's repeat and shuffle modes choose what follows the finished track.
            if (playlist != null && playlist.advance(Playlist.Advance.AUTOMATIC)) {
                // startTrack resets the player for the next track, so the state moves to Preparing
                // rather than Stopped.
                startTrack(playlist.currentIndex());
            } else {
                prepared = false;
                setState(PlaybackState.Stopped);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // Returning true marks the error as handled, so the platform does not also call the
            // completion listener.
            return true;
        }
    };

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist; with auto play on, a playlist other than the one held starts playing. */
    public void setPlaylist(Playlist playlist) {
        // Worked out before the field is replaced, because isSameAs compares against the playlist
        // currently held. Example: with autoPlay on, a playlist that isSameAs reports as the same
        // does not restart playback.
        boolean other = playlist != null && !playlist.isSameAs(this.playlist);
        this.playlist = playlist;
        if (playlist != null) {
            // The incoming playlist takes on the service's current state.
            playlist.playerState = state;
        }
        if (other && autoPlay) {
            play(playIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return "com.bradetec.azzalzalah.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.bradetec.azzalzalah.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.bradetec.azzalzalah.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.bradetec.azzalzalah.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.bradetec.azzalzalah.audio.action.NEXT";
    }

    /** The position in the track while one is prepared, else -1. */
    public int getPosition() {
        // player is non-null whenever prepared is true, since only onPrepared sets prepared and
        // onDestroy clears both.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length, -1 when it is unknown (not prepared yet, or a live stream). */
    public int getDuration() {
        if (!prepared) {
            return -1;
        }
        int duration = player.getDuration();
        // Example: a stream that reports 0 or a negative length yields -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            Intent intent = new Intent("com.bradetec.azzalzalah.broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bradetec.azzalzalah.extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a remote track is playing (not a bundled one). */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeat(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The player type changes only when the request carries it; every state broadcast
            // echoes it.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, playIndex));
        } else if (getPauseAction().equals(action)) {
            // Pausing while Stopped or already Paused does nothing. Pausing while Preparing only
            // changes the state, so onPrepared leaves the player unstarted.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // playPrevious and advance move the playlist's index themselves; startTrack then opens
            // whichever index they chose.
            if (playlist != null && playlist.playPrevious()) {
                startTrack(playlist.currentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
                startTrack(playlist.currentIndex());
            }
        }
        // After the process is killed, the service is not restarted unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        super.onDestroy();
    }

    /**
     * Plays the track at the index; an index outside the list plays playIndex. The track already
     * preparing or playing goes on, the paused one resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // playIndex itself is not checked here: itemAt decides what an invalid index gives,
            // and null ends the request.
            index = playIndex;
        }
        AudioItem item = playlist.itemAt(index);
        if (item == null) {
            return;
        }
        // For the same address that isn't Stopped, Playing and Preparing carry on with only the
        // index updated; only Paused changes anything.
        if (player != null && AudioItem.isSameItem(item, currentItem)
                && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    // Example: pause during preparation, then play. The state returns to
                    // Preparing, and onPrepared starts the player.
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        startTrack(index);
    }

    /** Opens the track at the index from its start and prepares it; it starts when prepared. */
    private void startTrack(int index) {
        // Every caller checks first that playlist is non-null.
        AudioItem item = playlist.itemAt(index);
        playlist.setCurrentIndex(index);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
        } else {
            // reset returns a used player to idle so that a new data source can be set.
            player.reset();
        }
        prepared = false;
        // Compared before currentItem is replaced, so reopening the same address, as after a stop,
        // sends no TRACK_CHANGED.
        boolean changed = !AudioItem.isSameItem(item, currentItem);
        // Set before the source is opened, so that an error message from fail names this track.
        currentItem = item;
        if (changed) {
            Intent intent = new Intent("com.bradetec.azzalzalah.broadcast.TRACK_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(intent);
        }
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException e) {
            // On an unreadable asset or a bad address, no prepare starts; the player is reset to
            // Stopped before the error broadcast.
            fail();
            return;
        }
        // Set before prepareAsync, because the prepared listener starts playback only from
        // Preparing.
        setState(PlaybackState.Preparing);
        Intent intent = new Intent("com.bradetec.azzalzalah.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradetec.azzalzalah.extra.NOW_PLAYING_TEXT", item.title);
        sendBroadcast(intent);
        // Returns at once; the prepared or error listener follows later.
        player.prepareAsync();
    }

    private void stop() {
        if (player != null) {
            // The player is kept for reuse, not released; only onDestroy releases it.
            player.reset();
        }
        prepared = false;
        setState(PlaybackState.Stopped);
    }

    /** The current track can't be played: stops, then says so. */
    private void fail() {
        stop();
        Intent intent = new Intent("com.bradetec.azzalzalah.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // stop doesn't clear currentItem, so getTitle still names the failed track.
        intent.putExtra("com.bradetec.azzalzalah.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, getTitle()));
        sendBroadcast(intent);
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent("com.bradetec.azzalzalah.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by name; currentItem is parcelled and is null before the first track
        // opens.
        intent.putExtra("com.bradetec.azzalzalah.extra.STATE", state.name());
        intent.putExtra("com.bradetec.azzalzalah.extra.PLAYER_TYPE", playerType);
        intent.putExtra("com.bradetec.azzalzalah.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }
}
