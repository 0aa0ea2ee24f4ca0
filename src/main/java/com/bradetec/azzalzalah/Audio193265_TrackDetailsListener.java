package com.bradetec.azzalzalah;

/**
 * Passes fetched details for one item to Audio193265 through showTrackDetails; errors only record
 * text, and only for statuses -3 and -1.
 */
final class Audio193265_TrackDetailsListener implements TrackDetailsFetcher.Listener {
    final AudioItem item;
    final Audio193265 audio;

    Audio193265_TrackDetailsListener(Audio193265 audio, AudioItem item) {
       this.audio = audio;
       this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
       Audio193265.showTrackDetails(this.audio, this.item, trackDetails);
    }

    @Override
    public final void onError(String error, int status) {
       // only these two status codes keep the returned text
       switch(status) {
       case -3:
       case -1:
          this.audio.lastBadHtml = error;
          break;
       default:
          break;
       }
    }
}
