package com.bradetec.azzalzalah;

/** SKELETON */
public class TrackDetails extends TrackInfo {
}
