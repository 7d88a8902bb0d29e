/*
 * Reuses the saver's foreground start and its file naming, and differs only in finding the map and
 * changing one entry before writing.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not the current
 * one: in its registered map, else in the map read from the file, and writes the file. It replies
 * SAVED or ERROR with the request's extras (AUTOPLAY and AUTOPLAY_INTENT among them). Like the
 * saver, it runs in the foreground.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    private static final String BROADCAST = AudioCacheLoader.PACKAGE + ".AudioCacheUpdater.broadcast.";

    @Override
    protected void onHandleIntent(Intent request)
    {
        String name = request.getStringExtra(AudioCacheLoader.EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(AudioCacheLoader.EXTRA + "KEY");
        File file = getFileStreamPath(name);
        String status = "ERROR";
        try
        {
            // A registered map is updated in place, so its users see the change; otherwise a fresh
            // map is read from the file, or starts empty when there is none yet, and is dropped
            // after the write.
            AudioCacheMap map = AudioCacheService.getCache(name);
            if (map == null)
            {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists())
                {
                    map.readFrom(file);
                }
            }
            // The flag, file name and DOWNLOADED state are all set before the write, so the saved
            // entry is complete; setState also tells the map's statusListener, if any.
            map.setComplete(key, true);
            map.setPath(key, request.getStringExtra(AudioCacheLoader.EXTRA + "PATH"));
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
            status = "SAVED";
        }
        catch (IOException e)
        {
            // reported as ERROR
        }
        AudioCacheLoader.reply(this, request, BROADCAST + status);
    }
}
