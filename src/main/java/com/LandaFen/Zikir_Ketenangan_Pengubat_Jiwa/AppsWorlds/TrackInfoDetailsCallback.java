/*
 * Fills the activity's track-info fields for one item from a details lookup, then shows the
 * track-info dialog. Title and description always come from the item; the lookup supplies only
 * artist, album and year.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

final class TrackInfoDetailsCallback implements TrackDetailsCallback {
	
	private final Audio41743 owner;
	private final AudioItem item;
	
	TrackInfoDetailsCallback(Audio41743 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails track) {
		// Quitar dlg de progreso
		owner.removeDialog(Audio41743.GETTING_INFO_DIALOG);
		// Cancelar fallback
		owner.cancelGetTrackInfoFallback();
		owner.trackInfoTitle = item.title;
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackThumbnail();
		owner.showingTrackInfo = true;
		// Activar fallback
		owner.setGetTrackInfoFallback();
		// Mostrar dialog de información de la pista
		owner.showDialog(Audio41743.TRACK_INFO_DIALOG);
	}

}
