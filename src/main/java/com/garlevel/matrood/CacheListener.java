package com.garlevel.matrood;

/**
 * Listeners of the download cache.
 */
public interface CacheListener {

    /**
     * A listener is told of every state an item passes through, one call per change.
     */
    interface CacheStateListener {
        /** Called on every change of the state of the item kept for the key file. */
        void onStateChanged(String file, CacheItem.CacheState state);
    }
}
