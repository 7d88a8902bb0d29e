package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/** A handler which displays information about the current track of an audio stream. */
final class AudioCallbackHandler implements AudioCallbacks.AudioCallbackListener {
    /** The Audio41739 in which this AudioCallbackHandler resides. */
    final Audio41739 audio;

    /** The audio item of the current track. */
    final AudioItem item;

    /**
     * Constructor
     *
     * @param audio The Audio41739 in which this AudioCallbackHandler resides.
     * @param item The audio item of the current track.
     */
    AudioCallbackHandler(Audio41739 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Callback for displaying track info.
     *
     * @param trackInfo The track info.
     */
    @Override
    public final void onTrackInfo(AudioTrackInfo trackInfo) {
        // The info is shown against the item this handler was created with, not whatever is
        // playing now.
        audio.showTrackInfo(item, trackInfo);
    }

    /**
     * Callback for when an error with an audio stream has occurred.
     *
     * @param address The address of the stream whose statistics could not be had.
     * @param errorCode The error code.
     */
    @Override
    public final void onError(String address, int errorCode) {
        // Only error codes -3 and -1 keep the address. Every other code is dropped.
        if (errorCode == AudioCallbacks.ERROR_NOT_STATS_PAGE
                || errorCode == AudioCallbacks.ERROR_CONNECTION) {
            audio.lastFailedUrl = address;
        }
        // The lookup is over: the progress dialog gives way to the error toast.
        audio.runOnUiThread(new TrackInfoErrorTask(audio));
    }
}
