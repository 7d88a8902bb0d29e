/*
 * Names the stages of a playlist manager's load, expand and save requests, each with its success,
 * failure and cancelled outcomes.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/**
 * Where a playlist manager stands with its current request. Stored in preferences and sent with
 * the managers' broadcasts by name().
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
