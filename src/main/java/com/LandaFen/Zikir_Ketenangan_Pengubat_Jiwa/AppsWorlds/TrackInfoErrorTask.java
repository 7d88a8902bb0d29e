package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.widget.Toast;

/** A task which shows an error when unable to get track info. */
final class TrackInfoErrorTask implements Runnable {
    /** The Audio41739 in which this TrackInfoErrorTask resides. */
    final Audio41739 audio;

    /**
     * Constructor
     *
     * @param audio The Audio41739 in which this TrackInfoErrorTask resides.
     */
    TrackInfoErrorTask(Audio41739 audio) {
        this.audio = audio;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        // Dialog 3 is the progress dialog.
        audio.removeDialog(Audio41739.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is removed before the toast is shown. The activity serves as the
        // toast's Context.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
