package com.bradetec.azzalzalah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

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

    /** A playlist read back by a FileStore: every field as written; its timestamp is when. */
    public Playlist(FileStore store, Context context) {
        Playlist read = store.playlist;
        id = read.id;
        title = read.title;
        name = read.name;
        folder = read.folder;
        baseUrl = read.baseUrl;
        trackType = read.trackType;
        defaultTrackType = read.defaultTrackType;
        marker = read.marker;
        source = read.source;
        state = read.state;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        ownerClassname = read.ownerClassname;
        items = read.items;
        currentIndex = read.currentIndex;
        timestamp = store.timestamp;
    }

    /**
     * Writes a playlist to a private file as JSON and reads it back. A store made to load is
     * LOADING until done; the manager sets SAVING, SAVED and FAILED around a write, and CANCELLED
     * to stop a load. A damaged file fails the load: state FAILED and an IOException.
     */
    public static class FileStore {

        public enum State { LOADING, SAVING, SAVED, FAILED, CANCELLED }

        public volatile State state;
        /** When the playlist on file was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public FileStore() {
            state = State.LOADING;
        }

        public FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the private file; stops, leaving nothing read, once cancelled. */
        public void load(Context context, String fileName) throws IOException {
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8);
            try {
                char[] buffer = new char[4096];
                for (int count; (count = reader.read(buffer)) != -1; ) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist read = new Playlist();
                read.id = string(json, "id");
                read.title = string(json, "title");
                read.name = string(json, "name");
                read.folder = string(json, "folder");
                read.baseUrl = string(json, "baseUrl");
                read.trackType = named(AudioItem.Type.class, string(json, "trackType"));
                read.defaultTrackType = named(AudioItem.Type.class, string(json, "defaultTrackType"));
                read.marker = string(json, "marker");
                read.source = named(Source.class, string(json, "source"));
                read.state = named(Builder.State.class, string(json, "state"));
                read.shuffleMode = named(ShuffleMode.class, string(json, "shuffleMode"));
                read.repeatMode = named(RepeatMode.class, string(json, "repeatMode"));
                read.ownerClassname = string(json, "ownerClassname");
                read.currentIndex = json.getInt("currentIndex");
                JSONArray entries = json.getJSONArray("items");
                read.items = new ArrayList<AudioItem>(entries.length());
                for (int i = 0; i < entries.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject entry = entries.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = string(entry, "uri");
                    builder.title = string(entry, "title");
                    builder.description = string(entry, "description");
                    builder.type = named(AudioItem.Type.class, string(entry, "type"));
                    AudioItem item = builder.build();
                    item.artist = string(entry, "artist");
                    item.album = string(entry, "album");
                    item.year = string(entry, "year");
                    read.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("damaged playlist file " + fileName, e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Writes the whole playlist and, as timestamp, the time it is written. */
        public void write(DataOutputStream stream) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("id", value(playlist.id));
                json.put("title", value(playlist.title));
                json.put("name", value(playlist.name));
                json.put("folder", value(playlist.folder));
                json.put("baseUrl", value(playlist.baseUrl));
                json.put("trackType", value(playlist.trackType));
                json.put("defaultTrackType", value(playlist.defaultTrackType));
                json.put("marker", value(playlist.marker));
                json.put("source", value(playlist.source));
                json.put("state", value(playlist.state));
                json.put("shuffleMode", value(playlist.shuffleMode));
                json.put("repeatMode", value(playlist.repeatMode));
                json.put("ownerClassname", value(playlist.ownerClassname));
                json.put("currentIndex", playlist.currentIndex);
                JSONArray entries = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.itemAt(i);
                    JSONObject entry = new JSONObject();
                    entry.put("uri", value(item.uri));
                    entry.put("title", value(item.title));
                    entry.put("description", value(item.description));
                    entry.put("artist", value(item.artist));
                    entry.put("album", value(item.album));
                    entry.put("year", value(item.year));
                    entry.put("type", value(item.type));
                    entries.put(entry);
                }
                json.put("items", entries);
                json.put("timestamp", timestamp);
                stream.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** JSON null for null, an enum's name for an enum. */
        private static Object value(Object value) {
            if (value == null) {
                return JSONObject.NULL;
            }
            return value instanceof Enum ? ((Enum<?>) value).name() : value;
        }

        /** The string under key, which must be there; null for JSON null. */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.get(key) == JSONObject.NULL ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E named(Class<E> type, String name) {
            return name != null ? Enum.valueOf(type, name) : null;
        }
    }

    /**
     * Builds a playlist from the screen's track arrays, one item per entry, as the screen's own
     * build does (arrays of unequal length give no items). trackType, when set, is every item's
     * type; otherwise an entry's type name gives it, and defaultTrackType stands for an empty
     * name. An entry starting with marker is relative to baseUrl: baseUrl replaces the marker.
     * A cancel stops adding tracks, and build() then gives null.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, CANCELLED, FINISHED }

        public volatile State state = State.PENDING;
        public String baseUrl;
        public AudioItem.Type trackType;
        public AudioItem.Type defaultTrackType;
        public String marker;
        private final String id;
        private final String title;
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (moveTo(State.RUNNING) && files.length == titles.length
                    && files.length == descriptions.length && files.length == types.length) {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = marker != null && marker.length() > 0 && files[i].startsWith(marker)
                            ? baseUrl + files[i].substring(marker.length()) : files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    if (trackType != null) {
                        builder.type = trackType;
                    } else {
                        builder.type = types[i].length() > 0 ? AudioItem.Type.valueOf(types[i])
                                : defaultTrackType;
                    }
                    items.add(builder.build());
                }
            }
            return this;
        }

        /** The playlist of the tracks added, or null when cancelled. */
        public Playlist build() {
            if (!moveTo(State.FINISHED)) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.baseUrl = baseUrl;
            playlist.trackType = trackType;
            playlist.defaultTrackType = defaultTrackType;
            playlist.marker = marker;
            playlist.items = items;
            playlist.source = Source.AUTOMATIC;
            playlist.state = Builder.State.FINISHED;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        /** Moves on to the state unless cancelled. */
        private synchronized boolean moveTo(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }
    }
}
