/*
 * A plain holder for artist, album and year; any field left unset stays null.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/** The tags read from an audio file. */
final class TrackDetails {
    String artist;
    String album;
    String year;
}
