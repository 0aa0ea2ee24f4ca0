package com.bradetec.azzalzalah;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * IntentService that writes the parcelled audio cache map to a private app file on its worker
 * thread and reports SAVED, CANCELLED or ERROR by broadcast.
 */
public class AudioCacheSaver extends IntentService {

    /** Set on the main thread by onDestroy, read on the worker thread. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        // A save that hasn't written its file yet is given up.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String filename = intent.getStringExtra("com.example.azzalzalah.extra.FILENAME");
        AudioCacheMap cacheMap = intent.getParcelableExtra("com.example.azzalzalah.extra.AUDIO_CACHE");

        Parcel parcel = Parcel.obtain();
        cacheMap.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();

        String result = "SAVED";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent localIntent = new Intent();
        localIntent.setAction("com.example.azzalzalah.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.azzalzalah.extra.FILENAME", filename);
        sendBroadcast(localIntent);
    }
}
