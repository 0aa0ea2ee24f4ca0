package com.bradetec.azzalzalah;

/**
 * A Shoutcast server's status as its /7.html page gives it. {@link #empty()} stands for no status.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private String currentSong = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }

    /**
     * Reads the page's text between its tags: "current listeners,status,peak listeners,max
     * listeners,unique listeners,bitrate,song", where the song may itself hold commas. Any other
     * text gives {@link #empty()}.
     */
    static ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0]);
            info.status = Integer.parseInt(fields[1]);
            info.peakListeners = Integer.parseInt(fields[2]);
            info.maxListeners = Integer.parseInt(fields[3]);
            info.uniqueListeners = Integer.parseInt(fields[4]);
            info.bitrate = Integer.parseInt(fields[5]);
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        info.currentSong = fields[6];
        return info;
    }
}
