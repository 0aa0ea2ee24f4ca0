package com.bradetec.azzalzalah;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its uri. The metadata is null when the track can't be
 * read.
 */
public class MetadataInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final Callback callback;

    public MetadataInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A remote uri needs the headers variant; the plain one takes local paths only.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
