package com.bradetec.azzalzalah;

/** SKELETON */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    public interface Callback {
        void onShoutcastInfo(ShoutcastInfo info);
    }
    public ShoutcastInfoTask(Callback callback) { }
    @Override
    protected ShoutcastInfo doInBackground(String... uris) { return ShoutcastInfo.empty(); }
}
