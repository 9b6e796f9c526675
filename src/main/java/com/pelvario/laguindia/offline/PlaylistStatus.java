/*
 * Names each phase of a manager's load, expand and save: running, finished and failed, plus
 * cancelled for load and expand; a load finishes as FRESH, STALE or NOT_FOUND.
 */
package com.pelvario.laguindia.offline;

/**
 * Status of a playlist manager's last load, expand or save. The managers persist it by name()
 * and read it back with valueOf, so renaming a constant breaks any status already stored.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
