package com.garvano.ramadan;

/**
 * Status of the playlist manager, stored by name in its shared preferences and sent with its
 * broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVED, ERROR_SAVING
}
