/*
 * Groups manager states by job stage: loading, expanding and saving each have a running state and
 * their end states; only saving has no cancelled state.
 */
package com.mivorio.dev889531.app1024753;

/**
 * State of a playlist manager's last job. The names are stored in preferences and broadcast, so
 * they must not change.
 */
public enum PlaylistStatus
{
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
