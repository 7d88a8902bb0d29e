/*
 * Takes the details found for one AudioItem, copies them into the owner's track-info fields along
 * with the item's own title and description, and then replaces dialog 3 with dialog 2, which shows
 * them.
 */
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
        // Same steps as Audio41745ShowTrackRunnable, but fills artist, album and year from
        // details. Null details blanks them with empty strings rather than null.
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        if (details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();

        // The flag is set and the dialog is reset only after updateTrackInfoViews, which is the
        // reverse of Audio41745ShowTrackRunnable, where the reset comes before the fields are
        // filled.
        owner.showingTrackInfo = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }}
