/*
 * Lists the stages of a playlist manager's jobs. Loading, expanding and saving each have a running
 * state, a done state, a failed state and, for the first two, a cancelled state.
 */
package com.quavanor.dangdutkoplo;

/**
 * State of a playlist manager's last job. The managers store its name in their preferences, so the
 * constant names are a storage format.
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
