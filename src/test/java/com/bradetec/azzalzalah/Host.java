package com.bradetec.azzalzalah;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The device's part of running the app under Robolectric. Robolectric records the services an app
 * starts and binds but runs none, and its media shadows decode nothing: this host runs the
 * services as the system would, runs background tasks when asked, and tells the MediaPlayer and
 * MediaMetadataRetriever shadows what a device would read from each source, taken from the
 * files themselves (Ogg Vorbis: length and comments).
 */
final class Host {

    static final File ASSETS = new File("src/main/assets");

    final Application app = RuntimeEnvironment.getApplication();
    final PausedExecutorService background = new PausedExecutorService();
    final Map<String, Service> services = new HashMap<>();
    private final Set<String> started = new HashSet<>();
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
    private int startId;
    ActivityController<Audio193265> screen;

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        DataSource.setFileDescriptorTransform(Host::assetName);
        ShadowMediaPlayer.setMediaInfoProvider(media::get);
        for (String name : ASSETS.list()) {
            learn(DataSource.toDataSource("asset:" + name), readFile(new File(ASSETS, name)), false);
        }
        for (String uri : app.getResources().getStringArray(R.array.Audio193265_track_files)) {
            if (uri.startsWith("http")) {
                boolean[] live = new boolean[1];
                byte[] data = fetch(uri, live);
                learn(DataSource.toDataSource(uri), data, live[0]);
            }
        }
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
    }

    /** Opens the app as a tap on its icon does, and lets it settle. */
    Audio193265 launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(Audio193265.class, intent).setup();
        pump();
        return screen.get();
    }

    /** Leaves the screen; the services no one binds or started then end. */
    void close() {
        screen.pause().stop().destroy();
        pump();
        for (Class<? extends Service> type : Arrays.asList(AudioService.class, AudioCacheService.class)) {
            if (!started.contains(type.getName()) && services.containsKey(type.getName())) {
                services.remove(type.getName()).onDestroy();
                bindable(type);
            }
        }
        pump();
    }

    /** Runs what the app has asked for until nothing is left to do. */
    void pump() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // Robolectric lists the intents services are bound with among the started ones.
                if (!bindOnly.contains(new Intent.FilterComparison(intent))) {
                    start(intent);
                }
            } else if (background.runAll() == 0) {
                return;
            }
        }
    }

    /** Lets the media clock run, then settles. */
    void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String name) {
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /** Lets the app bind the service with the intents it binds it with. */
    private void bindable(Class<? extends Service> type) {
        Service service = service(type.getName());
        ComponentName component = new ComponentName(app, type);
        android.os.IBinder binder = service.onBind(new Intent(app, type));
        java.util.List<Intent> intents = new java.util.ArrayList<>();
        intents.add(new Intent(app, type));
        bindOnly.add(new Intent.FilterComparison(intents.get(0)));
        if (service instanceof AudioService) {
            intents.add(new Intent("com.bradetec.azzalzalah.audio.action.START", null, app, type));
            bindOnly.add(new Intent.FilterComparison(intents.get(1)));
            intents.add(new Intent(((AudioService) service).getPlayAction(), null, app, type));
        }
        for (Intent intent : intents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        }
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = service(name);
        started.add(name);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            try {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            if (shadowOf(service).isStoppedBySelf()) {
                services.remove(name).onDestroy();
                started.remove(name);
            }
        }
    }

    /** What a device reads from an Ogg Vorbis file: its length and its comments. */
    private void learn(DataSource source, byte[] data, boolean live) {
        if (data == null) {
            return;
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int id = text.indexOf("\u0001vorbis");
        ShadowMediaPlayer.MediaInfo info;
        if (live) {
            // A live stream has no length and plays on until it is stopped: nothing is due before
            // an event far past any run, which does nothing.
            info = new ShadowMediaPlayer.MediaInfo(-1, 0);
            info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        } else {
            int rate = ByteBuffer.wrap(data, id + 12, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
            int lastPage = text.lastIndexOf("OggS");
            long samples = ByteBuffer.wrap(data, lastPage + 6, 8).order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong();
            info = new ShadowMediaPlayer.MediaInfo((int) (samples * 1000 / rate), 0);
        }
        media.put(source, info);
        ByteBuffer comments = ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        comments.position(text.indexOf("\u0003vorbis") + 7);
        comments.position(comments.position() + 4 + comments.getInt(comments.position()));
        for (int count = comments.getInt(); count > 0; count--) {
            byte[] comment = new byte[comments.getInt()];
            comments.get(comment);
            String[] pair = new String(comment, StandardCharsets.UTF_8).split("=", 2);
            // Vorbis comment names are case-insensitive.
            switch (pair[0].toUpperCase(Locale.ROOT)) {
                case "TITLE":
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, pair[1]);
                    break;
                case "ARTIST":
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, pair[1]);
                    break;
                case "ALBUM":
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, pair[1]);
                    break;
                case "DATE":
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, pair[1]);
                    break;
                default:
                    break;
            }
        }
    }

    /** Names the bundled asset an open file descriptor reads at the offset, as the device would. */
    private static String assetName(FileDescriptor fd, long offset) {
        try {
            ByteBuffer head = ByteBuffer.allocate(256);
            new FileInputStream(fd).getChannel().read(head, offset);
            for (String name : ASSETS.list()) {
                byte[] data = readFile(new File(ASSETS, name));
                if (Arrays.equals(Arrays.copyOf(data, head.position()), Arrays.copyOf(head.array(), head.position()))) {
                    return "asset:" + name;
                }
            }
        } catch (IOException e) {
            // not a file this host knows
        }
        return "fd:" + offset;
    }

    private static byte[] readFile(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * What the address answers with: the whole file, or, for a live stream (no length), its first
     * 8 KiB; null when it doesn't answer.
     */
    static byte[] fetch(String uri, boolean[] live) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                live[0] = connection.getContentLength() < 0;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (!live[0] || out.size() < 8192) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The platform's dialogs, registered for every test (robolectric.properties): Robolectric
     * keeps an activity's dialogs in a map of its own; on a device removeDialog dismisses the
     * dialog and the activity saves and restores its dialogs across a rotation.
     */
    @Implements(Activity.class)
    public static class PlatformDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Platform {
            @Direct
            void showDialog(int id);

            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        protected void showDialog(int id) {
            reflector(Platform.class, realActivity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Platform.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Platform.class, realActivity).removeDialog(id);
        }
    }
}
