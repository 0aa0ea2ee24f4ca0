package com.bradetec.azzalzalah;

final class Audio193265$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio193265 audio;

    Audio193265$17(Audio193265 audio, AudioItem item) {
       this.audio = audio;
       this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
       // Dialog 3 is removed before dialog 2 opens with the fetched fields.
       this.audio.removeDialog(3);
       Audio193265.access$5000(this.audio);
       this.audio.trackInfoTitle = this.item.title;
       if (trackInfo != null) {
          this.audio.trackInfoArtist = trackInfo.artist;
          this.audio.trackInfoAlbum = trackInfo.album;
          this.audio.trackInfoYear = trackInfo.year;
       } else {
          // A null result still opens the info dialog, with artist, album and year left blank.
          this.audio.trackInfoArtist = "";
          this.audio.trackInfoAlbum = "";
          this.audio.trackInfoYear = "";
       }

       this.audio.trackInfoShoutcast = "";
       this.audio.trackInfoDescription = this.item.description;
       Audio193265.access$4800(this.audio);
       // The flag is set before dialog 2 is shown.
       this.audio.showingTrackInfo = true;
       Audio193265.access$5200(this.audio);
       this.audio.showDialog(2);
    }
}
