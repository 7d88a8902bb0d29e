package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/**
 * Forwards track info for one item to the owner.
 */
final class Audio41745AudioListener implements AudioCallbacks.AudioCallbackListener
{
    final Audio41745 owner;
    final AudioItem item;

    Audio41745AudioListener(Audio41745 owner,
        AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioTrackInfo trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url,
        int errorCode)
    {
        // Only these two codes store the url; all others are ignored.
        if (errorCode == AudioCallbacks.ERROR_NOT_STATS_PAGE
                || errorCode == AudioCallbacks.ERROR_CONNECTION)
        {
            owner.lastFailedUrl = url;
        }
        // The lookup is over: the progress dialog gives way to the error toast.
        owner.runOnUiThread(new Audio41745TrackErrorRunnable(owner));
    }
}
