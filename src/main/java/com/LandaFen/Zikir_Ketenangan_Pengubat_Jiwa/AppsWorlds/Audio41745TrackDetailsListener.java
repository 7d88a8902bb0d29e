package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

final class Audio41745TrackDetailsListener implements TrackDetailsCallback
{
    final Audio41745 owner;
    final AudioItem item;

    Audio41745TrackDetailsListener(Audio41745 owner,
        AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        // Same steps as Audio41745ShowTrackRunnable, but fills artist, album and genre from
        // details. Null details blanks them with empty strings rather than null.
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();
        owner.trackName = item.name;
        if (details != null)
        {
            owner.trackArtist = details.artist;
            owner.trackAlbum = details.album;
            owner.trackGenre = details.genre;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackPath = item.path;
        owner.updateTrackInfoViews();

        owner.trackInfoReady = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }}
