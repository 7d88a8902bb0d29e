package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists.
 */
public class AudioService extends Service {

    /** The player's state; broadcast and stored by name(). */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** A playlist manager loaded a saved list (null if it read none). */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager expanded the given list into a new one. */
    static void onPlaylistExpanded(Playlist base) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
