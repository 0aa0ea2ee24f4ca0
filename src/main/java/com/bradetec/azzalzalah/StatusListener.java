/*
 * Callback that tells which cached file changed and its new status.
 */
package com.bradetec.azzalzalah;

public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.Status status);
}
