package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/**
 * Elemento básico para comunicarse con la interfaz.
 */
final class TrackInfoAudioCallbackListener implements AudioCallbacks.AudioCallbackListener {
	private final Audio41743 owner;
	private final AudioItem item;
	
	TrackInfoAudioCallbackListener(Audio41743 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioTrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String address, int errorCode) {
		// Guardar el último mensaje de error solo para los códigos -3 y -1
		if (errorCode == AudioCallbacks.ERROR_NOT_STATS_PAGE
				|| errorCode == AudioCallbacks.ERROR_CONNECTION) {
			// Only codes -3 and -1 store the address. Other codes are ignored and leave any
			// earlier address in place.
			owner.lastFailedUrl = address;
		}
		// The lookup is over: the progress dialog gives way to the error toast.
		owner.runOnUiThread(new TrackInfoErrorRunnable(owner));
	}
}
