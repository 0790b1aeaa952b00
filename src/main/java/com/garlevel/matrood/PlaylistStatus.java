package com.garlevel.matrood;

/**
 * The last step a playlist manager took, stored by name in its preferences and sent with its
 * broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant loses values already saved.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
