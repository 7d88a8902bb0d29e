package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/** Receives the tags AssetInfoTask or LocalInfoTask read, on the main thread. */
interface TrackDetailsCallback {
    /** @param trackDetails The tags, or null when the file could not be read. */
    void onTrackDetails(TrackDetails trackDetails);
}
