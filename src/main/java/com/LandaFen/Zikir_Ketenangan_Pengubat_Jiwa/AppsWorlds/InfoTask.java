/*
 * Lets a caller stop a running lookup through cancel alone.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/** A track-info lookup that runs in the background; AsyncTask's cancel stops it. */
interface InfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
