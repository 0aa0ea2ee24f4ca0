package com.bradetec.azzalzalah;

/**
 * One track of the audio cache: whether its file is downloaded, where it is kept, its status and
 * the playback position remembered for it.
 */
public class CacheItem {
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean downloaded;
    public Status status = Status.NONE;
    public String filePath = "";
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
