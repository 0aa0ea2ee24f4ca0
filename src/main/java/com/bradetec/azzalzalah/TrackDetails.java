package com.bradetec.azzalzalah;

/** Track info fetched for one item. */
public class TrackDetails extends TrackInfo {
}
