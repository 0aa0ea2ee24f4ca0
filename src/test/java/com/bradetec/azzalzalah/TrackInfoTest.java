/*
 * Robolectric tests for the "Track info" context menu item. askTrackInfo selects the item and
 * requires a progress dialog to be showing at once. After host.pump(), infoDialog requires the
 * newest dialog to be a different, showing dialog and the progress dialog to be gone. text() gives
 * null for any hidden view, so assertTags and the live-stream checks can tell hidden fields from
 * empty ones. Only tests that pass true to open() start the local station on port 8765, and
 * tearDown stops it. The last test calls ShoutcastInfo.parse directly on status-page strings.
 */
package com.bradetec.azzalzalah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

/** The context menu's "Track info" on the rows of the list: tags, stream status, cancel, rotation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Row indexes in the list: a bundled asset, a track on the station, and a live stream. Row 1
     * is not used here.
     */
    private static final int BUNDLED = 0, REMOTE = 2, LIVE = 3;

    /**
     * Stays null unless open(true) ran; tearDown stops it so that the next test can bind port 8765
     * again.
     */
    private station.Station station;
    private Host host;

    @After
    public void tearDown() throws IOException {
        if (station != null) {
            station.stop();
        }
    }

    private Audio193265 open(boolean stationUp) throws IOException {
        if (stationUp) {
            // Started before the screen launches, serving stubs/station/music.
            station = new station.Station(8765, new File("stubs/station/music"));
        }
        host = new Host();
        return host.launch();
    }

    /** Long-press on the row, then "Track info"; the progress dialog shows while it looks. */
    private static ProgressDialog askTrackInfo(Audio193265 screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, row);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            // The title is matched against literal English text, and the loop keeps the last
            // match. If no item matches, null is passed to onContextItemSelected.
            if ("Track info".contentEquals(menu.getItem(i).getTitle())) {
                trackInfo = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(trackInfo);
        // The progress dialog must already be showing before any pump, so selecting the item must
        // show it straight away.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        return (ProgressDialog) progress;
    }

    /** The info dialog on screen, checked to have replaced the progress dialog. */
    private static Dialog infoDialog(ProgressDialog progress) {
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(info instanceof ProgressDialog);
        assertTrue(info.isShowing());
        // This checks that the progress dialog was dismissed, not just covered by the info dialog.
        assertFalse(progress.isShowing());
        return info;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // INVISIBLE and GONE both give null, so an expected null means the field is hidden, not
        // that it is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertTags(Dialog info, String title, String artist, String album, String year) {
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(artist, text(info, R.id.artist_text));
        assertEquals(album, text(info, R.id.album_text));
        assertEquals(year, text(info, R.id.year_text));
        // For a plain track the artist heading is shown and the Shoutcast status field is hidden.
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(null, text(info, R.id.shoutcast_text));
    }

    @Test
    public void bundledTrackShowsTheTagsOfItsAsset() throws IOException {
        Audio193265 screen = open(false);
        ProgressDialog progress = askTrackInfo(screen, BUNDLED);
        host.pump();
        assertTags(infoDialog(progress), "Tone A", "Test Tones", "Bundled Tones", "2017");
    }

    @Test
    public void remoteTrackShowsTheTagsReadFromItsAddress() throws IOException {
        Audio193265 screen = open(true);
        ProgressDialog progress = askTrackInfo(screen, REMOTE);
        host.pump();
        // These tags are read from evening_chime.ogg as the station serves it.
        assertTags(infoDialog(progress), "Evening Chime", "Station Tones", "Recorded Tones", "2016");
    }

    @Test
    public void liveStreamShowsTheStationsStatusAndSong() throws IOException {
        Audio193265 screen = open(true);
        ProgressDialog progress = askTrackInfo(screen, LIVE);
        host.pump();
        Dialog info = infoDialog(progress);
        // The dialog's lines are expected to be separated by the platform line separator.
        String nl = System.getProperty("line.separator");
        // The title is the stream's name, a blank line, then the song the station's status page
        // reports.
        assertEquals("Station Live" + nl + nl + "Evening Chime", text(info, R.id.title_text));
        String[] lines = text(info, R.id.shoutcast_text).split(nl);
        assertEquals("Online", lines[0]);
        // The listener counts depend on how many clients hold the stream at that moment, so only
        // their form is checked.
        assertTrue(lines[1], lines[1].matches("Listeners: \\d+ \\(\\d+ unique\\)"));
        assertTrue(lines[2], lines[2].matches("Peak listeners: \\d+"));
        // 32 and 16 are the station's MAX_LISTENERS and BITRATE_KBPS.
        assertEquals("Maximum listeners: 32", lines[3]);
        assertEquals("Bitrate: 16 kbps", lines[4]);
        assertEquals(null, text(info, R.id.artist_text));
    }

    @Test
    public void liveStreamWithTheStationDownShowsTheTitleAlone() throws IOException {
        Audio193265 screen = open(false);
        ProgressDialog progress = askTrackInfo(screen, LIVE);
        host.pump();
        Dialog info = infoDialog(progress);
        // With the station down there is no status to show, so only the title remains and every
        // other heading, line and text is GONE.
        assertEquals("Station Live", text(info, R.id.title_text));
        for (int id : new int[]{R.id.artist_heading, R.id.artist_line, R.id.artist_text,
                R.id.album_heading, R.id.album_line, R.id.album_text, R.id.year_heading,
                R.id.year_line, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_line,
                R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws IOException {
        Audio193265 screen = open(false);
        ProgressDialog progress = askTrackInfo(screen, BUNDLED);
        // The lookup is cancelled before it gets a chance to finish, so no info dialog may appear
        // after the pump; the newest dialog is still the cancelled progress dialog.
        progress.cancel();
        host.pump();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void rotationKeepsTheLookupAndThenTheInfoDialog() throws IOException {
        Audio193265 screen = open(false);
        askTrackInfo(screen, BUNDLED);
        // Rotating while the lookup runs must bring back a progress dialog on the new screen, and
        // the info dialog must still arrive after the pump.
        host.screen.recreate();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        host.pump();
        assertTags(infoDialog((ProgressDialog) progress), "Tone A", "Test Tones", "Bundled Tones", "2017");

        // A second rotation after the info dialog is shown must show it again with the same tags.
        host.screen.recreate();
        host.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTags(info, "Tone A", "Test Tones", "Bundled Tones", "2017");
    }

    /** What the stream's server answers for /7.html, and what isn't such an answer. */
    @Test
    public void shoutcastStatusPageParsesSevenFieldsElseIsEmpty() {
        // The seven comma-separated fields in the body map in order to current listeners, status,
        // peak, maximum, unique listeners, bitrate and song. The song keeps everything after the
        // sixth comma, including further commas, so it reads "Artist - Song, live".
        ShoutcastInfo info = ShoutcastInfo.parse("<html><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                + "</head><body>3,1,7,32,2,128,Artist - Song, live</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getCurrentSong());
        // An empty page, a page without numbers, a page with only six fields and a page with a
        // field that is not a number must each give the very same empty() instance. The page
        // itself is the assertion message.
        for (String page : new String[]{"", "<html><body>Not Found</body></html>",
                "<html><body>3,1,7,32,2,128</body></html>", "<html><body>3,1,x,32,2,128,Song</body></html>"}) {
            assertSame(page, ShoutcastInfo.empty(), ShoutcastInfo.parse(page));
        }
    }
}
