/*
 * Robolectric tests for setting a track from the Audio screen's context menu as the ringtone,
 * notification sound or alarm sound. Each test calls open(), which builds a new Host, sets the
 * WRITE_SETTINGS app-op and the storage permission, and then launches the screen. choose() then
 * builds the menu for a row, selects the item whose title matches a string resource, and calls
 * host.pump() before anything is checked. assertSet follows the system default for the sound type
 * to its MediaStore row and checks that row's folder, bytes, MIME type and kind flag. Row 0 is
 * expected to hold tone_a.ogg, row 1 tone_b.ogg, row 2 a track on the local station at port 8765,
 * and row 3 a live stream.
 */
package com.bradetec.azzalzalah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from the list's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Granted or denied in open(), and expected as the first name in the permission request the
     * screen makes.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Replaced by each open(); writeSettings, lastBroadcast and assertSet all read it, so a test
     * must call open() before using them.
     */
    private Host host;

    @Before
    public void setUp() {
        // Every test starts with shared storage mounted;
        // liveStreamMissingStorageAndNoPhoneRadioAreTurnedAway switches it to removed partway
        // through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void alarmSoundOnFirstRowIsCopiedRegisteredAndMadeTheDefault() throws Exception {
        // Both rights are given, so no dialog or permission request comes between the menu choice
        // and the result.
        Audio193265 screen = open(true, true);
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);

        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM,
                new File(Host.ASSETS, "tone_a.ogg"));
        // lastBroadcast() takes the newest broadcast, so the success broadcast must be the latest
        // one sent.
        assertEquals("com.bradetec.azzalzalah.SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());
    }

    @Test
    public void remoteTrackIsDownloaded_andAFailureBroadcastsError() throws Exception {
        // Started before the screen opens, so that row 2's address answers. The finally block
        // stops it even when choose() fails, which frees port 8765 for later tests.
        station.Station station = new station.Station(8765, new File("stubs/station/music"));
        Audio193265 screen;
        try {
            screen = open(true, true);
            choose(screen, 2, R.string.audio_context_menu_notification_sound);
        } finally {
            station.stop();
        }
        // The copy must match evening_chime.ogg byte for byte, which proves it was downloaded from
        // the station rather than taken from the app's assets.
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, new File("stubs/station/music/evening_chime.ogg"));

        // The station is gone: nothing to download, nothing set.
        choose(screen, 2, R.string.audio_context_menu_ringtone);
        // A failed download is reported through the ERROR broadcast, whose message extra starts
        // with the fixed prefix, and no default ringtone is written.
        Intent error = lastBroadcast();
        assertEquals("com.bradetec.azzalzalah.SetRingtoneService.ERROR", error.getAction());
        assertTrue(error.getStringExtra("com.bradetec.azzalzalah.extra.ERROR_MESSAGE").startsWith("Unable to set the ringtone: "));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void withheldStoragePermissionIsAskedForThenTheSoundIsSet() throws Exception {
        // Storage is denied, so choosing the ringtone must request the permission and set nothing
        // yet.
        Audio193265 screen = open(true, false);
        choose(screen, 1, R.string.audio_context_menu_ringtone);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // The grant is recorded before the reply is delivered, so any permission check the screen
        // makes on receiving the reply finds the permission held.
        shadowOf(host.app).grantPermissions(STORAGE);
        // Robolectric records permission requests but never answers them, so the test delivers the
        // reply itself, reusing the recorded request code so the screen can match it to its
        // request.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                new File(Host.ASSETS, "tone_b.ogg"));
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSystemScreenAndItsResultResumes() throws Exception {
        // The WRITE_SETTINGS op is errored, so the choice shows an AlertDialog instead of setting
        // the sound.
        Audio193265 screen = open(false, true);
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        // The positive button must start the system's write-settings screen for result, with a
        // package: URI naming this app.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.bradetec.azzalzalah", settings.intent.getDataString());

        // The op is switched to allowed before the result arrives, as the user would do on the
        // system screen. receiveResult then passes the result to the screen's onActivityResult.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.pump();
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, new File(Host.ASSETS, "tone_a.ogg"));
    }

    @Test
    public void liveStreamMissingStorageAndNoPhoneRadioAreTurnedAway() {
        Audio193265 screen = open(true, true);
        choose(screen, 3, R.string.audio_context_menu_ringtone);
        // The toast names the chosen type through the string's format argument, here "ringtone".
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, "ringtone"), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the alarm choice gives a toast and the alarm default stays unset.
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, "alarm sound"), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // With no phone radio, the ringtone item is left out of the menu, and item() returns null
        // for it. The alarm item is still offered.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(screen, 0, R.string.audio_context_menu_ringtone));
        assertNotNull(item(screen, 0, R.string.audio_context_menu_alarm_sound));
    }

    /** Opens the app with the rights the device's user has given it. */
    private Audio193265 open(boolean writeSettings, boolean storage) {
        host = new Host();
        writeSettings(writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(host.app).grantPermissions(STORAGE);
        } else {
            shadowOf(host.app).denyPermissions(STORAGE);
        }
        // The rights are set before launch, so the screen sees them from its first start.
        return host.launch();
    }

    private void writeSettings(int mode) {
        // Sets the op for this process's uid and the app's package on the shadow AppOpsManager,
        // which is where the screen's checks read it.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * Builds a new ContextMenuBuilder on each call and fills it through the screen's own
     * two-argument onCreateContextMenu. It returns the first item whose title equals the resource
     * text, or null when none matches.
     */
    private static MenuItem item(Audio193265 screen, int row, int title) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** A long press on the row, then the menu item. */
    private void choose(Audio193265 screen, int row, int title) {
        screen.onContextItemSelected(item(screen, row, title));
        host.pump();
    }

    private Intent lastBroadcast() {
        // With no broadcast sent, get(-1) throws and the test fails.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * The system's default of the type is a MediaStore entry registered as that kind of sound,
     * whose file, in shared storage's folder for it, holds the track.
     */
    private void assertSet(int type, String folder, String kind, File track) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(sound);
        // The projection order of DATA, MIME_TYPE and the kind column gives the indexes 0, 1 and 2
        // that are read below.
        try (Cursor entry = host.app.getContentResolver().query(sound, new String[] {
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, kind}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            File file = new File(entry.getString(0));
            // For TYPE_ALARM, for example, the parent folder must be the Alarms folder directly
            // under the external storage directory.
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            assertArrayEquals(Files.readAllBytes(track.toPath()), Files.readAllBytes(file.toPath()));
            assertEquals("audio/ogg", entry.getString(1));
            // The kind column (IS_ALARM, IS_NOTIFICATION or IS_RINGTONE) must be stored as 1 for
            // the entry to count as that kind of sound.
            assertEquals(1, entry.getInt(2));
        }
    }
}
