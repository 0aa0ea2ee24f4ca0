/*
 * Holds the tags TrackInfoTask.readMetadata reads; any may be null.
 */
package com.bradetec.azzalzalah;

public class TrackMetadata {
    public String title;
    public String album;
    public String artist;
    public String year;
}
