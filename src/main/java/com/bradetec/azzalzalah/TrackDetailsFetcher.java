package com.bradetec.azzalzalah;

/** Holds the listener that receives fetched track details. */
public final class TrackDetailsFetcher {
    public interface Listener {
        void onTrackDetails(TrackDetails trackDetails);
        void onError(String error, int status);
    }
}
