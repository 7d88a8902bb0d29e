package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/** A callback which reacts to the track details being loaded. */
final class TrackDetailsHandler implements TrackDetailsCallback {
    /** The Audio41739 in which this TrackDetailsHandler resides. */
    final Audio41739 audio;

    /** The audio item of the current track. */
    final AudioItem item;

    /**
     * Constructor
     *
     * @param audio The Audio41739 in which this TrackDetailsHandler resides.
     * @param item The audio item of the current track.
     */
    TrackDetailsHandler(Audio41739 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Callback for when the track details are loaded.
     *
     * @param trackDetails The track details, or null if none were found.
     */
    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        audio.removeDialog(Audio41739.DIALOG_GETTING_TRACK_INFO);

        audio.updateAlbumArtForInfoSubLayout();
        audio.trackInfoTitle = item.title;

        // Without details, artist, album and year are blanked so values from an earlier track do
        // not stay.
        if (trackDetails != null) {
            audio.trackInfoArtist = trackDetails.artist;
            audio.trackInfoAlbum = trackDetails.album;
            audio.trackInfoYear = trackDetails.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoIcon();

        audio.showingTrackInfo = true;
        // All fields are set before the views refresh and the info dialog opens, so both show
        // this track.
        audio.updateTrackInfoViews();
        audio.showDialog(Audio41739.DIALOG_TRACK_INFO);
    }
}
