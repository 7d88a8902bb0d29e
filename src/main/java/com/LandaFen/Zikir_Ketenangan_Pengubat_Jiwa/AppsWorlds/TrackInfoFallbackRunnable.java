package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/**
 * Shows the same dialog as TrackInfoDetailsCallback, using only the item's own title and
 * description.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	private final Audio41743 owner;
	private final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio41743 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Quitar dlg de progreso
		owner.removeDialog(Audio41743.GETTING_INFO_DIALOG);
		// Cancelar fallback
		owner.cancelGetTrackInfoFallback();
		// Activar fallback
		owner.setGetTrackInfoFallback();
		// Dejar los datos ya cargados
		owner.trackInfoTitle = item.title;
		// Blanked so values from an earlier track are not shown.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackThumbnail();
		owner.showingTrackInfo = true;
		// Mostrar dialog de información de la pista
		owner.showDialog(Audio41743.TRACK_INFO_DIALOG);
	}

}
