/*
 * Posted to the UI thread after a failed track-info lookup; it closes the progress dialog and
 * shows a long error toast.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable {
	private final Audio41743 owner;
	
	TrackInfoErrorRunnable(Audio41743 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		// Quitar dlg de progreso
		owner.removeDialog(Audio41743.GETTING_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
