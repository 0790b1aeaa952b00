package com.garlevel.matrood;

/**
 * One entry of an AudioCacheMap: the state of a track's URL in the download cache and in the
 * player, whether its file is downloaded, where the file is, and the playback position kept for it.
 */
public class CacheItem {

    /**
     * Download states and player states share this one enum, so a single field holds both.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The file at filePath holds the whole download. */
    public boolean pinned;
    /**
     * Starts empty rather than null, so it can be tested by length.
     */
    public String filePath = "";
    /** Playback position to resume from, in milliseconds. */
    public int progress;

    /** An untracked item: no state, nothing downloaded. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
