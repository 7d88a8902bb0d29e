/*
 * Holds one entry's file name, completeness, state and a progress count; empty() gives a new entry
 * with no file and state NONE.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/**
 * One entry of an AudioCacheMap: the downloaded file's name in the map's directory, whether that
 * file is complete, the entry's state and the stored playback position.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public boolean available;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * Each call gives a new instance, so callers can change it without affecting other entries.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
