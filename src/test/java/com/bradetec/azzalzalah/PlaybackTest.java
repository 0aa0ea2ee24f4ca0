/*
 * Drives the Audio screen end to end under Robolectric through Host. Each test launches the
 * activity, taps rows, buttons and menu items, and moves the media clock forward with Host.play.
 * It then checks both the AudioService state and the views the screen updates from it. Host
 * fetches the remote tracks over HTTP when it is built, so tests that need them start the local
 * station on port 8765 before creating Host, and the After method stops it. One test talks to the
 * station directly to check its listener count.
 */
package com.bradetec.azzalzalah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The list and its playback, used from the Audio screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The local station a test started, or null. It is kept in a field so the After method can
     * stop it even when an assertion fails.
     */
    private station.Station station;

    @After
    public void stopStation() throws IOException {
        if (station != null) {
            station.stop();
        }
    }

    /**
     * The station must be up before Host is built. Host's constructor fetches every http track URI
     * once and records a length and comments only for addresses that answer.
     */
    private Host hostWithStation() throws IOException {
        station = new station.Station(8765, new File("stubs/station/music"));
        return new Host();
    }

    /** Lays the screen out as a device would and gives its list. */
    private static RecyclerView list(Audio193265 screen) {
        // Measures and lays out the whole window at 1080 by 1920 pixels so the RecyclerView
        // creates its row views; without a layout pass the list would have no children to tap or
        // read.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Clicks the row's view, then pumps so that the service start, and any background work the
     * click queued, have run before the test reads any state.
     */
    private static void tapRow(Host host, Audio193265 screen, int row) {
        list(screen).getChildAt(row).performClick();
        host.pump();
    }

    private static void tap(Host host, Audio193265 screen, int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Audio193265 screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static boolean shown(Audio193265 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listTapPauseNextSeekShareAndStop() throws Exception {
        Host host = hostWithStation();
        Audio193265 screen = host.launch();
        RecyclerView list = list(screen);
        assertEquals(4, list.getChildCount());
        assertEquals("Tone A", text(list.getChildAt(0), R.id.item_title));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.item_description).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.item_description).getVisibility());

        tapRow(host, screen, 1);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        // The total comes from the length Host derived from Tone B's Ogg file: the last page's
        // sample count times 1000 over the sample rate. The screen shows it as minutes and
        // seconds.
        assertEquals("0:04", text(screen, R.id.time_total));
        View row = list(screen).getChildAt(1);
        // The current row is marked in two ways: a bold title and the current_track colour as its
        // background.
        assertEquals(Typeface.BOLD, ((TextView) row.findViewById(R.id.item_title)).getTypeface().getStyle());
        assertEquals(screen.getResources().getColor(R.color.current_track),
                ((ColorDrawable) row.getBackground()).getColor());

        tap(host, screen, R.id.pause);
        assertTrue(service.isPaused() && shown(screen, R.id.play));
        // While paused, the elapsed time is hidden after 500 ms on the media clock and shown again
        // after the next 500 ms, so the two checks must stay half a second apart.
        host.play(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        host.play(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Evening Chime follows Tone B and is fetched from the station, so the service reports it
        // as streaming.
        tap(host, screen, R.id.next);
        assertEquals("Evening Chime", text(screen, R.id.track_title));
        assertTrue(service.isStreaming());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the SeekBar listener as a user drag would, with fromUser true and progress 2000.
        // The position must then be at least 2000 ms and the clock must read 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.pump();
        assertTrue(service.getPosition() >= 2000);
        assertEquals("0:02", text(screen, R.id.time_current));

        // Share from the menu starts an ACTION_SEND activity whose text names the current track;
        // Robolectric records it, and getNextStartedActivity reads it back.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Evening Chime"));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(service.isStopped() && shown(screen, R.id.play));
        // After stop the clock is back at 0:00, and with no current track goto_current_track only
        // shows the no_current_track toast.
        assertEquals("0:00", text(screen, R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // A long press on a row opens its context menu, whose share names that row's track.
        assertTrue(list(screen).getChildAt(0).performLongClick());
        // The long press shows an AlertDialog list. The share entry is found by its label rather
        // than by its position, then clicked.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(R.string.audio_context_menu_share).equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tone A"));
    }

    @Test
    public void repeatModesDecideWhatFollowsTheEndOfATrack() throws Exception {
        Host host = hostWithStation();
        Audio193265 screen = host.launch();
        AudioService service = host.service(AudioService.class);

        // Each tap on the repeat indicator moves on one mode: the first gives repeat current song,
        // the second repeat all, the third repeat off.
        tap(host, screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tapRow(host, screen, 0);
        // Tone A lasts 3 s, so 3.2 s of media clock crosses its end. With repeat current song it
        // starts again: it is still playing, has the same title, and its position is under one
        // second.
        host.play(3000 + 200); // Tone A lasts 3 s
        assertTrue(service.isPlaying() && service.getPosition() < 1000);
        assertEquals("Tone A", service.getTitle());

        // The live stream (last row) has no end: it plays on until the user moves on or stops it.
        tap(host, screen, R.id.indicator_repeat);
        tapRow(host, screen, 3);
        // Host gave the live source no length and a single do-nothing event at Integer.MAX_VALUE
        // ms, so ten seconds never reach an end: the player keeps going and the position passes
        // 10000 ms.
        host.play(10000);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Station Live", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        assertTrue(service.getPosition() >= 10000);
        assertNotEquals("0:00", text(screen, R.id.time_current));
        tap(host, screen, R.id.next); // repeat all: the first track follows the last
        assertEquals("Tone A", service.getTitle());

        tap(host, screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        tapRow(host, screen, 3);
        // With repeat off, next on the last row changes nothing: Station Live keeps streaming
        // until stop resets both the service and the clock.
        tap(host, screen, R.id.next); // repeat off: nothing follows the last
        assertTrue(service.isStreaming());
        assertEquals("Station Live", service.getTitle());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(service.isStopped() && shown(screen, R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleOnPlaysTheTracksInTheShuffledOrderThenStops() throws Exception {
        Host host = hostWithStation();
        Audio193265 screen = host.launch();
        tap(host, screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        AudioService service = host.service(AudioService.class);
        // The shuffled order is read straight after shuffle is turned on, before any track plays,
        // and is the order the test expects to hear.
        List<AudioItem> order = service.getPlaylist().shuffledItems;
        final List<AudioItem> played = new ArrayList<>();
        // Each STATE_CHANGED broadcast in the Preparing state adds its CURRENT_ITEM, so played
        // lists the tracks in the order the service began preparing them.
        IntentFilter filter = new IntentFilter("com.bradetec.azzalzalah.broadcast.STATE_CHANGED");
        // Every category an intent carries must appear in the filter, so listing the default
        // category lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("Preparing".equals(intent.getStringExtra("com.bradetec.azzalzalah.extra.STATE"))) {
                    played.add((AudioItem) intent.getParcelableExtra("com.bradetec.azzalzalah.extra.CURRENT_ITEM"));
                }
            }
        }, filter);

        // Playback starts from the first shuffled track, tapped at its row, whose index is that
        // track's position in the unshuffled items.
        tapRow(host, screen, service.getPlaylist().items.indexOf(order.get(0)));
        // Runs at most 30 simulated seconds in one-second steps. Local tracks end on their own,
        // while the live stream needs a tap on next, or a stop once every track has been prepared.
        for (int second = 0; second < 30 && !service.isStopped(); second++) {
            host.play(1000);
            if (service.isStreaming() && service.getCurrentItem().type.isLive()) {
                // The live stream plays on: the user moves on, or stops it after the last track.
                if (played.size() < order.size()) {
                    tap(host, screen, R.id.next);
                } else {
                    shadowOf(screen).clickMenuItem(R.id.stop);
                    host.pump();
                }
            }
        }
        // played must equal the shuffled order exactly, with no track repeated or skipped, and the
        // service must end stopped.
        assertEquals(order, played);
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheErrorAsTitle() {
        // Without the station, Host's fetch returns null for the remote addresses, so it records
        // no media for them. Opening row 2, Evening Chime, then fails, and the title shows
        // unable_to_play_track with the track's name.
        Host host = new Host(); // no station: the remote tracks' address doesn't answer
        Audio193265 screen = host.launch();
        tapRow(host, screen, 2);
        assertEquals(screen.getString(R.string.unable_to_play_track, "Evening Chime"),
                text(screen, R.id.track_title));
        assertTrue(host.service(AudioService.class).isStopped() && shown(screen, R.id.play));
    }

    @Test
    public void stationCountsOneMoreListenerWhileAClientHoldsItsStream() throws Exception {
        // Uses the station alone, without Host. Status field 1 is polled up to 50 times, 100 ms
        // apart, until it reads 1, so the station is serving before the count is taken.
        station = new station.Station(8765, new File("stubs/station/music"));
        String[] status = status();
        for (int wait = 0; wait < 50 && !"1".equals(status[1]); wait++) {
            Thread.sleep(100);
            status = status();
        }
        // Reading one byte makes the stream connection live. While it is open, field 0, the
        // current listener count, must be one above the count read before.
        HttpURLConnection stream = (HttpURLConnection) new URL("http://127.0.0.1:8765/stream").openConnection();
        try (InputStream in = stream.getInputStream()) {
            in.read();
            assertEquals(Integer.parseInt(status[0]) + 1, Integer.parseInt(status()[0]));
        } finally {
            stream.disconnect();
        }
    }

    /** The station's /7.html fields: current listeners, status, peak, max, unique, bitrate, song. */
    private static String[] status() {
        // Strips every HTML tag from the page and splits what is left at commas, so field 0 is the
        // listener count and field 1 the status.
        byte[] page = Host.fetch("http://127.0.0.1:8765/7.html", new boolean[1]);
        return new String(page, StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").split(",");
    }
}
