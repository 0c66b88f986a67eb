package com.evretec.cartoon.sounds;

import android.content.Context;

/**
 * The player settings kept in the app's preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The kept player type, STREAM when none is kept. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
