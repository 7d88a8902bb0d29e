package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/**
 * The offline cache as the audio screens name it in their fields; AudioCacheService implements it.
 * The screens call the cache on AudioCacheService itself, so no method is reached through this type.
 */
public interface CacheApi
{
}
