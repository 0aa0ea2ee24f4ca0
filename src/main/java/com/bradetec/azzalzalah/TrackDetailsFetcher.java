package com.bradetec.azzalzalah;

/** SKELETON */
public final class TrackDetailsFetcher {
    public interface Listener {
        void onTrackDetails(TrackDetails trackDetails);
        void onError(String error, int status);
    }
}
