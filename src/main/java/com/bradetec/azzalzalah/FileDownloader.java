/*
 * Downloads a URI over HTTP into a file and announces each stage by broadcast. onStartCommand runs
 * on the main thread; when a CANCEL names the URI now downloading, it sets the cancelled flag.
 * onHandleIntent runs on the worker thread and drops CANCEL intents. For other intents it reads
 * the extras, rejects non-200 replies and listed MIME types, and copies the body while watching
 * that flag. downloadingUri and cancelled are the only state the two threads share, so a CANCEL
 * takes effect only while its URI's download is running.
 */
package com.bradetec.azzalzalah;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * IntentService that fetches a URI over HTTP into a file, one download at a time on its worker
 * thread, and reports DOWNLOADING, DOWNLOADED, CANCELLED or ERROR by broadcast. A cancelled or
 * failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, so CANCEL reaches the download that is running on the worker
     * thread. A CANCEL for any other URI changes nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, before queueing, because the worker thread would only reach it
        // after the running download ended.
        if (intent != null && "com.example.azzalzalah.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.example.azzalzalah.extra.FROM_URI");
            if (fromUri != null && fromUri.equals(downloadingUri))
                cancelled = true;
        }
        // The CANCEL intent is still queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.example.azzalzalah.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        String fromUri = intent.getStringExtra("com.example.azzalzalah.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.azzalzalah.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.azzalzalah.extra.ACCEPT_HEADER");
        boolean autoPlay = intent.getBooleanExtra("com.example.azzalzalah.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.example.azzalzalah.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes =
                intent.getStringArrayListExtra("com.example.azzalzalah.extra.UNACCEPTABLE_MIME_TYPES");

        File file = new File(toPath);
        // Told not to overwrite, the downloader keeps a file already there as the download.
        if (!overwrite && file.exists()) {
            broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
            return;
        }

        // Reset before each download, so a cancel meant for an earlier download cannot stop this
        // one.
        cancelled = false;
        downloadingUri = fromUri;
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            // Keeps only the lowercased media type: "Audio/MPEG; charset=x" gives "audio/mpeg". A
            // missing Content-Type gives "", which matches the list only if "" is in it.
            String mimeType = contentType != null
                    ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (code != HttpURLConnection.HTTP_OK) {
                // Reported as code and reason phrase, such as "404 Not Found" when the server
                // sends that phrase.
                error = code + " " + connection.getResponseMessage();
            } else if (unacceptableTypes != null && unacceptableTypes.contains(mimeType)) {
                error = mimeType;
            } else {
                OutputStream out = new FileOutputStream(file);
                try {
                    // DOWNLOADING goes out only after the reply is accepted and the file is open.
                    broadcast("DOWNLOADING", fromUri, toPath, autoPlay, null);
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[8192];
                    // The flag is checked before every read, so a cancel stops the copy within one
                    // 8192-byte buffer; the partial file is deleted below.
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; )
                        out.write(buffer, 0, n);
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
            // Cleared in finally, so a later CANCEL for this URI no longer matches.
            downloadingUri = null;
        }

        // An error outranks a cancel, so a failed download reports ERROR even if it was also
        // cancelled.
        if (error != null) {
            file.delete();
            broadcast("ERROR", fromUri, toPath, autoPlay,
                    getString(R.string.unable_to_download, fromUri, error));
        } else if (cancelled) {
            file.delete();
            broadcast("CANCELLED", fromUri, toPath, autoPlay, null);
        } else {
            broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
        }
    }

    /**
     * The event is appended to the action name; the error message extra is added only when one is
     * given.
     */
    private void broadcast(String event, String fromUri, String toPath, boolean autoPlay, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.azzalzalah.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.azzalzalah.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.azzalzalah.extra.TO_PATH", toPath);
        intent.putExtra("com.example.azzalzalah.extra.AUTOPLAY", autoPlay);
        if (errorMessage != null)
            intent.putExtra("com.example.azzalzalah.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
