package com.bradetec.azzalzalah;

/**
 * SKELETON: one track of the audio cache.
 */
public class CacheItem {
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean downloaded;
    public Status status = Status.NONE;

    public static CacheItem empty() { return new CacheItem(); }
}
