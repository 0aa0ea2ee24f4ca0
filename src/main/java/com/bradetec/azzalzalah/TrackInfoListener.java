/*
 * Callback through which a TrackInfo is delivered to its receiver.
 */
package com.bradetec.azzalzalah;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
