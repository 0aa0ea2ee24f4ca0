package com.bradetec.azzalzalah;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, the order it is played in (sequential or
 * shuffled) and what happens after the last track.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Source { AUTOMATIC }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current one has ended. */
    public enum Advance { MANUAL, AUTOMATIC }

    private static Random random;

    public String id;
    public String title;
    public String name;
    public String folder;
    public String baseUrl;
    public AudioItem.Type trackType;
    public AudioItem.Type defaultTrackType;
    public String marker;
    public Source source;
    public Builder.State state;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassname;
    public ArrayList<AudioItem> items;
    public ArrayList<AudioItem> shuffledItems;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public long timestamp;
    private int currentIndex = -1;

    Playlist() {
    }

    /** Makes sure the random order source exists. */
    public static void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    /** Whether the screen's playlist is expanded from its track arrays and saved (a setting). */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /** Makes the track current; an index outside the list leaves none current. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** Whether both are the same list of the same screen, whatever their contents. */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id)
                && ObjectUtils.equal(ownerClassname, other.ownerClassname);
    }

    /** Makes a new random play order. */
    public void shuffle() {
        initialize();
        shuffledItems = items != null ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
        Collections.shuffle(shuffledItems, random);
    }

    /** The tracks in the order they are played. */
    private List<AudioItem> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return items;
        }
        if (shuffledItems == null || shuffledItems.size() != size()) {
            shuffle();
        }
        return shuffledItems;
    }

    /** Moves to the track at offset steps from the current one in play order. */
    private boolean move(int step) {
        int size = size();
        if (size == 0) {
            return false;
        }
        List<AudioItem> order = playOrder();
        int position = currentIndex == -1 ? -1 : order.indexOf(items.get(currentIndex));
        int next;
        if (position == -1) {
            next = step > 0 ? 0 : size - 1;
        } else {
            next = position + step;
            if (next < 0 || next >= size) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                next = (next + size) % size;
            }
        }
        currentIndex = items.indexOf(order.get(next));
        return true;
    }

    /**
     * Moves to the next track. At the end of a track, repeat one keeps it current; after the last
     * track, repeat all wraps to the first. Returns false when there is nothing to move to.
     */
    public boolean advance(Advance advance) {
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return currentItem() != null;
        }
        return move(1);
    }

    /** Moves to the previous track; before the first, repeat all wraps to the last. */
    public boolean playPrevious() {
        return move(-1);
    }

    public static class Builder {

        public enum State { STARTED, CANCELLED, FINISHED }

        public String id;
        public String title;
        public State state;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public Source source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassname;

        public Builder(Context context) {
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.state = state;
            playlist.items = items != null ? items : new ArrayList<AudioItem>();
            playlist.timestamp = timestamp;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassname = ownerClassname;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** A playlist read back by a FileStore. */
    public Playlist(FileStore store, Context context) {
        // TODO skeleton
    }

    /** Writes a playlist to a private file as JSON and reads it back. */
    public static class FileStore {

        public enum State { LOADING, SAVING, SAVED, FAILED, CANCELLED }

        public volatile State state;
        public long timestamp;

        public FileStore() {
        }

        public FileStore(Playlist playlist) {
        }

        public void load(Context context, String fileName) throws IOException {
            throw new FileNotFoundException(fileName);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream stream) throws IOException {
        }
    }

    /** Builds a playlist from the screen's track arrays. */
    public static class Expander {

        public enum State { PENDING, RUNNING, CANCELLED, FINISHED }

        public volatile State state = State.PENDING;
        public String baseUrl;
        public AudioItem.Type trackType;
        public AudioItem.Type defaultTrackType;
        public String marker;

        public Expander(String id, String title) {
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            return this;
        }

        public Playlist build() {
            return null;
        }
    }
}
