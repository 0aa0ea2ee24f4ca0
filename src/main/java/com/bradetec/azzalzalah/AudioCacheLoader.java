package com.bradetec.azzalzalah;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads an audio cache map back from the private app file AudioCacheSaver
 * wrote, on its worker thread, and reports LOADED (with the map), CANCELLED or ERROR by broadcast.
 * A file that doesn't exist yet is an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    /** Set on the main thread by onDestroy, read on the worker thread. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // A load still reading is given up.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String filename = intent.getStringExtra("com.example.azzalzalah.extra.FILENAME");
        AudioCacheMap cacheMap = null;
        String result = "LOADED";
        try {
            FileInputStream in = openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, n);
            } finally {
                in.close();
            }
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            parcel.setDataPosition(0);
            cacheMap = AudioCacheMap.CREATOR.createFromParcel(parcel);
            parcel.recycle();
        } catch (FileNotFoundException e) {
            cacheMap = new AudioCacheMap();
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        if (cancelled)
            result = "CANCELLED";

        Intent localIntent = new Intent();
        localIntent.setAction("com.example.azzalzalah.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.azzalzalah.extra.FILENAME", filename);
        if (result.equals("LOADED"))
            localIntent.putExtra("com.example.azzalzalah.extra.AUDIO_CACHE", cacheMap);
        sendBroadcast(localIntent);
    }
}
