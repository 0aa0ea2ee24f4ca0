package com.bradetec.azzalzalah;

final class Audio193265$18 implements Runnable {
    final AudioItem item;
    final Audio193265 audio;

    Audio193265$18(Audio193265 audio, AudioItem item) {
       this.audio = audio;
       this.item = item;
    }

    @Override
    public final void run() {
       this.audio.removeDialog(3);
       Audio193265.access$5000(this.audio);
       Audio193265.access$5200(this.audio);
       this.audio.trackInfoTitle = this.item.title;
       this.audio.trackInfoArtist = "";
       this.audio.trackInfoAlbum = "";
       this.audio.trackInfoYear = "";
       this.audio.trackInfoShoutcast = "";
       this.audio.trackInfoDescription = this.item.description;
       Audio193265.access$4800(this.audio);
       this.audio.showingTrackInfo = true;
       this.audio.showDialog(2);
    }
}
