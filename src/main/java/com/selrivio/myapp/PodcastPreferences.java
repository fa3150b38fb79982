package com.selrivio.myapp;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    private static final String PREF_PLAYER_TYPE = "PlayerType";

    private PodcastPreferences() {
    }

    /**
     * @return the player type the user chose, STREAM when none or an unknown one is stored
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PLAYER_TYPE, null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
