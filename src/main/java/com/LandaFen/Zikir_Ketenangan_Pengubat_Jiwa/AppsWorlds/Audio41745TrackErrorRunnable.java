/*
 * Run on the UI thread after a failed lookup, it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.widget.Toast;

final class Audio41745TrackErrorRunnable implements Runnable
{
    final Audio41745 owner;

    Audio41745TrackErrorRunnable(Audio41745 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
