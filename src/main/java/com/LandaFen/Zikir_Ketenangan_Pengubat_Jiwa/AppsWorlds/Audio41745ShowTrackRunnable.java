package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/**
 * Fills only title and description; the other fields are blanked so values from a previous track
 * do not remain shown.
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
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
