/*
 * Robolectric tests of the audio cache against a local server on port 8765 that serves
 * stubs/station/music. Requests go in as intents through send, and every broadcast the cache sends
 * is kept in heard for later checks. The tests cover a full download and its status sequence,
 * refused and missing downloads, deletion, saving and reloading the cache, the screen's load and
 * save, and cancelling a download on FileDownloader.
 */
package com.bradetec.azzalzalah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every action, broadcast and extra name the cache uses.
     */
    private static final String X = "com.example.azzalzalah.";
    private static final String TRACK = "http://127.0.0.1:8765/evening_chime.ogg";

    private station.Station station;
    private Host host;
    private AudioCacheService cache;
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test; tearDown stops it so the next test can bind the port
        // again.
        station = new station.Station(8765, new File("stubs/station/music"));
        host = new Host();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Every broadcast event is registered, so heard keeps all of them in arrival order.
        for (String event : Arrays.asList("ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "ERROR", "STATUS_CHANGE", "SAVED", "LOADED")) {
            filter.addAction(X + "AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        station.stop();
    }

    /**
     * Starts the cache service with one extra and pumps the host, so the checks after a send see
     * its result.
     */
    private void send(String action, String extra, String value) {
        host.app.startService(new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(X + "extra." + extra, value));
        host.pump();
    }

    /** The given extra of each broadcast heard with the event. */
    private List<String> heard(String event, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().equals(X + "AudioCache.broadcast." + event)) {
                values.add(intent.getStringExtra(X + "extra." + extra));
            }
        }
        return values;
    }

    @Test
    public void downloadKeepsTheTrackAndReportsEveryStatus() throws Exception {
        final List<String> told = new ArrayList<>();
        // The listener is set before the request so that it hears QUEUED, the first status.
        cache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fileName, CacheItem.Status status) {
                told.add(status.name());
            }
        });
        send("DOWNLOAD", "FROM_URI", TRACK);

        // The copy lives directly in the cache folder and keeps the track's .ogg extension.
        File file = new File(cache.getFilePath(TRACK));
        assertEquals(new File(cache.getCacheDirPath()), file.getParentFile());
        assertTrue(file.getName().endsWith(".ogg"));
        assertNotEquals(file.getPath(), cache.generateFilePath(TRACK));
        assertArrayEquals(Files.readAllBytes(new File("stubs/station/music/evening_chime.ogg").toPath()),
                Files.readAllBytes(file.toPath()));
        assertTrue(cache.isDownloaded(TRACK));
        assertEquals(Arrays.asList(file.getPath()), heard("DOWNLOADED", "TO_PATH"));
        // The listener and the STATUS_CHANGE broadcasts must see the same three statuses in the
        // same order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), told);
        assertEquals(told, heard("STATUS_CHANGE", "STATUS"));

        // A repeated request downloads nothing: it reports ALREADY_IN_CACHE and leaves the item
        // READY rather than DOWNLOADED.
        send("DOWNLOAD", "FROM_URI", TRACK);
        assertEquals(Arrays.asList(TRACK), heard("ALREADY_IN_CACHE", "FROM_URI"));
        assertEquals(CacheItem.Status.READY, cache.getStatus(TRACK));
    }

    @Test
    public void refusedOrFailedDownloadEndsInErrorAndLeavesNoFile() {
        String page = "http://127.0.0.1:8765/7.html";
        String missing = "http://127.0.0.1:8765/missing.ogg";
        // The server's status page is HTML, not audio, so the first error message names text/html;
        // the missing file gives a 404.
        send("DOWNLOAD", "FROM_URI", page);
        send("DOWNLOAD", "FROM_URI", missing);

        assertEquals(Arrays.asList(page, missing), heard("ERROR", "FILE"));
        List<String> messages = heard("ERROR", "ERROR_MESSAGE");
        assertTrue(messages.get(0), messages.get(0).contains("text/html"));
        assertTrue(messages.get(1), messages.get(1).contains("404"));
        // Neither failure may leave a file behind or count as downloaded.
        for (String uri : Arrays.asList(page, missing)) {
            assertEquals(CacheItem.Status.ERROR, cache.getStatus(uri));
            assertFalse(cache.isDownloaded(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFile() {
        send("DOWNLOAD", "FROM_URI", TRACK);
        File file = new File(cache.getFilePath(TRACK));
        assertTrue(file.exists());

        send("DELETE", "FROM_URI", TRACK);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(TRACK));
        assertEquals(Arrays.asList(TRACK), heard("DELETED", "FROM_URI"));

        // A delete still running when the service ends removes the file all the same.
        send("DOWNLOAD", "FROM_URI", TRACK);
        file = new File(cache.getFilePath(TRACK));
        // The delete is only started here; the service is then destroyed and the host pumped
        // before the file is checked.
        assertTrue(cache.deleteFile(TRACK));
        host.services.remove(AudioCacheService.class.getName()).onDestroy();
        host.pump();
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() {
        send("DOWNLOAD", "FROM_URI", TRACK);
        String path = cache.getFilePath(TRACK);
        send("SAVE_CACHE", "FILENAME", "saved_cache.dat");
        assertEquals(Arrays.asList("saved_cache.dat"), heard("SAVED", "FILENAME"));

        // Removing the service from host.services makes host.service build a new instance, which
        // must restore the item from the saved file alone.
        host.services.remove(AudioCacheService.class.getName()).onDestroy();
        send("LOAD_CACHE", "FILENAME", "saved_cache.dat");
        AudioCacheService fresh = host.service(AudioCacheService.class);
        assertNotSame(cache, fresh);
        assertEquals(Arrays.asList("saved_cache.dat"), heard("LOADED", "FILENAME"));
        assertTrue(fresh.isDownloaded(TRACK));
        assertEquals(path, fresh.getFilePath(TRACK));
        // A loaded item comes back as DOWNLOADED, not READY as a repeated download leaves it.
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getStatus(TRACK));
    }

    @Test
    public void screenLoadsItsCacheAndItIsSavedWhenTheScreenCloses() {
        File saved = new File(host.app.getFilesDir(), "Audio193265_cache.dat");
        host.launch();
        // Launching only sets the cache file name; the file is written when the screen closes.
        assertEquals("Audio193265_cache.dat", cache.cacheFilename);
        assertFalse(saved.exists());

        host.close();
        assertTrue(saved.exists());
    }

    /** Lets the main thread take the downloader's broadcasts until the item has the status. */
    private void await(String uri, CacheItem.Status status) throws InterruptedException {
        // Polls up to 500 times 10 ms apart, about five seconds, idling the main looper each time
        // so broadcasts posted from the worker thread are delivered.
        for (int i = 0; i < 500 && cache.getStatus(uri) != status; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(status, cache.getStatus(uri));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The live stream never ends, so its download runs on the worker thread until cancelled.
        String stream = "http://127.0.0.1:8765/stream";
        // downloadFile queues the work on FileDownloader; the test takes that started intent and
        // runs it by hand with start id 1.
        assertTrue(cache.downloadFile(stream, false, false));
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        await(stream, CacheItem.Status.DOWNLOADING);
        File file = new File(cache.getFilePath(stream));
        assertTrue(file.exists());

        // the intent the screen's "cancel download" sends, delivered on the main thread
        downloader.onStartCommand(new Intent(X + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", stream), 0, 2);
        // Cancelling must also remove the partly written file.
        await(stream, CacheItem.Status.CANCELLED);
        assertFalse(cache.isDownloaded(stream));
        assertFalse(file.exists());
    }
}
