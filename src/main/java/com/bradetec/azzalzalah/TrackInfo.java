package com.bradetec.azzalzalah;

/** SKELETON */
public class TrackInfo {
    public String artist, album, year;
}
