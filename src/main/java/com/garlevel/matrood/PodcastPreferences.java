package com.garlevel.matrood;

import android.content.Context;

/**
 * The audio screens' playback settings.
 */
public final class PodcastPreferences {

    /** The player the screens use; AudioService is the app's only one. */
    public static PlayerType getPlayerType(Context context) {
        // Always STREAM; no setting is read.
        return PlayerType.STREAM;
    }
}
