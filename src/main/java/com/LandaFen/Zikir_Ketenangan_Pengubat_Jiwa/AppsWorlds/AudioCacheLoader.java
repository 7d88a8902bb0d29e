/*
 * Handles each load request on the IntentService worker thread. It reads the named cache file into
 * a fresh map sized by AudioCacheService.defaultCacheSize, registers the map and answers over
 * LocalBroadcastManager. Every reply copies all of the request's extras, so the receiver can match
 * it to its request.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from internal storage, registers the map with
 * AudioCacheService under that name and then broadcasts LOADED; FILE_NOT_FOUND or ERROR else.
 */
public class AudioCacheLoader extends IntentService
{
    static final String PACKAGE = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds";
    static final String EXTRA = PACKAGE + ".extra.";
    private static final String BROADCAST = PACKAGE + ".AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /** Sends the reply to AudioCacheService: the action with all the request's extras. */
    static void reply(Context context, Intent request, String action)
    {
        // Because the reply carries CATEGORY_DEFAULT, a receiver's filter must list that category
        // to match.
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String name = request.getStringExtra(EXTRA + "FILENAME");
        // The name resolves inside the app's private files directory; a missing file is reported,
        // not treated as an empty cache.
        File file = getFileStreamPath(name);
        if (! file.exists())
        {
            reply(this, request, BROADCAST + "FILE_NOT_FOUND");
            return;
        }
        // With no delete listener, a file holding more entries than the capacity evicts its oldest
        // entries while being read and deletes their downloaded files without report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try
        {
            map.readFrom(file);
        }
        catch (IOException e)
        {
            // On a read error nothing is registered, so a partly read map never reaches
            // AudioCacheService.
            reply(this, request, BROADCAST + "ERROR");
            return;
        }
        AudioCacheService.registerCache(name, map);
        reply(this, request, BROADCAST + "LOADED");
    }
}
