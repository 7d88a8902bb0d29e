package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.app.PendingIntent;

/**
 * The offline cache as the audio screens use it once bound to AudioCacheService. Entries are
 * keyed by the track's address.
 */
public interface CacheApi
{
    /** Merges the entries of another cache file into the current one, once. */
    void loadAndMerge(String file);

    /** Makes the map stored in the given cache file the current one. */
    void setCurrentFile(String file);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String url);

    void cancelDownload(String url);

    boolean deleteCached(String url);

    boolean contains(String url);

    CacheItem getItem(String url);

    void setComplete(String url, boolean complete);

    void setState(String url, CacheItem.CacheState state);

    /** Stores the playback position of the entry. */
    void setProgress(String url, int progress);

    /** The full path of a cached file from its CacheItem.fileName. */
    String getCachePath(String fileName);
}
