/*
 * Static holder with no instances; getPlayerType ignores its context and gives the same player
 * type on every call.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.content.Context;

/**
 * Player preferences. No preference chooses another player, so the type is always STREAM.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
