package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/**
 * Fills only name and path; the other fields are blanked so values from a previous track do not
 * remain shown.
 */
final class Audio41745ShowTrackRunnable implements Runnable
{
    final Audio41745 owner;
    final AudioItem item;

    Audio41745ShowTrackRunnable(Audio41745 owner,
        AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();
        owner.resetTrackInfoDialog();
        owner.trackName = item.name;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackPath = item.path;
        owner.updateTrackInfoViews();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
