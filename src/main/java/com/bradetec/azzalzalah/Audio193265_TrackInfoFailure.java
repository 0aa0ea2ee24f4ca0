/*
 * Runnable for Audio193265 that closes its track-info progress dialog and shows a long toast
 * saying the track's info couldn't be fetched.
 */
package com.bradetec.azzalzalah;

import android.widget.Toast;

final class Audio193265_TrackInfoFailure implements Runnable {
    final Audio193265 audio;

    Audio193265_TrackInfoFailure(Audio193265 audio) {
       this.audio = audio;
    }

    @Override
    public final void run() {
       this.audio.removeDialog(Audio193265.DIALOG_GET_TRACK_INFO);
       Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
