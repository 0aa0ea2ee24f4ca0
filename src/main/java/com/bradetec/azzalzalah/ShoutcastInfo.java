package com.bradetec.azzalzalah;

/** SKELETON */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    public String song = "";
    public static ShoutcastInfo empty() { return EMPTY; }
    public String getCurrentSong() { return song != null ? song : ""; }
}
