/*
 * Receives fetched info for one track and opens the track info dialog. It first clears the
 * pending-info task, then copies the item's title and description and the info's artist, album and
 * year into the activity's fields. It resets the scroll position and clears the pending item
 * before showing the dialog.
 */
package com.bradetec.azzalzalah;

final class Audio193265_TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio193265 audio;

    Audio193265_TrackInfoListener(Audio193265 audio, AudioItem item) {
       this.audio = audio;
       this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
       // The progress dialog is removed before the info dialog opens with the fetched fields.
       this.audio.removeDialog(Audio193265.DIALOG_GET_TRACK_INFO);
       Audio193265.clearTrackInfoTask(this.audio);
       this.audio.trackInfoTitle = this.item.title;
       // A null result still opens the dialog, with blank artist, album and year instead of null.
       if (trackInfo != null) {
          this.audio.trackInfoArtist = trackInfo.artist;
          this.audio.trackInfoAlbum = trackInfo.album;
          this.audio.trackInfoYear = trackInfo.year;
       } else {
          this.audio.trackInfoArtist = "";
          this.audio.trackInfoAlbum = "";
          this.audio.trackInfoYear = "";
       }

       // Always blank on this path.
       this.audio.trackInfoShoutcast = "";
       this.audio.trackInfoDescription = this.item.description;
       Audio193265.resetTrackInfoScroll(this.audio);
       // The flag is set before the info dialog is shown.
       this.audio.showingTrackInfo = true;
       Audio193265.clearGettingTrackInfoItem(this.audio);
       this.audio.showDialog(Audio193265.DIALOG_TRACK_INFO);
    }
}
