/*
 * Gives the player type. The context goes unread and the answer never changes.
 */
package com.quavanor.dangdutkoplo;

import android.content.Context;

/**
 * The player settings. Tracks are always streamed to the player.
 */
final class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
