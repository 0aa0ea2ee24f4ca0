package com.bradetec.azzalzalah;

/** SKELETON */
public class MetadataInfoTask extends TrackInfoTask<String, TrackMetadata> {
    public MetadataInfoTask(Callback callback) { }
    @Override
    protected TrackMetadata doInBackground(String... uris) { return null; }
}
