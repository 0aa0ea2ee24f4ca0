/*
 * Runnable that ends a track-info request that has no fetched details. It closes the progress
 * dialog, clears the pending task and item, and opens the info dialog with only the item's title
 * and description.
 */
package com.bradetec.azzalzalah;

final class Audio193265_TrackInfoWithoutDetails implements Runnable {
    final AudioItem item;
    final Audio193265 audio;

    Audio193265_TrackInfoWithoutDetails(Audio193265 audio, AudioItem item) {
       this.audio = audio;
       this.item = item;
    }

    @Override
    public final void run() {
       this.audio.removeDialog(Audio193265.DIALOG_GET_TRACK_INFO);
       Audio193265.clearTrackInfoTask(this.audio);
       Audio193265.clearGettingTrackInfoItem(this.audio);
       // Empty strings rather than nulls fill the unknown fields.
       this.audio.trackInfoTitle = this.item.title;
       this.audio.trackInfoArtist = "";
       this.audio.trackInfoAlbum = "";
       this.audio.trackInfoYear = "";
       this.audio.trackInfoShoutcast = "";
       this.audio.trackInfoDescription = this.item.description;
       Audio193265.resetTrackInfoScroll(this.audio);
       this.audio.showingTrackInfo = true;
       this.audio.showDialog(Audio193265.DIALOG_TRACK_INFO);
    }
}
