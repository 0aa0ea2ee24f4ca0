/*
 * Each fileName parameter is the map key, which is a track's address rather than a file name. In
 * AudioCacheMap, getters on an unknown key return the values of an empty item, and setters add the
 * item first.
 */
package com.bradetec.azzalzalah;

/**
 * The audio cache's map of downloaded tracks, keyed by their addresses.
 */
public interface AudioCacheApi {
    boolean containsItem(String fileName);
    boolean isDownloaded(String fileName);
    CacheItem getCacheItem(String fileName);
    CacheItem.Status getStatus(String fileName);
    String getFilePath(String fileName);
    String getFileName(String fileName);
    String generateFilePath(String fileName);
    String getCacheDirPath();
    void setStatusListener(StatusListener listener);
    void setPosition(String fileName, int position);
    void setStatusAt(String fileName, int position, CacheItem.Status status);
    void setStatus(String fileName, CacheItem.Status status);
    void setFilePath(String fileName, String filePath);
    void setDownloaded(String fileName, boolean isDownloaded);
}
