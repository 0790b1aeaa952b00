package com.garlevel.matrood;

/**
 * Hears the tags a track info task read: null when none could be read.
 */
public interface TrackInfoCallback {
    /**
     * Called on the main thread; info is null when no tags could be read.
     */
    void onTrackInfo(TrackInfo info);
}
