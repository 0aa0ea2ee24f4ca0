/*
 * Runs as an Android service in front of an audio cache map. It forwards the AudioCacheApi queries
 * and setters to that map and starts download, save and load worker services through intents.
 * Their broadcast acknowledgements come back to three inner receivers, which update the map and
 * re-broadcast under the AudioCache actions. Shared state is the map, which a successful load
 * replaces, plus the saving and loading file names used to skip duplicates and match
 * acknowledgements, and a pending name that is loaded once a save ends. onCreate must run first to
 * register the receivers, and onDestroy unregisters them, saves the map under the last loaded name
 * and drops it.
 */
package com.bradetec.azzalzalah;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each query falls back to a default (false, an empty item, NONE or an empty string) when cacheMap
 * is null, and each setter is then a no-op. cacheMap is null after onDestroy, so late callers get
 * defaults instead of a NullPointerException.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Made in the constructor, remade in onCreate if null or the EMPTY sentinel, replaced by the
     * parcelled map on a LOADED acknowledgement, and set to null in onDestroy.
     */
    AudioCacheApi cacheMap;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Name of the save in flight, empty when none. saveCache skips a second request for this same
     * name, and saver acknowledgements that carry any other name are ignored.
     */
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the load in flight, empty when none; plays the same role for loadCache and the
     * loader acknowledgements as savingFileName does for saves.
     */
    private String loadingFileName;

    /**
     * External listener, kept apart from the map so that it survives when a load swaps in a new
     * map; the wrapper listener installed on each map forwards to it.
     */
    private StatusListener statusListener;

    private final Handler handler = new Handler();

    /**
     * Name of the last cache file loaded successfully; onDestroy saves the map back under this
     * name and saves nothing while it is empty.
     */
    String cacheFilename = "";
    /**
     * A non-empty value is loaded after the next save acknowledgement; it is cleared when
     * loadCache starts it or when a LOADED acknowledgement for it arrives.
     */
    String pendingFileName = "";

    public AudioCacheService() {
        cacheMap = new AudioCacheMap();
    }

    @Override
    public final boolean containsItem(String fileName) {
        return cacheMap != null ? cacheMap.containsItem(fileName) : false;
    }

    @Override
    public final boolean isDownloaded(String fileName) {
        return cacheMap != null ? cacheMap.isDownloaded(fileName) : false;
    }

    @Override
    public final CacheItem getCacheItem(String fileName) {
        return cacheMap != null ? cacheMap.getCacheItem(fileName) : CacheItem.empty();
    }

    @Override
    public final CacheItem.Status getStatus(String fileName) {
        return cacheMap != null ? cacheMap.getStatus(fileName) : CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String fileName) {
        return cacheMap != null ? cacheMap.getFilePath(fileName) : "";
    }

    @Override
    public final String getFileName(String fileName) {
        return cacheMap != null ? cacheMap.getFileName(fileName) : "";
    }

    @Override
    public final String generateFilePath(String fileName) {
        return cacheMap != null ? cacheMap.generateFilePath(fileName) : "";
    }

    @Override
    public final String getCacheDirPath() {
        return cacheMap != null ? cacheMap.getCacheDirPath() : "";
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        // Only the field changes here; the map keeps the service's own wrapper listener, which
        // sends STATUS_CHANGE and then calls this one.
        statusListener = listener;
    }

    @Override
    public final void setPosition(String fileName, int position) {
        if (cacheMap != null)
            cacheMap.setPosition(fileName, position);
    }

    @Override
    public final void setStatusAt(String fileName, int position, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatusAt(fileName, position, status);
    }

    @Override
    public final void setStatus(String fileName, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(fileName, status);
    }

    @Override
    public final void setFilePath(String fileName, String filePath) {
        if (cacheMap != null)
            cacheMap.setFilePath(fileName, filePath);
    }

    @Override
    public final void setDownloaded(String fileName, boolean isDownloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fileName, isDownloaded);
    }

    /**
     * Returns true when the item was reported as already cached or a download was started, and
     * false for a null map, a null or empty URI, or no connection. Example: overWrite false, item
     * marked downloaded, file present gives READY plus ALREADY_IN_CACHE and no download; if the
     * file is gone it falls through and downloads again.
     */
    public final boolean downloadFile(String fromUri, boolean overWrite, boolean autoPlay) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // overWrite true skips the cache check entirely, so a new download starts whenever there
        // is a connection.
        boolean alreadyExists = (!overWrite && cacheMap.isDownloaded(fromUri));

        if (alreadyExists) {
            String filePath = cacheMap.getFilePath(fromUri);
            File file = new File(filePath);

            if (file.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                // send already in cache broadcast
                Intent intent = new Intent();
                intent.setAction("com.example.azzalzalah.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra("com.example.azzalzalah.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.azzalzalah.extra.TO_PATH", filePath);
                intent.putExtra("com.example.azzalzalah.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);

                return true;
            }
        }

        if (Connectivity.isConnected()) {
            // QUEUED marks the request until the downloader's own DOWNLOADING broadcast moves it
            // on.
            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

            // create the cache dir if necessary
            File cacheDir = new File(cacheMap.getCacheDirPath());
            // The result of mkdirs is not checked; it also returns false when the directory
            // already exists.
            cacheDir.mkdirs();
            String filePath = cacheMap.generateFilePath(fromUri);
            // The path is stored on the item before the downloader starts, and the TO_PATH extra
            // below is read back from the map.
            cacheMap.setFilePath(fromUri, filePath); // set filePath of CacheItem here

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.example.azzalzalah.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.azzalzalah.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            intent.putExtra("com.example.azzalzalah.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.azzalzalah.extra.AUTOPLAY", autoPlay);
            intent.putExtra("com.example.azzalzalah.extra.OVERWRITE", false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.example.azzalzalah.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            startService(intent);

            return true;
        }

        return false;
    }

    /**
     * Requires a map, a non-empty name, a connection and a downloaded item; otherwise it returns
     * false. True means the request was handled: an empty stored path changes nothing, and a
     * missing file only resets the flags with no broadcast. A real delete runs in DeleteFileTask,
     * and its result arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteFile(final String fileName) {
        if (cacheMap == null || fileName == null || fileName.length() <= 0
                || !Connectivity.isConnected() || !cacheMap.isDownloaded(fileName))
            return false;

        final String filePath = cacheMap.getFilePath(fileName);
        if (filePath == null || filePath.length() <= 0)
            return true;

        File file = new File(filePath);
        // The file is already gone, so the item is marked not downloaded and READY at once without
        // starting a task.
        if (!file.exists()) {
            cacheMap.setDownloaded(fileName, false);
            cacheMap.setStatus(fileName, CacheItem.Status.READY);
            return true;
        }

        (new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    // The service may have been destroyed, and its map dropped, while deleting.
                    if (cacheMap != null) {
                        cacheMap.setDownloaded(fileName, false);
                        cacheMap.setStatus(fileName, CacheItem.Status.READY);
                    }

                    // send deleted broadcast
                    sendDeletedBroadcast(fileName, filePath);
                }
                else {
                    // The error text comes from a string resource formatted with the file path,
                    // and the broadcast carries the file name as FILE.
                    String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                    sendErrorBroadcast(errorMessage, fileName);
                }
            }
        })).execute(filePath);

        return true;
    }

    /**
     * Error broadcast with no message and an empty FILE. It is used for saver and loader errors
     * and for downloader errors that arrive without a message.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.example.azzalzalah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.azzalzalah.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void sendErrorBroadcast(String message, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.azzalzalah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.azzalzalah.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.azzalzalah.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so receivers compare strings rather than unparcelling
     * the enum.
     */
    final void sendStatusBroadcast(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.example.azzalzalah.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.azzalzalah.extra.STATUS", status.name());
        intent.putExtra("com.example.azzalzalah.extra.FILE", filename);
        sendBroadcast(intent);
    }

    /**
     * The file name is sent under the FROM_URI key, the same key the download broadcasts use for
     * the item.
     */
    final void sendDeletedBroadcast(String fileName, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.azzalzalah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.azzalzalah.extra.FROM_URI", fileName);
        intent.putExtra("com.example.azzalzalah.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    /**
     * Unlike the other broadcasts, this one uses the FILENAME key.
     */
    final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.azzalzalah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.azzalzalah.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Parcels the current map into the saver intent; the cast requires cacheMap to be an
     * AudioCacheMap. A request for a different name while a save is in flight still starts, and it
     * overwrites savingFileName, so the earlier save's acknowledgement is then ignored.
     */
    final void saveCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMap == null
                || filename.equals(savingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.example.azzalzalah.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
        intent.putExtra("com.example.azzalzalah.extra.FILENAME", filename);
        saving = true;
        savingFileName = filename;

        startService(intent);
    }

    /**
     * Only starts the loader; the map itself is replaced later, when a LOADED acknowledgement for
     * loadingFileName arrives. A pending name equal to this one is cleared because its load is now
     * underway.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMap == null
                || filename.equals(loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.azzalzalah.extra.FILENAME", filename);
        loading = true;
        loadingFileName = filename;

        startService(intent);

        if (filename.equals(pendingFileName))
            pendingFileName = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // LocalBinder wraps this instance so that in-process clients can call the AudioCacheApi
        // methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The map from the constructor is normally present; this covers a null map or the EMPTY
        // sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }

        // Every status change on the map is broadcast as STATUS_CHANGE first and then passed to
        // the external listener, if one is set.
        cacheMap.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fileName, CacheItem.Status status) {
                sendStatusBroadcast(fileName, status);
                if (statusListener != null)
                    statusListener.onStatusChanged(fileName, status);
            }
        });

        // Each receiver is registered only while its field is null, so a repeated onCreate does
        // not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.azzalzalah.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.azzalzalah.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.azzalzalah.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.azzalzalah.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.azzalzalah.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.azzalzalah.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.azzalzalah.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, filter);
            // The saving state is reset only together with registering the saver receiver, so no
            // stale acknowledgement match remains.
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.azzalzalah.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.azzalzalah.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.azzalzalah.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFileName = "";
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On TIRAMISU and later, receivers are registered as not exported, so only broadcasts from
        // this app reach them; earlier releases use the plain overload, which has no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // Each receiver field is nulled after unregistering so that a later onCreate registers it
        // again.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Save before cacheMap is nulled below: saveCache returns early on a null map and parcels
        // the current map into its intent. savingFileName was just cleared, so this save is never
        // skipped as a duplicate. If no cache was ever loaded, cacheFilename is empty and nothing
        // is saved. The saver's acknowledgement will not be received, because the receivers are
        // already unregistered.
        saveCache(cacheFilename);

        // The listener is detached so that the map no longer calls into this service. Once
        // cacheMap is null, the forwarding methods return defaults and a pending delete callback
        // skips its map updates.
        if (cacheMap != null)
            cacheMap.setStatusListener(null);
        cacheMap = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing, and any other action only
        // reaches the return.
        final String intentAction = intent.getAction();
        if (intentAction.equals("com.example.azzalzalah.AudioCache.action.START")) {
        }
        else if (intentAction.equals("com.example.azzalzalah.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.azzalzalah.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.example.azzalzalah_cache.dat";
            saveCache(filename);
        }
        else if (intentAction.equals("com.example.azzalzalah.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.azzalzalah.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.example.azzalzalah_cache.dat";
            loadCache(filename);
        }
        else if (intentAction.equals("com.example.azzalzalah.AudioCache.action.SET_ITEM")) {
        }
        else if (intentAction.equals("com.example.azzalzalah.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE and AUTOPLAY extras default to false; the boolean result of the
            // download is not used.
            downloadFile(intent.getStringExtra("com.example.azzalzalah.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.azzalzalah.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.azzalzalah.extra.AUTOPLAY", false));
        }
        else if (intentAction.equals("com.example.azzalzalah.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.example.azzalzalah.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // only to redeliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    /**
     * BroadcastReceiver to receive FileDownloader events
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.azzalzalah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.azzalzalah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.containsItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.example.azzalzalah.extra.TO_PATH");
                    // The status change makes the map listener send STATUS_CHANGE, and a separate
                    // DOWNLOADING broadcast with the target path follows.
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // send DOWNLOADING broadcast
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.example.azzalzalah.AudioCache.broadcast.DOWNLOADING");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.example.azzalzalah.extra.FROM_URI", fromUri);
                    sendIntent.putExtra("com.example.azzalzalah.extra.TO_PATH", toPath);
                    sendBroadcast(sendIntent);
                }
            }

            if ("com.example.azzalzalah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.azzalzalah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.containsItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.example.azzalzalah.extra.TO_PATH");
                    // The flag is set before the status so that anything reacting to DOWNLOADED
                    // already finds the item marked downloaded.
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // The autoplay choice that downloadFile passed to the downloader comes back
                    // here and is forwarded, so a listener can start playback.
                    boolean autoplay = intent.getBooleanExtra("com.example.azzalzalah.extra.AUTOPLAY", false);

                    // send DOWNLOADED broadcast
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.example.azzalzalah.AudioCache.broadcast.DOWNLOADED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.example.azzalzalah.extra.FROM_URI", fromUri);
                    sendIntent.putExtra("com.example.azzalzalah.extra.TO_PATH", toPath);
                    sendIntent.putExtra("com.example.azzalzalah.extra.AUTOPLAY", autoplay);
                    sendBroadcast(sendIntent);
                }
            }
            else if ("com.example.azzalzalah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.azzalzalah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.containsItem(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            }
            else if ("com.example.azzalzalah.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.azzalzalah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.containsItem(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    // pass the downloader's error message on, if there is one
                    String errorMessage = intent.getStringExtra("com.example.azzalzalah.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded with the URI as FILE; without
                    // one, the generic error broadcast with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction("com.example.azzalzalah.AudioCache.broadcast.ERROR");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sendIntent.putExtra("com.example.azzalzalah.extra.ERROR_MESSAGE", errorMessage);
                        sendIntent.putExtra("com.example.azzalzalah.extra.FILE", fromUri);
                        sendBroadcast(sendIntent);
                    }
                    else
                        sendErrorBroadcast();
                }
            }
        }
    }

    /**
     * BroadcastReceiver to receive acknowledgements from AudioCacheSaver Service
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.azzalzalah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.azzalzalah.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // broadcast that the cache was saved
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.example.azzalzalah.AudioCache.broadcast.SAVED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.example.azzalzalah.extra.FILENAME", filename);
                    sendBroadcast(sendIntent);

                    saving = false;
                    savingFileName = "";
                    // loadCache already clears pendingFileName when it matches, so the clear after
                    // it only matters if loadCache returned early, for instance because that name
                    // is already loading.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.example.azzalzalah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.azzalzalah.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    sendCancelledBroadcast(filename);

                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.example.azzalzalah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.azzalzalah.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The saver's error carries no message here, so the generic error broadcast
                    // with an empty FILE is sent.
                    sendErrorBroadcast();

                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver to receive acknowledgements from AudioCacheLoader Service
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.azzalzalah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.azzalzalah.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // Recording the name means onDestroy later saves the loaded map back to this
                    // same file.
                    cacheFilename = filename;
                    // The parcelled map replaces the current one outright; statuses held only in
                    // the old map are dropped along with its listener.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.example.azzalzalah.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFileName))
                        pendingFileName = "";

                    // The new map gets the same wrapper listener as in onCreate, so status
                    // broadcasts and the external listener keep working after a load.
                    cacheMap.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fileName, CacheItem.Status status) {
                            sendStatusBroadcast(fileName, status);
                            if (statusListener != null)
                                statusListener.onStatusChanged(fileName, status);
                        }
                    });

                    // broadcast that the cache was loaded
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.example.azzalzalah.AudioCache.broadcast.LOADED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.example.azzalzalah.extra.FILENAME", filename);
                    sendBroadcast(sendIntent);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.example.azzalzalah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.azzalzalah.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    sendCancelledBroadcast(filename);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.example.azzalzalah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.azzalzalah.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // Like the saver error, the loader error is reported with the generic
                    // broadcast and the current map is left as it was.
                    sendErrorBroadcast();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
