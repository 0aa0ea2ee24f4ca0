package com.bradetec.azzalzalah;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items keyed by the addresses of their tracks. Parcelled whole: AudioCacheService sends
 * it to AudioCacheSaver, which stores the parcel's bytes, and AudioCacheLoader reads it back.
 */
public class AudioCacheMap implements AudioCacheApi, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();

    /** Not parcelled: a map read back starts with no listener. */
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    private AudioCacheMap(Parcel in) {
        for (int count = in.readInt(); count > 0; count--) {
            String fileName = in.readString();
            CacheItem item = new CacheItem();
            item.filePath = in.readString();
            item.position = in.readInt();
            item.downloaded = in.readInt() != 0;
            item.status = CacheItem.Status.valueOf(in.readString());
            items.put(fileName, item);
        }
    }

    /** The item of the address, added when it has none yet. */
    private CacheItem itemFor(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public boolean containsItem(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public boolean isDownloaded(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null && item.downloaded;
    }

    @Override
    public CacheItem getCacheItem(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheItem.Status getStatus(String fileName) {
        return getCacheItem(fileName).status;
    }

    @Override
    public String getFilePath(String fileName) {
        return getCacheItem(fileName).filePath;
    }

    /** The name of the item's file, without its folder. */
    @Override
    public String getFileName(String fileName) {
        return new File(getFilePath(fileName)).getName();
    }

    /**
     * A path in the cache folder that no file takes yet, named after the address (two addresses
     * never share a name) with the extension of the address's file. A file already there, such as
     * one cut short when the app was killed, is never reused.
     */
    @Override
    public String generateFilePath(String fileName) {
        String name = UUID.nameUUIDFromBytes(fileName.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String suffix = extension.length() > 0 ? "." + extension : "";
        File file = new File(getCacheDirPath(), name + suffix);
        for (int i = 1; file.exists(); i++)
            file = new File(getCacheDirPath(), name + "-" + i + suffix);
        return file.getPath();
    }

    /** The audio folder in the app's cache on shared storage. */
    @Override
    public String getCacheDirPath() {
        return new File(AndromoApplication.appContext.getExternalCacheDir(), "audio").getPath();
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public void setPosition(String fileName, int position) {
        itemFor(fileName).position = position;
    }

    @Override
    public void setStatusAt(String fileName, int position, CacheItem.Status status) {
        setPosition(fileName, position);
        setStatus(fileName, status);
    }

    /** The listener hears of a status only when it differs from the item's previous one. */
    @Override
    public void setStatus(String fileName, CacheItem.Status status) {
        CacheItem item = itemFor(fileName);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(fileName, status);
        }
    }

    @Override
    public void setFilePath(String fileName, String filePath) {
        itemFor(fileName).filePath = filePath;
    }

    @Override
    public void setDownloaded(String fileName, boolean isDownloaded) {
        itemFor(fileName).downloaded = isDownloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            dest.writeInt(item.position);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.status.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
