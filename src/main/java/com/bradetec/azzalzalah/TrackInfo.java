package com.bradetec.azzalzalah;

/** A track's artist, album and year, as the track info dialog shows them. */
public class TrackInfo {
    public String artist, album, year;
}
