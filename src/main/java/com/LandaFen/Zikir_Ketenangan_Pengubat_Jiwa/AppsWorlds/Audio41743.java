/*
 * Shows a list of audio tracks and drives a bound AudioService that plays them, with a control bar
 * for play, pause, previous, next, seek, shuffle and repeat. The playlist is either built directly
 * from the Audio41743 resource arrays or, when those describe an expandable list, loaded or
 * expanded by Audio41743_PlaylistManager. The result comes back as a local broadcast to
 * PlaylistManagerReceiver, which replaces `playlist`, reconciles it with the service and rebuilds
 * the list adapter. onStart binds AudioService and AudioCacheService and registers three local
 * receivers, and onStop undoes each of these, so the two must stay paired. Context-menu actions
 * are routed by menu group id to set-as-sound (through a WRITE_SETTINGS and storage-permission
 * flow parked in pendingRingtoneType and pendingTrackIndex), sharing, cache downloads and a
 * managed track-info dialog. Shuffle and repeat modes are persisted in shared preferences and
 * mirrored onto both the local playlist and the service's copy.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity representing a list of tracks. After selecting a track from
 * the list, the user can play the selected track in an audio player.
 */

public class Audio41743 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.TrackMenuListener {

	// Title resource used for share text when no track information is available
	int fallbackTitle = -1;

	/**
	 * Formats the title of the given track for display to the user. The returned string
	 * contains all the available information about the track.
	 *
	 * @return A string suitable for display to the user
	 */
	private String formatTrackTitle(AudioItem selectedItem) {
		// The text starts empty and stays empty for a null item or for one with neither a title
		// nor a uri. That empty text is still formatted into the listening_to resource, so the
		// caller's length check sees whatever that resource produces.
		String fmtTrackTitle = "";
		if (selectedItem != null)
		{
			String title = selectedItem.title;
			if (title != null && title.length() > 0) {


				String artist = selectedItem.artist;
				String album = selectedItem.album;
				String year = selectedItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Artist, album and year are joined by ", " inside parentheses, and missing ones
				// are skipped. For example, title "Song", artist "A" and year "1999" give "Song
				// (A, 1999)"; album "B" alone gives "Song (B)"; with no extras the result is just
				// "Song".
				if (hasArtist || hasAlbum || hasYear) {
					fmtTrackTitle = title + " (";

					if (hasArtist) {
						fmtTrackTitle += artist;

						if (hasAlbum) {
							fmtTrackTitle += ", " + album;
						}

						if (hasYear) {
							fmtTrackTitle += ", " + year;
						}
					} else {
						if (hasAlbum) {
							fmtTrackTitle += album;

							if (hasYear) {
								fmtTrackTitle += ", " + year;
							}
						} else {
							if (hasYear) {
								fmtTrackTitle += year;
							}
						}
					}

					fmtTrackTitle += ")";
				}
				else {
					fmtTrackTitle = title;
				}

				// The stream uri is appended after a single space, so "Song (A)" becomes "Song (A)
				// " followed by the uri. The length check only avoids a leading space, and the
				// title branch has already made the text non-empty.
				if (selectedItem.isShoutcast()) {
					if (fmtTrackTitle.length() > 0) {
						fmtTrackTitle += " ";
					}
					fmtTrackTitle += selectedItem.uri;
				}
			}
			else {
				// Without a title the url alone is used, and isShoutcast is not consulted.
				String uri = selectedItem.uri;
				if (uri != null && uri.length() > 0) {
					fmtTrackTitle = selectedItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, fmtTrackTitle);
	}

	// Selected track for set sound menu operations
	private int pendingRingtoneType = -1;
	/**
	 * Both pending fields hold -1 when no set-as-sound request is waiting. They carry the chosen
	 * sound type and track across the permission dialog and the system settings screen, whose
	 * results return later through onRequestPermissionsResult and onActivityResult.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Request code for the WRITE_SETTINGS screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches on it to resume the parked request.
	 */
	private static final int ANDROMO_RINGTONE_SET_REQUEST = 50;

	/**
	 * Performs the actual operation to set a track as a particular type of sound,
	 * subject to permissions if needed.
	 *
	 * @param setAsType 1 for a ringtone, 2 for a notification sound or 3 for an alarm sound.
	 *                  Also used as the permission request code.
	 *
	 * @param trackIndex Index of the track to set as sound
	 */

	private void setSoundWithPermission(int setAsType, int trackIndex) {
		// Save the requested sound type and track in case we have to ask
		// for WRITE_EXTERNAL_STORAGE permission. We'll access them again
		// in onRequestPermissionResult().
		pendingRingtoneType = setAsType;
		// The values are parked before the permission check because the asynchronous paths below
		// lose the call's arguments and read these fields back in the result callbacks.
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// There are three outcomes. If rationale is due, an explanation dialog is shown first. If
		// not yet granted, the system dialog is shown at once. If already granted, the sound is
		// set immediately and the pending fields are cleared here.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The positive button uses pendingRingtoneType (1, 2 or 3) as the request
						// code, so onRequestPermissionsResult can tell which sound type was asked
						// for. The other outcomes drop the parked request so later menu choices
						// start clean.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Show system dialog asking the user for permission to save files
								ActivityCompat.requestPermissions(Audio41743.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
							}
							break;

							case DialogInterface.BUTTON_NEGATIVE:
								// User chose Cancel
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;

							default:
								// User pressed Back button
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// User pressed Back button
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				// Explain why we need permission to get a dangerous permission
				showConfirmDialog(getString(R.string.file_save_permission_request),
						clickListener, cancelListener);
			}
			else {
				// Show system dialog asking the user for permission to save files
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						setAsType);
			}
		}
		else {
			// Permission already granted, just set the requested type of sound now
			// (sound types: 1 ringtone, 2 notification sound, 4 alarm sound)
			switch (setAsType) {
				// Menu types 1, 2 and 3 are translated here into RingtoneManager types. Other
				// values fall through the switch and set nothing, but the pending request is still
				// cleared below.
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Clear the pending request
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Loads the playlist using the PlaylistManager service.
	 *
	 * @param maxAge Max age in ms to consider a saved playlist valid.
	 */

	private void startPlaylistLoad(long maxAge) {
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
		// PlaylistManagerReceiver starts an expansion on the latter. The file name must match the
		// one used by savePlaylistToFile and startPlaylistExpand so that all three refer to the
		// same saved list.
		Intent intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.action.LOAD", null, this, Audio41743_PlaylistManager.class);
		intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.FILENAME", "Audio41743_playlist.json");
		intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * These six fields hold the text shown by TRACK_INFO_DIALOG. setTrackInfo fills them,
	 * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
	 * recreation so a visible dialog can be rebuilt with the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;


	private void setTrackInfo(AudioItem selectedItem, AudioTrackInfo trackInfo) {
		String shoutcastInfoText = "";

		// AudioTrackInfo.empty() is compared by reference as the marker for missing metadata.
		if (trackInfo != null && trackInfo != AudioTrackInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			// With a non-empty stream title, two line separators are placed between the playlist
			// title and the stream title, giving "Title", a blank line, then the stream title. An
			// empty stream title leaves just the playlist title.
			trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ? selectedItem.title + newLine + newLine + trackInfo.getStreamTitle() : selectedItem.title;

			// status 0 reads as offline and any other value as online.
			shoutcastInfoText = getString(
					trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
					getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			// Failed to get metadata, just use the title from the playlist
			trackInfoTitle = selectedItem.title;
		}

		// Without metadata this stays "", which makes onPrepareDialog hide the whole stream-status
		// row.
		trackInfoShoutcast = shoutcastInfoText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// setTrackInfo clears artist, album and year to "" in both branches, so onPrepareDialog
		// hides those rows unless the values were restored from saved state. The description
		// always comes from the playlist item.
		trackInfoDescription = selectedItem.description;
    }

	/**
	 * Vertical scroll offset of the info dialog's ScrollView. It is saved in onSaveInstanceState,
	 * reset to 0 for each newly shown track, and reapplied by onPrepareDialog after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info lookup is in progress, or null when none is. It is saved as a parcelable so
	 * a lookup interrupted by recreation is treated as a track-info request again in onCreate.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task. It is cancelled from the progress dialog's cancel listener and in
	 * onDestroy, and cleared when a result or fallback arrives.
	 */
	InfoTask infoTask;

	/**
	 * Ids for the activity's managed dialogs. They must differ from TRACK_INFO_DIALOG and from any
	 * id the base class handles in onCreateDialog.
	 */
	static final int GETTING_INFO_DIALOG = 3;

	/**
	 * Ends a lookup by clearing the task and the pending item at once. It then posts to `handler`,
	 * which belongs to the thread that built the activity, so the dialog swap runs there even if
	 * this is called from elsewhere. The progress dialog is removed rather than dismissed so that
	 * the next showDialog recreates it.
	 */
	void showTrackInfo(final AudioItem selectedItem, final AudioTrackInfo trackInfo) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_INFO_DIALOG);
					setTrackInfo(selectedItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewUrl(selectedItem.uri);
				}
			});
		}
	}

	/**
	 * The posted fallback runnable, kept so cancelGetTrackInfoFallback can remove it from the
	 * handler queue if a lookup ends another way first.
	 */
	private TrackInfoFallbackRunnable trackInfoFallback;

	/**
	 * The track-info lookup is over: its task and item are dropped, as showTrackInfo does, and a
	 * fallback still queued for it is taken back.
	 */
	void cancelGetTrackInfoFallback() {
		infoTask = null;
		pendingTrackItem = null;
		if (trackInfoFallback != null) {
			// removeCallbacks drops the runnable only if it has not run yet; after that, clearing
			// the field is all that is left.
			handler.removeCallbacks(trackInfoFallback);
			trackInfoFallback = null;
		}
	}

	/**
	 * Queues the fallback for the track whose info is pending: the info dialog with the playlist's
	 * own title and description. Once the lookup is over nothing is pending.
	 */
	void setGetTrackInfoFallback() {
		if (pendingTrackItem != null) {
			// The runnable is posted rather than run in place, so it executes after the current
			// callback returns. When nothing is pending, no fallback is queued.
			trackInfoFallback = new TrackInfoFallbackRunnable(this, pendingTrackItem);
			handler.post(trackInfoFallback);
		}
	}

	/**
	 * The info dialog's art: no track carries art of its own, so the view shows the app's.
	 */
	void refreshTrackThumbnail() {
		if (trackInfoView != null) {
			((ImageView) trackInfoView.findViewById(R.id.album_art)).setImageResource(R.drawable.album_art);
		}
	}

	/**
	 * Updates the shuffle indicator icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE only recolours the button and keeps its current drawable. The other modes also
		// reset the drawable to the shuffle icon before tinting it with the dimmer indicatorColor.
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			// Set color based on shuffle mode
			switch (shuffleMode) {
				case SHUFFLE:
					indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the shuffle mode to the playlist in the UI and service
	 * and saves it to shared preferences.
	 */

	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String description) {
		// The local list is reordered first. The service's list is shuffled on its own only when
		// isCopyOf says it is not a copy of the local one, or when there is no local list.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.isCopyOf(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// The mode is stored under "PLAYLIST_MODE", the key savedShuffleMode reads, and commit
		// writes synchronously. Because resolveShuffleMode consults preferences first, this stored
		// value wins over the modes held by any playlist.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * Updates the repeat indicator icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			// Set icon and indicator color based on repeat mode
			switch (repeatMode) {
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the current repeat mode to the playlist in the UI and service
	 * and saves it to shared preferences.
	 */

	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String description) {
		// The service receives the mode through setRepeatMode, while the local list's field is set
		// directly. The value is stored under "REPEAT_MODE" for savedRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * Updates both the shuffle and the repeat indicator icons.
	 */
	private void updateModeIcons() {
		// Both icons are refreshed from the resolved modes, which come from preferences first, so
		// they match what a later menu or button press will toggle from.
		updateShuffleIcon(resolveShuffleMode());
		updateRepeatIcon(resolveRepeatMode());
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the `which` argument.
	 * Dismissing with Back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);

		dialogBuilder.create().show();
	}

	/**
	 * Shows Play and Pause buttons as appropriate for the current activity state,
	 * not to be confused with button color which is based on color theme.
	 */

	private void updatePlayPauseButtons(boolean active) {
		// Show Play button if no activity or playback is paused
		active = active && isPlayingPlaylist();

		// After `active` is narrowed by isPlayingPlaylist, exactly one of the two buttons is
		// visible. Pause shows only while this activity's playlist is the service's playlist and
		// `active` is true; otherwise Play shows. The buttons are looked up lazily because onStop
		// does not clear them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Show Pause button if currently playing
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Name of the shared-preferences file holding shuffle and repeat modes. The list position uses
	 * getPreferences instead, which is a separate per-activity file.
	 */
	private static final String ANDROMO_AUDIO_PREFS = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioActivity";

	/**
	 * The url whose stream info lookup failed last.
	 */
	volatile String lastFailedUrl;
	/**
	 * Tells whether the supplied url differs from the last one that failed. A null url is never
	 * new, so no stream info is fetched for it.
	 */
	private boolean isNewUrl(String url) {
		// While lastFailedUrl is null, every non-null url counts as new.
		return url != null && !url.equals(lastFailedUrl);
	}


	/**
	 * True when Playlist.isExpandable says the resource arrays need the playlist manager. It gates
	 * loading, saving in onStop and the reload logic in onRestart, and it is saved with the
	 * instance state.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The same explanation-dialog pattern as in setSoundWithPermission, but Confirm opens the
	 * system screen for modifying settings. The result returns through onActivityResult under the
	 * settings request code, and the parked values are read there.
	 */
	private void requestWriteSettingsPermission(final int setAsType, final int trackIndex) {
		pendingRingtoneType = setAsType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Show system settings dialog asking the user to grant WRITE_SETTINGS permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" uri scopes the settings screen to this application's own
						// entry.
						intent.setData(Uri.parse("package:com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds"));
						startActivityForResult(intent, ANDROMO_RINGTONE_SET_REQUEST);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
						// User chose Cancel
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;

					default:
						// User pressed Back button
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// User pressed Back button
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		// Explain why we need permission to get a dangerous permission
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}


	/**
	 * Menu item that shows refresh progress by expanding its action view. It is null until
	 * onCreateOptionsMenu runs, or when the menu has no refresh action.
	 */
	private MenuItem refreshItem;

	/**
	 * Both receiver callers assign the new list to `playlist` before calling, so `playlist` and
	 * newPlaylist are the same object here. The old-versus-new comparisons below therefore compare
	 * the service's list with the incoming one.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// Transfer the current track and player state to the new playlist
			// so we can reuse the existing service and preserve playback state.
			Playlist oldPlaylist = audioService.getPlaylist();
			// If the service's list has the same content, the index transfer is skipped and only
			// the player state is copied. If the service is playing a different playlist
			// altogether, the method returns before setPlaylist is called, so the service keeps
			// its own list.
			if (oldPlaylist != null) {
				Playlist.logDebug();

				// Only transfer track information if we replaced the old playlist
				if (!oldPlaylist.contentEquals(playlist)) {
					// Nothing to transfer if the service plays a different playlist
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// If possible, get the same current track and track index
					// as the previous playlist (in case its at a different index)
					int newCurrentTrack = oldPlaylist.getCurrentIndex();
					// The service's index is trusted only if newPlaylist's track at that index
					// matches the service's current track. Otherwise the track is looked up in
					// newPlaylist, first by item and then by url, because a reload or expansion
					// can move it to another index.
					if (newCurrentTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(newCurrentTrack), audioService.getCurrentItem())) {
						// Try to find the track from the old list in the new one
						AudioItem serviceTrack = audioService.getCurrentItem();
						// If the service has no current item, the index becomes -1, which fails
						// isValidIndex below and leaves newPlaylist's own index unchanged.
						if (serviceTrack != null) {
							newCurrentTrack = newPlaylist.indexOf(serviceTrack);
							if (newCurrentTrack == -1) {
								newCurrentTrack = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						}
						else {
							newCurrentTrack = -1;
						}
					}

					// For example, if the service's old index is 3 but the reloaded list has moved
					// that track to index 5, indexOf or indexOfUri finds 5 and that index is set
					// here.
					if (newPlaylist.isValidIndex(newCurrentTrack)) {
						newPlaylist.setCurrentIndex(newCurrentTrack);
					}
				}

				// This runs whenever the service had a list, including the same-content case, so
				// the new list reports the same playing, paused or stopped state as the service.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Report the new playlist to the service so it can do things
			// like determine if the current playlist is still being played.
			audioService.setPlaylist(newPlaylist);

			// retryCount is reset whenever a list is handed to the service here and in the other
			// setPlaylist call sites.
			audioService.retryCount = 0;
		}
	}

	/**
	 * Both colours start from the same fixed value and are replaced by applyToolbarColors, which
	 * runs from onCreate and again from onToolbarSwatchReady.
	 */
	private int accentColor = -536870913;
	private int indicatorColor = -536870913;

	/**
	 * Sets all user interface controls to the correct colors based on the
	 * specified base color.
	 */
	private void applyToolbarColors(int accentColor)
	{
		// If accentColor isn't provided, get it from the palette
		if (accentColor == -1) {
			// Get the swatch based on the current color toolbar theme
			int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			// If -1 is passed and the theme has no toolbar_theme (an id of 0), this.accentColor
			// keeps its previous value and the local parameter stays -1, so everything below uses
			// the field.
			if (toolbarThemeId != 0) {
				accentColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrapTheme(this, toolbarThemeId));
				this.accentColor = accentColor;
			}
		}
		else {
			this.accentColor = accentColor;
		}

		// indicatorColor starts equal to the accent. With a toolbar theme it becomes that theme's
		// secondary text colour, derived with the accent as input. It tints only the shuffle and
		// repeat indicators, which are dimmer when their mode is off.
		indicatorColor = this.accentColor;
		int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			indicatorColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrapTheme(this, toolbarThemeId), this.accentColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.accentColor);
		}

		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(this.accentColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(this.accentColor);
		}
	}

	/**
	 * soundType is a RingtoneManager type (1, 2 or 4), not a menu type. The checks run in order:
	 * storage mounted, playlist present, index valid, not a live stream, and for ringtones a phone
	 * radio.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
        // The checks run in this order: external storage mounted, playlist present, index valid,
        // not a live stream, and, for ringtones, a phone radio. Each failure shows its own long
        // toast, and only a track that passes every check reaches SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null)
            {
				AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
					// Warn the user about the limitations of setting ringtones on devices with only a WiFi connection
					else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The service receives the item itself, the playlist folder (needed to
						// locate asset files) and the RingtoneManager type. Its outcome is
						// broadcast as RINGTONE_SET or ERROR to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set by cacheServiceConnection when the cache service binds. Everything that uses it falls
	 * back to starting AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set from bindService's return value in onStart, so it is true while a bind is in flight as
	 * well as after connection. onStop uses it to decide whether to unbind.
	 */
	private boolean cacheBound;
	/**
	 * The running reconciliation task, started after each cache bind and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private TextView totalTimeView;

	/**
	 * Tells whether the cached file with the given name exists.
	 */
	private boolean cachedFileExists(String fileName) {
		// This is false when no cache service is bound, the name is null or empty, or
		// getCachePath's file is absent.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with what the player is
	 * doing. doInBackground walks every playlist item and returns a Boolean saying whether any
	 * record changed, and onPostExecute then redraws the list unless the task was cancelled.
	 * `activity` must be set before execute, as cacheServiceConnection does.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio41743 activity;

		@Override
		protected void onPostExecute(Object result) {
			// The result is the Boolean produced by doInBackground, unboxed here.
			boolean cacheChanged = (Boolean)result;

			if (!isCancelled()) {
				if (cacheChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... args) {
			boolean cacheChanged = false;

			// allowCaching and allowDownloads are read once per run, so a storage or network
			// change during the loop is not seen until the next run.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean allowCaching = NetworkState.isStorageAvailable();
				boolean allowDownloads = NetworkState.isConnected();

				if (activity.audioService != null) {
					// Get the playing track if the service plays this playlist
					boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is playing another playlist, serviceTrack is
					// AudioItem.empty(), and the later state updates are also gated on
					// isServicePlaylist.
					AudioItem serviceTrack = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// The item count is read once, and the loop stops early once the task is
					// cancelled, for example by onStop.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean trackIsPlaying = item.isSameTrack(serviceTrack);

							if (activity.audioCacheService.contains(key)) {
								// Check if cache record and files are consistent
								CacheItem cacheItem = activity.audioCacheService.getItem(key);

								// The record is fixed in three cases. If it is marked available
								// but caching is disallowed or the file is gone, it is marked
								// incomplete. If it is DOWNLOADED but not available, it becomes
								// available again when the file exists, and otherwise goes back to
								// NONE so the track can be downloaded again.
								if (cacheItem.available) {
									if (!(allowCaching && activity.cachedFileExists(cacheItem.fileName))) {
										// The cached file is gone or unusable
										activity.audioCacheService.setComplete(key, false);
										cacheChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
										// Re-enable caching if we have a valid cache entry
										activity.audioCacheService.setComplete(key, true);
									} else {
										// No file or no path? Reset the item so we can download again
										activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
									}

									cacheChanged = true;
								}

								// cacheState comes from the record fetched above, before this
								// iteration's setComplete and setState calls.
								CacheItem.CacheState cacheState = cacheItem.state;
								// A QUEUED record is resubmitted only while connected, and only
								// for downloadable items that are not live streams. A record left
								// PLAYING or STREAMING for a track the service is not playing is
								// set to STOPPED.
								if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
										(!isServicePlaylist || !trackIsPlaying))
								{
									// The cache shows the track as playing, but playback has been stopped
									// Set state back to stopped to get accurate indication in UI
									activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);

									cacheChanged = true;
								}
							}

							// For the service's current track, the record is overwritten with the
							// player's real state: STREAMING or PLAYING while playing, PAUSED
							// while paused. A stopped player leaves the record as it is.
							if (isServicePlaylist && trackIsPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
									}

									cacheChanged = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);

									cacheChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a player, only file consistency is checked. The `continue`
					// statements skip records that need no change, so cacheChanged is set only
					// when a record was modified.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.contains(key)) {
								// Check if cache record and files are consistent
								CacheItem cacheItem = activity.audioCacheService.getItem(key);

								if (cacheItem.available) {
									if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									activity.audioCacheService.setComplete(key, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
										// Re-enable caching if we have a valid cache entry
										activity.audioCacheService.setComplete(key, true);
									} else {
										// No file or no path? Reset the item so we can download again
										activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
									}
								}

								cacheChanged = true;
							}
						}
					}
				}
			}

			return cacheChanged;
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Registered on the local broadcast manager in onStart and unregistered in onStop; both
	 * actions it filters for are accepted without any UI change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// The ringtone was set successfully
			}
			else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.ERROR".equals(action)) {
				// An error occurred and was reported
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Registered in onStart and unregistered in onStop, so load or expand results that arrive
	 * while the activity is stopped are not handled here. onRestart then checks the manager's
	 * status and starts a new load or expansion if needed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist was loaded successfully, so show it and hand it to the service
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// autoPlay, just above, is decided against the list held before this broadcast
				// replaces it. The modes are also resolved first, so the preference values
				// override those stored in the loaded file.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist loadedPlaylist = Audio41743_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					setupList();
					updateModeIcons();
					// A loaded list is written back through the manager, but an expanded one is
					// not, because startPlaylistExpand already asks the manager to save after
					// expanding.
					savePlaylistToFile();

					// The autoPlay path hands the list to the service again and resets retries,
					// but it does not start playback.
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();

					// If the previously playing track has been reinitialized but is paused,
					// we show the blinking track time as if it was still playing.
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			}
			else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist wasn't loaded, now start process of expanding the playlist
				startPlaylistExpand();
			}
			else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist was expanded successfully, so show it and hand it to the service
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist loadedPlaylist = Audio41743_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					setupList();
					updateModeIcons();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The refresh spinner stops even when getLoadedPlaylist returns null, so a failed
				// hand-off does not leave it running.
				stopRefreshAnimation();
			}
			else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// The playlist was saved successfully
			}
			else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name PlaylistStatus
					// does not define. Only ERROR_EXPANDING is acted on, by stopping the refresh
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * True while the track-info dialog is open or about to be reopened after recreation. Its OK
	 * and cancel handlers clear it, and it is saved so onCreate knows the dialog was up.
	 */
	boolean showingTrackInfo;

	/**
	 * Starts animating the refresh menu item, or remembers to do so once it is available.
	 */
	private void startRefreshAnimation() {
		// If the options menu has not been created yet, the request is remembered in
		// startProgressWhenReady and replayed by onCreateOptionsMenu. Otherwise the flag is
		// cleared because the animation has already started.
		boolean startWhenReady;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		}
		else {
			startWhenReady = true;
		}

		startProgressWhenReady = startWhenReady;
	}

	/**
	 * Stops animating the refresh menu item.
	 */

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private Playlist playlist;
	private CacheApi cacheApi;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView trackTitleView;

	/**
	 * Updates the SeekBar, time texts, title and buttons to match the service state.
	 */
	private void refreshPlaybackUi() {
		// The SeekBar is looked up again on every call because onStop clears the field. Everything
		// below applies only while the service is playing this activity's playlist; otherwise the
		// bar is disabled and the controls are reset to zero.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The header is rewritten only when there is no view yet, no status text, or
					// the status still shows the no_track text, so an error message or a more
					// recent now-playing text is kept.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Initialize the SeekBar to current values
					int currentPositionMilliseconds = audioService.getCurrentPosition();
					// The service reports -1 for an unknown position or duration, which is shown
					// as "0:00". A position of 75000 ms is formatted by TimeFormatter for display
					// and used directly as the progress value.
					if (currentPositionMilliseconds != -1) {
						seekBar.setProgress(currentPositionMilliseconds);
						setCurrentTimeText(TimeFormatter.format(currentPositionMilliseconds));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Report the duration of the new track
					int durationMilliseconds = audioService.getDuration();
					setTotalTimeText(durationMilliseconds != -1 ? TimeFormatter.format(durationMilliseconds) : "0:00");

					// Check playback position periodically while playing
					if (audioService.isPlaying()) {
						// This starts the progress polling chain, which progressRunnable re-posts
						// every PROGRESS_INTERVAL ms while the service keeps playing.
						seekBar.postDelayed(progressRunnable, PROGRESS_INTERVAL);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags seek. Programmatic setProgress calls from polling and broadcasts
				// arrive with fromUser false and are ignored, and the time text follows the drag
				// even when the service is playing another list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Seek if user moved the SeekBar and is playing
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Play and pause visibility follows the service's isPlaying, further narrowed
				// inside updatePlayPauseButtons.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// This branch runs when there is no service or it plays another list. The no_track
				// text written here is the marker that refreshPlaybackUi and the broadcast
				// handlers compare statusText against.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				// Refresh the list manually since we won't get change notifications from the service
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.action.SAVE", null, this, Audio41743_PlaylistManager.class);
		intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.FILENAME", "Audio41743_playlist.json");
		// The manager is handed the list through the static setLoadedPlaylist before its SAVE
		// action starts, not through the intent.
		Audio41743_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Mirrors the last header text set through setTrackTitle. It is compared with the no_track
	 * string to decide whether the header may be replaced, and it is saved in the instance state
	 * so the header can be restored before the service binds.
	 */
	private String statusText;

	/**
	 * statusText is updated even when the header view cannot be found yet, so the remembered text
	 * and later comparisons stay correct.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	/**
	 * Each tick flips the current-time view between visible and invisible. stopTimeBlink resets
	 * it to VISIBLE because a stop can land on the invisible phase.
	 */
	private TitleBlinker timeBlinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			// blinkVisible starts false, so the first tick hides the time and sets the flag to
			// true, and the next tick shows it again. Ticks before currentTimeView is looked up
			// change nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. It replies with
	 * PLAYLIST_EXPANDED, or with ERROR and status ERROR_EXPANDING, and both replies stop the
	 * refresh spinner started at the end of this method.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41743_PlaylistManager.class);

		// The builder only sets name, load mode, modes and owner, and this list is handed to the
		// manager through setLoadedPlaylist. The name must match the one onCreate uses for the
		// resource-built list so that isSamePlaylist comparisons with the service keep working.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio41743/playlist_1";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio41743_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41743_track_files);
		intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41743_track_titles);
		intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41743_track_descriptions);
		intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41743_track_types);
		intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.FILENAME", "Audio41743_playlist.json");
		// SAVE_AFTER_EXPANDING makes the manager write the result to the same json file used by
		// startPlaylistLoad, which is why the EXPANDED handler does not call savePlaylistToFile.
		intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The adapter is created once and reused through setPlaylist on later calls, which keeps the
	 * RecyclerView's scroll position and context-menu listeners. The list position saved in
	 * onPause is reapplied afterwards.
	 */
	private void setupList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio41743));
		}
		else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Determine if we should auto play a track requested in the launching intent
		if (playlist != null && audioService != null) {
			// A track named by the launch intent takes priority over autoPlayPending. It plays
			// only if the service is stopped, or paused on another list, so an already playing or
			// paused track of this same list is not restarted. autoPlayTrack is reset either way,
			// so it fires at most once.
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				// When neither an explicit track nor a pending autoplay is set, the method returns
				// here and leaves autoPlayPending unchanged.
				if (!autoPlayPending) {
					return;
				}

				// Autoplay is pending after the list is created
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Flips true in onServiceConnected and false on disconnect or in onStop.
	 */
	private boolean serviceBound = false;

	/**
	 * Set when bindService has been called but onServiceConnected has not arrived. It stops
	 * onStart from binding twice and lets onStop unbind a connection that is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private Toast toast = null;

	/**
	 * A single Toast is reused, so repeated taps on the shuffle or repeat buttons replace the
	 * visible text instead of queueing one toast per tap.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			// Uses the activity-private preferences written by saveListPosition, and defaults to
			// the first row.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}


	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION is returned when no row is fully visible, for example when one row is
			// taller than the list, and it is stored as 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			// No visible position, default to index 0
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}

			SharedPreferences stateFile = getPreferences(Context.MODE_PRIVATE);
			if (stateFile != null) {
				// Persist the current view state to the shared preferences file (commit in a single transaction)
				SharedPreferences.Editor stateFileEditor = stateFile.edit();
				if (stateFileEditor != null) {
					// Write list index
					stateFileEditor.putInt("listIndex", firstVisiblePosition);

					if (playlist != null) {
						// The player state and current index are written in the same commit as the
						// list index, but only while a playlist exists.
						stateFileEditor.putString("playerState", playlist.playerState.name());
						stateFileEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					stateFileEditor.commit();
				}
			}
		}
	}

	/**
	 * Gates most playback UI: the service's broadcasts, seek handling and previous/next forwarding
	 * apply only while the service's list is this activity's playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The SeekBar is looked up lazily because onStop clears the field.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Set when the service binds and cleared in onDestroy, not on disconnect. Every use first
	 * checks it for null.
	 */
	private AudioService audioService;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is the in-process ServiceBinder, so the service object is reached
			// directly through serviceRef instead of through IPC.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The UI is refreshed before any playlist reconciliation, so it reflects the list the
			// service had at bind time.
			refreshPlaybackUi();

			// If the previously playing track has been reinitialized but is paused,
			// we show the blinking track time as if it was still playing.
			if (audioService != null && isPlayingPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				// Determine if the Audio service has a playlist loaded
				Playlist serviceList = audioService.getPlaylist();

				// If the service already plays this playlist, its copy is adopted as the local
				// list and given to the adapter, so both sides share one object. If the service's
				// list is empty or missing, the local list is handed to it. A different non-empty
				// list is left untouched.
				if (serviceList != null && serviceList.size() != 0) {
					// Use the service's copy of this playlist if it plays the same one
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service has no playlist loaded, so load the local playlist
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// Determine if we should auto play a track requested in the launching intent
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Autoplay is pending after the list is created
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// The shared "audio_cache.dat" is merged in first, and then the current file is
			// switched to this activity's own cache file, before the sync task reads the records.
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCurrentFile("Audio41743_cache.dat");
			// Bring the list's cache marks in line with the files and the player
			cacheSyncTask = new CacheSyncTask();
			// A new task is created for every bind because an AsyncTask can be executed only once;
			// the activity reference must be set before execute.
			cacheSyncTask.activity = Audio41743.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bind flag and cacheApi are cleared here; audioCacheService keeps its last
			// reference.
			cacheBound = false;

			// The cache API becomes invalid as well
			cacheApi = null;
		}
	};

	// How often we check audio progress, in milliseconds
	private static final int PROGRESS_INTERVAL = 1000;
	/**
	 * Managed-dialog id for the track-info dialog, built by onCreateDialog and filled by
	 * onPrepareDialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;

	/**
	 * Registered in onStart and cleared in onStop, and null while the activity is stopped.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
	 * consumed by setupList or onServiceConnected, whichever can play first.
	 */
	private int autoPlayTrack = -1;


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here has a matching read in onCreate, so a key renamed in only one
		// place silently loses that value on recreation. The key "LastBad7Html" holds
		// lastFailedUrl.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the value last stored in trackInfoScrollY is kept but not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// The info texts are saved even when no dialog is up, so a lookup that finishes after
		// recreation can still display them.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// These flags rebuild the refresh action and its spinner state in onCreateOptionsMenu
		// after recreation.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text so we can restore the header before the service is bound
		outState.putString("StatusText", statusText);
	}

	private boolean canWriteSettings() {
		// Before API 23, WRITE_SETTINGS is granted at install time, so true is returned without a
		// check.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is counted as phone service. Only PHONE_TYPE_NONE, a device
		// without a phone radio, returns false, which hides the ringtone menu item and blocks
		// setting a ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Check if the current user has granted WRITE_SETTINGS permission after being redirected
		// to the system settings dialog by a call to startActivityForResult() in requestWriteSettingsPermission().
		if (requestCode == ANDROMO_RINGTONE_SET_REQUEST) {
			if (canWriteSettings()) {
				// Set the requested type of sound now that the app has WRITE_SETTINGS permission
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				// Make sure the flags are reset so all menu options are enabled
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private View trackInfoView;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean initialized = true;

	@Override
	public void onClick(View v) {
		Intent intent;

		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						// Each Play press hands the local list to the service before starting it,
						// so Play always switches the service to this playlist at the list's
						// current index, or at 0 when there is no list.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;

						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();

						Analytics.logEvent("Audio", "Play", "Audio41743");
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// When the service is playing another list, previous and next only move the
					// local cursor and redraw the rows, without starting playback.
					if (isPlayingPlaylist()) {
						intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingPlaylist()) {
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle: {
					// Any mode other than SEQUENTIAL counts as on, so the button toggles between
					// exactly SEQUENTIAL and SHUFFLE.
					if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				break;

				case R.id.indicator_repeat: {
					Playlist.RepeatMode repeatMode = resolveRepeatMode();

					// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
					// toast naming the new mode.
					switch (repeatMode) {
						case OFF:
							applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
				}
				break;
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent intent = null;
		// The item id carries the track index and the group id selects the action. Group 6 is
		// track info; 1 to 4 are added by onCreateItemContextMenu; 11 to 19 are not added anywhere
		// in this class. An id of -1 is passed to the base class.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						// Set as ringtone
						if (showRingtoneItem) {
							// Setting a sound needs two grants in order: WRITE_SETTINGS first,
							// then external storage inside setSoundWithPermission. Without the
							// first, the settings screen is opened and the request resumes in
							// onActivityResult.
							if (canWriteSettings()) {
								setSoundWithPermission(1, index);
							}
							else {
								requestWriteSettingsPermission(1, index);
							}
						}
						break;

					case 2:
						// Set as notification sound
						if (showNotificationItem) {
							if (canWriteSettings()) {
								setSoundWithPermission(2, index);
							}
							else {
								requestWriteSettingsPermission(2, index);
							}
						}
						break;

					case 3:
						// Set as alarm sound
						if (showAlarmItem) {
							if (canWriteSettings()) {
								setSoundWithPermission(3, index);
							}
							else {
								requestWriteSettingsPermission(3, index);
							}
						}
						break;

					case 4:
						// Share
						if (showShareItem) {
							if (playlist != null) {
								AudioItem selectedItem = playlist.getItem(index);
								if (selectedItem != null) {
									String shareText = formatTrackTitle(selectedItem);
									// An empty share text falls back to "listening to" plus the
									// app's default name, resolved through fallbackTitle.
									if (shareText.length() == 0) {
										shareText = getString(R.string.listening_to, AppInfo.getDefaultName(this, fallbackTitle));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (intent != null) {
								startActivity(intent);
							}
						}
						break;

					case 11:
						// Download to the cache and play when done
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
							{
								// Two different request codes are used because PendingIntent
								// identity ignores extras. Two getService calls for the same
								// AudioService component with equal request codes and flags 0
								// would return one shared PendingIntent, and the later extras
								// would be lost.
								int requestCode = RequestCodes.next();
								String title = selectedItem.title;

								Intent playCachedItemIntent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.audio.action.PLAY", null, this, AudioService.class);
								playCachedItemIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TRACK_INDEX", index);
								playCachedItemIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYER_TYPE", 0);

								if (playlist != null)
								{
									playCachedItemIntent.putExtra(
											"com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYLIST_ID", playlist.id);
								}

								// The action prefix lets the play service address this playlist
								// manager's broadcasts and actions.
								playCachedItemIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYLIST_MANAGER_PREFIX",
										Audio41743_PlaylistManager.getActionPrefix());

								if (title != null && !title.isEmpty())
								{
									playCachedItemIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TITLE", title);
								}

								// The load intent is wrapped in its own PendingIntent and
								// attached, so whoever fires the play callback can also trigger a
								// reload of this playlist file.
								Intent loadIntent = Audio41743_PlaylistManager.createLoadIntent(this, "Audio41743_playlist.json");

								playCachedItemIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

								PendingIntent callback = PendingIntent.getService(
										this, requestCode, playCachedItemIntent, 0);

								if (callback != null) {
									if (audioCacheService != null)
									{
										// With the cache service bound, the download is requested
										// directly. Otherwise a DOWNLOAD intent with AUTOPLAY true
										// and the callback starts the service, which fires the
										// callback when the file is ready.
										audioCacheService.download(selectedItem.uri, false, true, callback);
									}
									else
									{
										intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);

										intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI", selectedItem.uri);
										intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY", true);
										intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY_INTENT", callback);
										startService(intent);
									}

									getEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Audio", "Play", "Audio41743");
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;

					case 12:
						// Download to the cache
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
							{
								// Download without autoplay: a bound service queues it directly,
								// and otherwise a DOWNLOAD intent with AUTOPLAY false starts the
								// service.
								if (audioCacheService == null) {
									intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.AUTOPLAY", false);
									startService(intent);
								} else {
									audioCacheService.queueDownload(selectedItem.uri);
								}
							}
						}
						break;

					case 13:
						// Abort the download
						if (playlist != null && audioCacheService != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								audioCacheService.cancelDownload(selectedItem.uri);
							}
						}
						break;

					case 14:
					case 15:
						// Play
						playTrack(index);
						getEventName();
						getActivityTitleForAnalytics();

						Analytics.logEvent("Audio", "Play", "Audio41743");
						break;

					case 16:
						// Pause if the selected track is playing
						if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
							// Pause and stop act only when the selected row is the current track
							// of the list the service is playing; otherwise the menu choice is
							// ignored. Auto-resume is disabled so the service does not restart on
							// its own.
							audioService.retryCount = 0;
							audioService.setAutoResume(false);

							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;

					case 17:
						// Stop if the selected track is playing
						if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);

							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;

					case 18:
						// Reset the playback position
						if (audioService != null && playlist != null) {
							boolean refreshList = false;
							// For the track the service is playing, the player seeks to 0 and the
							// cached progress is cleared. For any other track, only the cached
							// progress is cleared, which needs a bound cache service. The rows are
							// redrawn only when something was reset.
							if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
								audioService.retryCount = 0;
								audioService.setAutoResume(false);

								// Seek back to the start of the track
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getTrackUri(index), 0);
								}
								refreshList = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getTrackUri(index), 0);
								refreshList = true;
							}

							if (refreshList) {
								// Refresh the list
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;

					case 19:
						// Remove from the cache
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								if (audioCacheService == null) {
									intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.FROM_URI", selectedItem.uri);
									startService(intent);
								} else {
									audioCacheService.deleteCached(selectedItem.uri);
								}
							}
						}
						break;

					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (playlist != null) {
				// Track info
				AudioItem selectedItem = playlist.getItem(index);
				// Only the item is recorded and the progress dialog is shown; onPrepareDialog then
				// picks up pendingTrackItem and starts the actual lookup.
				if (selectedItem != null) {
					pendingTrackItem = selectedItem;
					showDialog(GETTING_INFO_DIALOG);
				}
			}

			// Every handled group returns true, even when a guard inside its case skipped the
			// action.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio41743_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated controls' own root id, so later
			// findViewById(R.id.music_controls) calls reach the inflated layout instead of the
			// stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView must exist before setupList and the receivers use it; those paths call
		// getAdapter on it without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The default-name resource is resolved once, here, and reused as the share fallback in
		// both share paths.
		if (fallbackTitle == -1) {
			fallbackTitle = AppInfo.getDefaultNameResId(this);
		}

		// True if track info was shown or being fetched before the activity was recreated
		boolean trackInfoRequested;
		// trackInfoRequested becomes true if the dialog was showing or a lookup was pending when
		// the activity was destroyed. It decides below whether the saved playlist may be reused at
		// its normal age.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoRequested = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored status text is shown at once, so the header is filled before the service
			// binds and refreshPlaybackUi runs.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoRequested = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// autoPlayPending starts false on every creation.
		autoPlayPending = false;

		// If the manager is idle, an expandable list is loaded from its saved file and a plain
		// list is built from the resource arrays straight away. While track info was showing or
		// pending, the load is given a max age of 0 instead of the default.
		if (!Audio41743_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio41743_track_types, R.array.Audio41743_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(!showingTrackInfo && !trackInfoRequested ? Audio41743_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
			}
			else {
				// The name must equal the one used in startPlaylistExpand, so a list built here
				// and one built by the manager compare as the same playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio41743/playlist_1";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio41743_track_files,
						R.array.Audio41743_track_titles,
						R.array.Audio41743_track_descriptions,
						R.array.Audio41743_track_types);
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = resolveShuffleMode();
				resourceBuilder.repeatMode = resolveRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				setupList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// While the manager is busy, its broadcast will deliver the list later. On a fresh
				// start only the expandable flags are recomputed; after recreation they were
				// already restored from the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio41743_track_types, R.array.Audio41743_track_files);
			}

			if (Audio41743_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 asks applyToolbarColors to take the accent from the toolbar theme;
		// onToolbarSwatchReady may replace it later.
		applyToolbarColors(-1);
	}

	@Override
	public void onDestroy() {
		// A lookup still running when the activity dies is cancelled, so its result does not try
		// to show a dialog on a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, and restoreListPosition reads it back the
		// next time setupList runs.
		saveListPosition();
		retainingInstance = false;

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After the app returns from the background, an expandable list is checked again. EXPANDED
		// status triggers a new expansion and SAVED a reload from the file; any other status does
		// nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			// Check the status of the playlist file
			PlaylistStatus status = Audio41743_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(Audio41743_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is being retained across a configuration change; onPause resets
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Created while the activity is constructed, so its posts run on that thread; the dialog
	 * changes in showTrackInfo and the fallbacks rely on this.
	 */
	private final Handler handler = new Handler();

	private int toolbarColor;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Polls the service position once per PROGRESS_INTERVAL and re-posts itself only while the
	 * service is playing, so the chain ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Check playback position periodically if playing with SeekBar available
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, PROGRESS_INTERVAL);
					}
				}
			}
		}
	};
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	/**
	 * Registered in onStart for the service's local broadcasts. Every broadcast is ignored while
	 * the service plays another playlist, so only this list's state reaches the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore updates while the service plays another playlist
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.STATE_CHANGED".equals(action)) {
				String serviceState = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.STATE");
				intent.getIntExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name; only the four listed states
				// change the UI.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serviceState);
				switch (state) {
					case Preparing:
						// While preparing, the header shows the service's now-playing text, Pause
						// is displayed, the blink stops, and position resets to zero.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// On stop, the header is emptied unless it already shows the no_track
						// text, so an explicit "no track" message is kept.
						resetProgress();

						updatePlayPauseButtons(false);

						stopTimeBlink();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();

						updatePlayPauseButtons(true);

						stopTimeBlink();
						break;
					// A paused track shows Play and blinks its time text until playback resumes or
					// stops.
					case Paused:
						updatePlayPauseButtons(false);

						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
				}

				// Rows are redrawn after every state change because their indicators depend on the
				// playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position is in milliseconds, shown through TimeFormatter, and
					// defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A non-empty text that arrives while
				// the service is stopped and the header is not the no_track text is replaced by an
				// empty header.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update for a track change
			} else if ("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		// Storage counts as usable only in the MEDIA_MOUNTED state; a read-only mount fails this
		// check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onStart()
	{
		super.onStart();

		// The play mode is re-read on each start, so a preference changed in another screen
		// applies when this activity returns.
		playMode = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service
		if (!serviceBound && !bindRequested) {
			// bindRequested is set before bindService so a second onStart before the connection
			// arrives does not bind again.
			bindRequested = true;

			Intent intent = new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running. The service may also be
			// started separately with startService when a track plays.
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The flag takes bindService's return value, so it is true while the connection is
			// pending; onStop then unbinds even if onServiceConnected never ran.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}


		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so repeated start and stop cycles never register one twice.
		if (audioServiceReceiver == null) {
			// Receive update notifications from the service
			IntentFilter audioServiceFilter = new IntentFilter("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.broadcast.ERROR");
			// The default category is added to each filter.
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		// Register SetRingtoneReceiver
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// Register PlaylistManagerReceiver
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41743.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Update the status text if the activity has been recreated
		refreshPlaybackUi();
	}

	/**
	 * Read from the podcast preferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private void stopTimeBlink() {
		// Nothing is stopped while currentTimeView has not been looked up yet, since there is then
		// no view to make visible again.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Phase flag for the time blinker; it is flipped on each tick.
	 */
	private boolean blinkVisible = false;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
		Playlist.ShuffleMode shuffleMode;
		MenuItem shuffleItem;

		// Make sure correct shuffle mode is selected
		shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				shuffleMode = resolveShuffleMode();
				// The checked sub-item follows the resolved mode, with anything other than
				// SEQUENTIAL shown as shuffle on.
				shuffleItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		// Make sure correct repeat mode is selected
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				// The repeat menu defaults to the off item; ALL_TRACKS and ONE_TRACK select their
				// own items.
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
				}

				MenuItem repeatModeItem = sub.findItem(repeatModeId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is shown in the toolbar whenever showShareAction is true, and removed
		// from the menu otherwise.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only when the list can be refreshed. A spinner requested before the
		// menu existed is started now through startRefreshAnimation.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Because savedRepeatMode supplies OFF when nothing is stored, the playlist, service and OFF
	 * fallbacks below run only when getPrefs returns null.
	 */
	private Playlist.RepeatMode resolveRepeatMode()
	{
		// Get stored playlist repeat mode if known
		Playlist.RepeatMode repeatMode = savedRepeatMode();

		// If playlist repeat mode not found, get default from current playlist, if available
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				}
				else {
					// Else, guess that the default repeat mode is OFF
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * As with repeat, savedShuffleMode supplies SEQUENTIAL when nothing is stored, so the
	 * fallbacks below run only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		// Try reading shuffle mode from saved preferences
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();

		// If playlist shuffle mode not found, get default from current playlist
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				}
				else {
					// Else, guess that the default shuffle mode is SEQUENTIAL
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Opens the private preferences file named by ANDROMO_AUDIO_PREFS, which holds "PLAYLIST_MODE"
	 * and "REPEAT_MODE".
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(ANDROMO_AUDIO_PREFS, MODE_PRIVATE);
	}

	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name,
			// so renaming an enum constant breaks values already stored.
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The same rule holds for shuffle: a stored name must still be a ShuffleMode constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		// Items set handled only when acted on. The repeat items need a playlist, and the shuffle
		// items leave handled false, so super.onOptionsItemSelected also receives them.
		boolean handled = false;
		String shareText;

		int itemId = item.getItemId();

		if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}

		else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}

		else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}

		else if (itemId == R.id.shuffle_mode_on) {
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}

		else if (itemId == R.id.shuffle_mode_off) {
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}

		else if (itemId == R.id.goto_current_track) {
			// This item only shows the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
		}
		else if (itemId == R.id.refresh) {
			// The list position is saved first so the rebuilt list scrolls back to the same row
			// when setupList restores it.
			saveListPosition();

			startPlaylistExpand();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio41743");

			handled = true;
		}

		else if (itemId == R.id.share) {
			shareText = "";

			// Try to come up with rich share text if the service is active
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				// The service's text is used unless it equals the no_track string. For a stream
				// that reports isShoutcast, the stream uri is appended after a space.
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem serviceTrack = audioService.getCurrentItem();
				if (serviceTrack != null && serviceTrack.isShoutcast()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += serviceTrack.uri;
				}
			}
			else {
				// Try to come up with the best possible share text from the playlist
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = formatTrackTitle(playlist.getCurrentItem());
				}
			}

			// Make sure shareText has a minimum amount values even if nothing else worked
			if (shareText.length() == 0) {
				// This last fallback gives the share intent non-empty text even when neither the
				// service nor the playlist could supply a title.
				shareText = getString(R.string.listening_to, AppInfo.getDefaultName(this, fallbackTitle));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			// ACTION_SEND with text/plain leaves the choice of target app to the system.
			startActivity(intent);

			handled = true;
		}
		else if (itemId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Request codes 1, 2 and 3 come from setSoundWithPermission's setAsType. An empty grantResults
	 * array, as when the request is interrupted, sets nothing. The parked values are cleared in
	 * every case, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes: 1 ringtone, 2 notification sound, 3 alarm sound
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the flags
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Managed dialogs are created once per id and then reused, so GETTING_INFO_DIALOG is removed
	 * with removeDialog after each use to get a fresh one. trackInfoView is inflated here, and
	 * onPrepareDialog fills it on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog;

		switch(id)

		{
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear showingTrackInfo, so a closed dialog is not
						// reopened after recreation.
						showingTrackInfo = false;
					}
				});

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};

				builder.setOnCancelListener(cancelListener);

				dialog = builder.create();
				break;

			case GETTING_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancel the task when the user presses the Back key
				DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling matters only while a task runs; the task is cancelled with
						// interruption and the dialog removed so it is rebuilt next time.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_INFO_DIALOG);
						}
					}
				};

				progressDialog.setOnCancelListener(progressCancelListener);
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG:
				// Each optional row (artist, album, year, stream status, description) has the same
				// pattern: its heading, divider and text are shown only when the value is
				// non-empty, and otherwise all three are set to GONE.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or missing title shows track_has_no_title instead.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						// Show heading/text divider and value if the text is found in media metadata
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}

						if (valueText != null) {
							valueText.setText(trackInfoArtist);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						// Hide heading and divider since no value is shown
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (divider != null) {
							divider.setVisibility(View.GONE);
						}

						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}

						if (valueText != null) {
							valueText.setText(trackInfoAlbum);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (divider != null) {
							divider.setVisibility(View.GONE);
						}

						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}

						if (valueText != null) {
							valueText.setText(trackInfoYear);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (divider != null) {
							divider.setVisibility(View.GONE);
						}

						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}

						if (valueText != null) {
							valueText.setText(trackInfoShoutcast);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (divider != null) {
							divider.setVisibility(View.GONE);
						}

						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}

						if (valueText != null) {
							valueText.setText(trackInfoDescription);
							valueText.setVisibility(View.VISIBLE);

							// Restore the scroll position after the text is shown
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted because the new text has not been laid out yet;
							// scrolling at once would be clamped to the old content height.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (divider != null) {
							divider.setVisibility(View.GONE);
						}

						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case GETTING_INFO_DIALOG:
				// Three lookup routes start here: stream metadata for live streams, asset metadata
				// for bundled files, and local metadata for the rest. Each route's callback later
				// calls showTrackInfo or the fallback.
				final AudioItem selectedItem = pendingTrackItem;
				if (selectedItem != null) {
					// A live stream whose url equals lastFailedUrl is not fetched again. The dialog
					// then shows playlist data only.
					if (selectedItem.type.isLiveStream()) {
						// Get metadata from the stream server
						if (isNewUrl(selectedItem.uri)) {
							pendingTrackItem = selectedItem;
							// The listener holds the item so the result can be matched back to the
							// selected track when the task finishes.
							AudioCallbacks streamInfoTask = new AudioCallbacks(new TrackInfoAudioCallbackListener(this, selectedItem));
							infoTask = streamInfoTask;
							streamInfoTask.execute(selectedItem.uri);
						}
						else {
							// A live stream whose url failed before goes straight to the dialog
							// with AudioTrackInfo.empty(), which setTrackInfo treats as missing
							// metadata.
							showTrackInfo(selectedItem, AudioTrackInfo.empty());
						}
					} else {
						pendingTrackItem = selectedItem;
						final TrackDetailsCallback onTaskCompleted = new TrackInfoDetailsCallback(this, selectedItem);

						// Get metadata from local audio files in application assets
						if (selectedItem.isAsset()) {
							// Asset paths are built from the playlist folder plus the uri. For
							// example, folder "audio" and uri "a.mp3" give "audio/a.mp3", while an
							// empty folder leaves "a.mp3".
							AssetInfoTask assetInfoTask = new AssetInfoTask(onTaskCompleted);
							infoTask = assetInfoTask;
							try {
								String url = selectedItem.uri;
								String dir = playlist.folder;
								if (dir != null && !"".equals(dir)) {
									url = dir + "/" + url;
								}

								// openFd throws IOException for a missing asset or for one stored
								// compressed in the package.
								assetInfoTask.execute(getAssets().openFd(url));
							}

							catch (IOException ioe) {
								// If the asset cannot be opened, the fetch state is cleared and
								// the fallback, posted rather than run inside onPrepareDialog,
								// shows the playlist's own title and description.
								ioe.printStackTrace();

								setGetTrackInfoFallback();
								infoTask = null;
								pendingTrackItem = null;
							}
						}

						// Get metadata from other audio files
						else {
							// Other files are looked up from their uri by LocalInfoTask.
							LocalInfoTask localInfoTask = new LocalInfoTask(onTaskCompleted);
							infoTask = localInfoTask;
							localInfoTask.execute(selectedItem.uri);
						}
					}
				} else {
					// Nothing to fetch, close the progress dialog
					if (handler != null) {
						// With no pending item, the progress dialog is removed in a posted
						// runnable rather than inside onPrepareDialog, after the current dialog
						// call returns.
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_INFO_DIALOG);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved on every stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio41743_PlaylistManager.isSavingOrExpanding(this)) {
			// The activity is stopping and the playlist isn't being saved or expanded, so save it
			savePlaylistToFile();
		}

		// The sync task is cancelled before the cache service is unbound, so its loop stops
		// between items.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// This unbinds also when only bindRequested is set, covering a connection still in flight.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Unregister AudioServiceReceiver
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister SetRingtoneReceiver
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister PlaylistManagerReceiver
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		// A paused track's blink starts again when the service reconnects on the next start.
		stopTimeBlink();
		stopRefreshAnimation();
	}
	/**
	 * These flags control which set-as-sound items onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean showRingtoneItem = true;
	private boolean showAlarmItem = true;

	@Override
	public final void onTrackSelected(int track) {
		// Ignore negative index values
		if (track < 0) {
			// Negative indices are ignored.
			return;
		}

		playTrack(track);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio41743");
	}

	/**
	 * Group ids 6, 1, 2, 3 and 4 match the cases in onContextItemSelected, and the track index is
	 * passed as the item id so that method knows which row was chosen.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int track) {
		if (playlist != null && playlist.isValidIndex(track)) {
			AudioItem selectedItem = playlist.getItem(track);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, track, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item is added only on devices with phone service, which matches the
			// check in setTrackAsSound.
			if (showRingtoneItem && hasPhoneService()) {
				menu.add(1, track, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationItem) {
				menu.add(2, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmItem) {
				menu.add(3, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareItem) {
				menu.add(4, track, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantSwatch, int colorAccent) {
		// A swatch of -1 keeps the current control-bar background.
		if (vibrantSwatch != -1) {
			toolbarColor = vibrantSwatch;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		// colorAccent may be -1, in which case applyToolbarColors takes the colour from the
		// toolbar theme.
		applyToolbarColors(colorAccent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean showNotificationItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio41743_activity_title);
	}


	/**
	 * The local cursor moves first, even without a service. Playback starts only when the adapter
	 * has an item at that index and a service is connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter rather than the playlist, so a row no longer in the
		// adapter plays nothing.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;

		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			// Start service with track index and let the service handle player type based on settings
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Reset the track title when starting new playlist
			trackTitleView = null;

			// If the connection dropped, the activity binds again with the same intent and
			// returns; onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; setTrackAsSound receives only these from
	 * its callers, and anything else throws.
	 */
	private String getSoundTypeName(int type) {
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}
}
