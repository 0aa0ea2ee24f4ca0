package com.bradetec.azzalzalah;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SKELETON
 */
public class AudioCacheMap implements AudioCacheApi, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();
    public boolean containsItem(String fileName) { return false; }
    public boolean isDownloaded(String fileName) { return false; }
    public CacheItem getCacheItem(String fileName) { return CacheItem.empty(); }
    public CacheItem.Status getStatus(String fileName) { return CacheItem.Status.NONE; }
    public String getFilePath(String fileName) { return ""; }
    public String getFileName(String fileName) { return ""; }
    public String generateFilePath(String fileName) { return ""; }
    public String getCacheDirPath() { return ""; }
    public void setStatusListener(StatusListener listener) { }
    public void setPosition(String fileName, int position) { }
    public void setStatusAt(String fileName, int position, CacheItem.Status status) { }
    public void setStatus(String fileName, CacheItem.Status status) { }
    public void setFilePath(String fileName, String filePath) { }
    public void setDownloaded(String fileName, boolean isDownloaded) { }
    public int describeContents() { return 0; }
    public void writeToParcel(Parcel dest, int flags) { }
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) { return new AudioCacheMap(); }
        public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
    };
}
