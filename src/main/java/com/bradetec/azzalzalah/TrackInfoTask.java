package com.bradetec.azzalzalah;

import android.os.AsyncTask;

/**
 * SKELETON
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    public interface Callback {
        void onMetadata(TrackMetadata metadata);
    }
}
