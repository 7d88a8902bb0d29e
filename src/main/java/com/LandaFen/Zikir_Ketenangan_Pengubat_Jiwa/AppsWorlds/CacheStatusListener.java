/*
 * Lets a cache report each entry's new state by the entry's key.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/**
 * Told of each state change of an AudioCacheMap entry.
 */
public interface CacheStatusListener
{
    void onStateChanged(String key, CacheItem.CacheState state);
}
