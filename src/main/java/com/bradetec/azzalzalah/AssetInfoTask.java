package com.bradetec.azzalzalah;

import android.content.res.AssetFileDescriptor;

/** SKELETON */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    public AssetInfoTask(Callback callback) { }
    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) { return null; }
}
