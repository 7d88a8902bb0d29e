/*
 * Two static checks made before touching the network or the cache: isConnected asks
 * ConnectivityManager for the active network through the application's context, and
 * isStorageAvailable tests whether external storage is mounted for reading and writing.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether downloads can run (a network is connected) and whether the cached files' storage is
 * there, for the application's context.
 */
public class NetworkState
{
    public static boolean isConnected()
    {
        ConnectivityManager manager = (ConnectivityManager)
                AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service there is no network to ask, so a null manager counts as
        // disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The cached files live in the app's external files folder (AudioCacheMap.getDirectory). */
    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
