package com.bradetec.azzalzalah;

import android.widget.Toast;

final class Audio193265$19 implements Runnable {
    final Audio193265 audio;

    Audio193265$19(Audio193265 audio) {
       this.audio = audio;
    }

    @Override
    public final void run() {
       this.audio.removeDialog(3);
       Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
