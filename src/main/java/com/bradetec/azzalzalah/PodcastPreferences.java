package com.bradetec.azzalzalah;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    static final String PREFERENCE_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The player type chosen in the app's preferences; STREAM until one is chosen. */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFERENCE_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
