/*
 * Saves one registered cache map. The request's FILENAME names both the map and its file in the
 * app's private files directory, and the outcome goes back with all the request's extras through
 * AudioCacheLoader.reply.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in internal
 * storage and broadcasts SAVED, or ERROR. It is started with startForegroundService, so it runs in
 * the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String BROADCAST = AudioCacheLoader.PACKAGE + ".AudioCacheSaver.broadcast.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs before the worker handles the intent, since a service started with
        // startForegroundService must call startForeground soon or the system ends it. On newer
        // Android versions the "audio_cache" channel must exist for the notification to show.
        startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String name = request.getStringExtra(AudioCacheLoader.EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(name);
        // Stays ERROR when no map is registered under the name or when the write fails.
        String status = "ERROR";
        if (map != null)
        {
            try
            {
                map.writeTo(getFileStreamPath(name));
                status = "SAVED";
            }
            catch (IOException e)
            {
                // reported as ERROR
            }
        }
        AudioCacheLoader.reply(this, request, BROADCAST + status);
    }
}
