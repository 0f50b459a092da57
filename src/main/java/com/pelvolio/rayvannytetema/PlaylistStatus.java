package com.pelvolio.rayvannytetema;

/**
 * Where Audio485778_PlaylistManager is with the current playlist.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, CANCELLED_LOADING, ERROR_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
