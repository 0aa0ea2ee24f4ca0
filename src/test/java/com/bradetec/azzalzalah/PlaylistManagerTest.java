/*
 * Tests Audio193265_PlaylistManager, the IntentService that loads, expands, saves and cancels work
 * on the playlist file, and tests Playlist.Expander directly. Most tests send the manager intents
 * through the application and let Host start and run them. They then read back its broadcasts,
 * reduced to "action status" strings. The manager holds the current playlist statically, so each
 * test clears it before building a new Host. The last tests launch the Audio screen to check three
 * cases: it expands the playlist on first start, loads the saved file afterwards, and expands
 * again when the file is old or damaged.
 */
package com.bradetec.azzalzalah;

import static com.bradetec.azzalzalah.Audio193265_PlaylistManager.getCurrentPlaylist;
import static com.bradetec.azzalzalah.Audio193265_PlaylistManager.getStatus;
import static com.bradetec.azzalzalah.Audio193265_PlaylistManager.setCurrentPlaylist;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs on a screen 2000dp tall. rows() reads only the list's laid-out children, and the tests
 * expect all four titles among them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PlaylistManagerTest {

    /**
     * Manager actions are this prefix plus action.NAME and its broadcasts this prefix plus
     * broadcast.NAME; extras use the shorter EXTRA prefix.
     */
    private static final String MANAGER = "com.bradetec.azzalzalah.Audio193265.PlaylistManager.";
    private static final String EXTRA = "com.bradetec.azzalzalah.PlaylistManager.extra.";
    private static final List<String> TITLES = asList("Tone A", "Tone B", "Evening Chime", "Station Live");

    private Host host;
    private File file;

    @Before
    public void setUp() {
        // The manager keeps the current playlist in static state that outlives a test, so it is
        // cleared before each one. The file lives in the app's private files folder.
        setCurrentPlaylist(null);
        host = new Host();
        file = host.app.getFileStreamPath("Audio193265_playlist.json");
    }

    /**
     * Every request names the same file through the FILENAME extra, so load, save and expand act
     * on the file that read() and write() use.
     */
    private Intent intent(String action) {
        return new Intent(MANAGER + "action." + action, null, host.app, Audio193265_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", file.getName());
    }

    /**
     * Expansion builds the items from four resource arrays: track files, titles, descriptions and
     * types. With SAVE_AFTER_EXPANDING set it also writes the file, which is why PLAYLIST_SAVED
     * follows PLAYLIST_EXPANDED.
     */
    private Intent expand() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio193265_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio193265_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio193265_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio193265_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The manager's broadcasts since the last call: "ACTION [STATUS]". */
    private List<String> broadcasts() {
        // For example, a not-loaded broadcast with status NOT_FOUND becomes "PLAYLIST_NOT_LOADED
        // NOT_FOUND". Any broadcast outside the manager's prefix is dropped, and clearing the
        // record limits each call to what came since.
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            if (intent.getAction().startsWith(MANAGER)) {
                sent.add(intent.getAction().replace(MANAGER + "broadcast.", "") + (status != null ? " " + status : ""));
            }
        }
        shadowOf(host.app).clearBroadcastIntents();
        return sent;
    }

    /**
     * startService only records the intent. pump then has Host run it on the manager's worker
     * looper and drains the main looper, so the returned list is complete.
     */
    private List<String> send(Intent intent) {
        host.app.startService(intent);
        host.pump();
        return broadcasts();
    }

    /**
     * Everything a save and load must keep. timestamp is left out because each save writes a new
     * one; it is checked separately.
     */
    private static List<Object> fields(Playlist p) {
        return asList(p.id, p.title, p.name, p.folder, p.baseUrl, p.trackType, p.defaultTrackType, p.marker,
                p.source, p.state, p.shuffleMode, p.repeatMode, p.ownerClassname, p.currentIndex(), p.items);
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void write(String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Moves the saved timestamp back by whole hours of 3,600,000 ms each, so 25 hours is
     * 90,000,000 ms; the rest of the file is kept.
     */
    private void backdate(long hours) throws Exception {
        write(new JSONObject(read()).put("timestamp", System.currentTimeMillis() - hours * 3600000).toString());
    }

    /**
     * Closing the screen makes the manager save, so the broadcasts it sent are returned for
     * checking.
     */
    private List<String> close() {
        host.close();
        return broadcasts();
    }

    private static List<String> rows(Audio193265 screen) {
        ViewGroup list = (ViewGroup) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void loadReportsFreshStaleMissingOrDamagedFile() throws Exception {
        // With no file yet, load reports NOT_FOUND. Expanding needs a current playlist to fill, so
        // an empty one is set first.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(intent("LOAD")));
        setCurrentPlaylist(new Playlist.Builder(host.app).build());
        send(expand());
        assertEquals(asList("PLAYLIST_LOADED"), send(intent("LOAD")));
        // Right after saving, the file is FRESH. Moved 25 hours back it is STALE, and a cut-off
        // JSON document gives ERROR_LOADING.
        assertEquals(PlaylistStatus.FRESH, getStatus(host.app));
        backdate(25);
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), send(intent("LOAD")));
        write("{\"id\": \"x\", \"items\": [");
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(intent("LOAD")));
    }

    @Test
    public void expandSavesAndTheFileLoadsBackEqual() throws Exception {
        Playlist.Builder shell = new Playlist.Builder(host.app);
        shell.id = "list";
        setCurrentPlaylist(shell.build());
        // Expansion keeps the shell's id and gives the fourth track the LIVE type from the types
        // array.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand()));
        assertEquals(PlaylistStatus.SAVED, getStatus(host.app));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("list LIVE", expanded.id + " " + expanded.itemAt(3).type);

        // Each field a save must carry is changed from its default before saving, so a field lost
        // on the way through the file shows in the comparison.
        expanded.name = "Name";
        expanded.ownerClassname = Audio193265.class.getName();
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.setCurrentIndex(2);
        expanded.itemAt(2).artist = "Artist";
        long before = System.currentTimeMillis();
        assertEquals(asList("PLAYLIST_SAVED"), send(intent("SAVE")));
        setCurrentPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), send(intent("LOAD")));
        assertEquals(fields(expanded), fields(getCurrentPlaylist()));
        assertTrue(getCurrentPlaylist().timestamp >= before);

        // Saving with no current playlist fails with ERROR_SAVING.
        setCurrentPlaylist(null);
        assertEquals(asList("ERROR ERROR_SAVING"), send(intent("SAVE")));
    }

    @Test
    public void cancelStopsARunningLoadOrExpansion() throws Exception {
        setCurrentPlaylist(new Playlist.Builder(host.app).build());
        // Host would run each job as soon as it starts, so the manager is built directly and its
        // worker looper paused. The job is still queued when CANCEL is delivered; both then run,
        // and the first broadcast tells how the job ended.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        List<String> sent = new ArrayList<>();
        for (Intent job : asList(intent("LOAD"), expand())) { // CANCEL comes while the job waits
            Audio193265_PlaylistManager manager = Robolectric.buildService(Audio193265_PlaylistManager.class).create().get();
            Looper worker = (Looper) field.get(manager);
            shadowOf(worker).pause();
            manager.onStartCommand(job, 0, 1);
            manager.onStartCommand(intent("CANCEL"), 0, 2);
            shadowOf(worker).idle();
            shadowOf(Looper.getMainLooper()).idle();
            sent.add(broadcasts().get(0));
        }
        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), sent);
    }

    @Test
    public void expanderAppliesMarkerAndTypesAndStopsWhenCancelled() {
        // The first file carries the marker and an empty type; the second has no marker and type
        // ASSET.
        String[] files = {"~/evening_chime.ogg", "tone_a.ogg"};
        String[] types = {"", "ASSET"};
        Playlist.Expander expander = new Playlist.Expander("id", "Title");
        expander.baseUrl = "http://127.0.0.1:8765/";
        expander.marker = "~/";
        expander.defaultTrackType = AudioItem.Type.REMOTE;
        Playlist playlist = expander.addTracks(files, files, files, types).build();
        // The marker is replaced by baseUrl, a name without it stays as given, and an empty type
        // falls back to defaultTrackType.
        assertEquals("http://127.0.0.1:8765/evening_chime.ogg tone_a.ogg", playlist.uriAt(0) + " " + playlist.uriAt(1));
        assertEquals("REMOTE ASSET", playlist.itemAt(0).type + " " + playlist.itemAt(1).type);
        expander = new Playlist.Expander("id", "Title");
        // trackType set on the expander overrides the ASSET type named for the second file.
        expander.trackType = AudioItem.Type.LIVE;
        assertEquals(AudioItem.Type.LIVE, expander.addTracks(files, files, files, types).build().itemAt(1).type);
        expander = new Playlist.Expander("id", "Title");
        // After cancel, addTracks still returns a builder, but build yields null.
        expander.cancel();
        assertNull(expander.addTracks(files, files, files, types).build());
    }

    @Test
    public void screenExpandsOnFirstStartThenLoadsTheSavedFile() throws Exception {
        // First launch finds no file, so the screen asks for an expansion, and that expansion also
        // saves.
        Audio193265 screen = host.launch();
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(TITLES, rows(screen));
        String saved = read();
        assertEquals("Station Live", new JSONObject(saved).getJSONArray("items").getJSONObject(3).get("title"));
        assertEquals(asList("PLAYLIST_SAVED"), close());

        // Editing a title in the saved file proves the second launch reads the file and not the
        // resource arrays.
        write(saved.replace("Tone B", "Tone B, saved"));
        screen = host.launch();
        assertEquals("PLAYLIST_LOADED", broadcasts().get(0));
        assertEquals(asList("Tone A", "Tone B, saved", "Evening Chime", "Station Live"), rows(screen));
    }

    @Test
    public void refreshShowsProgressAndOldOrDamagedFilesAreExpandedAgain() throws Exception {
        Audio193265 screen = host.launch();
        // Pressing refresh swaps the item's action view for a group holding a ProgressBar until
        // the expansion finishes. broadcasts() first drops what the launch sent, then pump runs
        // the queued expansion, after which the action view is cleared.
        MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
        screen.toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(((ViewGroup) refresh.getActionView()).getChildAt(0) instanceof ProgressBar);
        broadcasts();
        host.pump();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertNull(refresh.getActionView());
        assertEquals(TITLES, rows(screen));
        close();

        // Moved 48 hours back the file is STALE, and an unfinished JSON object gives
        // ERROR_LOADING. In both cases the screen expands again and shows the same four titles.
        backdate(48);
        screen = host.launch();
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(TITLES, rows(screen));
        close();

        write("{\"items\": [{");
        screen = host.launch();
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(TITLES, rows(screen));
    }
}
