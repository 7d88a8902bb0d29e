package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/** A task which shows info about the current track in an audio stream. */
final class ShowTrackInfoTask implements Runnable {
    /** The Audio41739 in which this ShowTrackInfoTask resides. */
    final Audio41739 audio;

    /** The audio item of the current track. */
    final AudioItem item;

    /**
     * Constructor
     *
     * @param audio The Audio41739 in which this ShowTrackInfoTask resides.
     * @param item The audio item of the current track.
     */
    ShowTrackInfoTask(Audio41739 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        audio.removeDialog(Audio41739.DIALOG_GETTING_TRACK_INFO);

        audio.updateAlbumArtForInfoSubLayout();

        // Only the title and description come from the item. Every other field is cleared.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoIcon();

        audio.showingTrackInfo = true;
        // The views refresh once the fields above are set.
        audio.updateTrackInfoViews();
        audio.showDialog(Audio41739.DIALOG_TRACK_INFO);
    }
}
