package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/**
 * How the audio screens play a track; stored by name under DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
    /** Plays the track while it is fetched. */
    STREAM,
    /** Plays the track once it is downloaded. */
    DOWNLOAD
}
