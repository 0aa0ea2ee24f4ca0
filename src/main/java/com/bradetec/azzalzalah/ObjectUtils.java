/*
 * Null-safe equality for two objects, as Playlist.isSameAs uses it.
 */
package com.bradetec.azzalzalah;

final class ObjectUtils {

    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        // Two nulls match by identity; a null a matches nothing else.
        return a == b || (a != null && a.equals(b));
    }
}
