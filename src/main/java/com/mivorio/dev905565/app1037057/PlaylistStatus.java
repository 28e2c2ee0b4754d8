package com.mivorio.dev905565.app1037057;

/** Where a playlist manager's last load, expansion or save stands. */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Each row is one operation: the running state first, then its outcomes.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
