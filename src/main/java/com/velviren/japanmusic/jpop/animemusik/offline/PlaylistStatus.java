/*
 * Lists the states a playlist can be in: UNKNOWN before anything is known, then the load, expand
 * and save phases, each with an in-progress state, result states and an error state.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

/**
 * State of a playlist manager. The managers store name() in their preferences and send it as the
 * STATUS extra, and valueOf reads both back, so the names must not change.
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
