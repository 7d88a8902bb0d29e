/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome to listeners in the same process through
 * LocalBroadcastManager. LOAD reads a saved playlist, keeps it only if it is fresh enough, and
 * stores it in the static loadedPlaylist. EXPAND rebuilds that playlist from four string-array
 * resources and can save the result, while SAVE writes loadedPlaylist to a file. Every step goes
 * through setStatus, which mirrors the status into SharedPreferences so the static helpers can
 * read it from any context. A CANCEL intent is caught in onStartCommand on the main thread and
 * flags the running loader or expander, and onDestroy cancels them when the service stops.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import static com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio41745_PlaylistManager extends IntentService {

	public Audio41745_PlaylistManager() {
		// The name passed to super is used by IntentService to name its worker thread.
		super("Audio41745_PlaylistManager");
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

public static final String ACTION_LOAD = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.action.LOAD";
public static final String ACTION_CANCEL = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.action.CANCEL";
public static final String ACTION_EXPAND = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.action.EXPAND";
public static final String ACTION_SAVE = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.action.SAVE";

/**
 * Every result broadcast carries CATEGORY_DEFAULT. ERROR and PLAYLIST_NOT_LOADED also carry
 * EXTRA_STATUS with the status name, so receivers can tell the cause apart.
 */
public static final String BROADCAST_PLAYLIST_LOADED = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.broadcast.PLAYLIST_LOADED";
public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
public static final String BROADCAST_PLAYLIST_EXPANDED = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
public static final String BROADCAST_PLAYLIST_SAVED = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.broadcast.PLAYLIST_SAVED";
public static final String BROADCAST_ERROR = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager.broadcast.ERROR";

public static final String EXTRA_FILENAME = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.FILENAME";
public static final String EXTRA_STATUS = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.STATUS";
public static final String EXTRA_FILES_RES_ID = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.FILES_RES_ID";
public static final String EXTRA_TITLES_RES_ID = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.TITLES_RES_ID";
public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
public static final String EXTRA_TRACK_TYPES_RES_ID = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
public static final String EXTRA_PLAYLIST_ID = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.PLAYLIST_ID";
public static final String EXTRA_MAX_AGE_MILLISECS = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.PlaylistManager.extra.MAX_AGE_MILLISECS";

/**
 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day: the maximum age of a saved playlist, and the
 * default when a LOAD intent carries no max-age extra.
 */
public static final long DEFAULT_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000); /*  1 day*/

//Defaults
private static final String APP_PREF_PLAYLIST_MANAGER = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.Audio41745.PlaylistManager";
/**
 * Key inside the preferences file named above; its value is the name of a PlaylistStatus constant.
 */
private static final String APP_PREF_PLAYLIST_MANAGER_STATUS = "STATUS";
/**
 * These fields are volatile because onStartCommand and onDestroy read or set them on the main
 * thread while onHandleIntent runs on the worker thread.
 */
private volatile PlaylistStatus status = UNKNOWN;
private volatile Playlist.PlaylistLoader loader;
/**
 * Static, so it is shared by every instance of the service and outlives a stopped service while
 * the process lives. EXPAND and SAVE act on it, so they need a prior successful LOAD or
 * setLoadedPlaylist.
 */
private static Playlist loadedPlaylist;
private volatile Playlist.PlaylistExpander expander;
private volatile boolean cancelled;
private LocalBroadcastManager broadcastManager;

/**
 * Builds an intent that starts this service to load a playlist. If the service is
 * already performing a task this action will be queued.
 */
static Intent createLoadIntent(Context context, String playlistFileName) {
	Intent intent = new Intent(Audio41745_PlaylistManager.ACTION_LOAD, null, context, Audio41745_PlaylistManager.class);
	intent.putExtra(Audio41745_PlaylistManager.EXTRA_FILENAME, playlistFileName);
	// A max age of 0 makes loadPlaylist accept a saved playlist of any age, so intents built here
	// never end as STALE.
	intent.putExtra(Audio41745_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
}

////////////////////////////////////////////////////////////////////////////////////////////////////

private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
	loader = new Playlist.PlaylistLoader();
	Playlist playlist = null;

	if (loader != null) {
		try {
			long now = System.currentTimeMillis();

			loader.readInfo(this, fileName);

			// A cancelled or failed load returns null, a failed one with ERROR_LOADING. onHandleIntent
			// then decides between CANCELLED_LOADING and NOT_LOADED.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					setStatus(ERROR_LOADING);
				return playlist;
			}

			// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the age
			// exceeds the max, so the status is STALE and null is returned. onHandleIntent then
			// broadcasts PLAYLIST_NOT_LOADED with status STALE. A negative age, from a timestamp
			// ahead of the clock, is also STALE unless the max age is non-positive.
			long ageMillisecs = now - loader.timestamp;

			// A non-positive max age accepts a playlist of any age.
			if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
				playlist = loader.load(this);
				setStatus(FRESH);
				// AudioService is told before onHandleIntent stores loadedPlaylist and sends the
				// LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(STALE);
			}
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}
	}
	return playlist;
}

////////////////////////////////////////////////////////////////////////////////////////////////////

private void savePlaylist(Playlist playlist, String fileName) {
	// A null playlist, a null or empty file name, or an IOException from save all fall through to
	// ERROR_SAVING and an error broadcast with the file name. Only a completed save returns early
	// with SAVED.
	if (playlist != null && (fileName != null && !"".equals(fileName))) {

		setStatus(SAVING);

		// Replacing the loader field lets CANCEL and onDestroy reach this save's loader. CANCEL
		// still marks it CANCELLED, but onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, fileName);
			setStatus(SAVED);
			broadcastPlaylistSaved(fileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	setStatus(ERROR_SAVING);
	broadcastError(fileName, null);
}

////////////////////////////////////////////////////////////////////////////////////////////////////

static PlaylistStatus getStatus(ContextWrapper context) {
	PlaylistStatus status = UNKNOWN;
	// Reads the persisted value rather than the instance field, so callers without the service
	// instance see the last status that setStatus committed. With no stored value the result is
	// UNKNOWN.
	SharedPreferences sharedPrefs = context.getSharedPreferences(APP_PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
	if (sharedPrefs != null && sharedPrefs.contains(APP_PREF_PLAYLIST_MANAGER_STATUS)) {
		// Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
		// PlaylistStatus constant.
		status = PlaylistStatus.valueOf(sharedPrefs.getString(APP_PREF_PLAYLIST_MANAGER_STATUS, UNKNOWN.name()));
	}
	return status;
}

////////////////////////////////////////////////////////////////////////////////////////////////////

private void setStatus(PlaylistStatus status) {
	// The field feeds the broadcasts and onDestroy, and the stored copy feeds the static getters,
	// so both are written together.
	this.status = status;
	saveStatus(APP_PREF_PLAYLIST_MANAGER_STATUS, status);
}

////////////////////////////////////////////////////////////////////////////////////////////////////

private void saveStatus(String key, PlaylistStatus status) {
	SharedPreferences sharedPrefs = getSharedPreferences(APP_PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
	if (sharedPrefs != null) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if (editor != null) {
			editor.putString(key, status.name());
			// commit writes synchronously, so a getStatus call right after this already sees the
			// new value.
			editor.commit();
		}
	}
}

////////////////////////////////////////////////////////////////////////////////////////////////////

private void broadcastError(String filename, String playlistId) {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// The status is read when the broadcast is sent, so every caller sets the failure status
	// first.
	intent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null)
		intent.putExtra(EXTRA_FILENAME, filename);
	if (playlistId != null)
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

	broadcastManager.sendBroadcast(intent);
}

////////////////////////////////////////////////////////////////////////////////////////////////////

private void broadcastPlaylistSaved(String filename) {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_PLAYLIST_SAVED);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_FILENAME, filename);
	broadcastManager.sendBroadcast(intent);
}

////////////////////////////////////////////////////////////////////////////////////////////////////

static Playlist getLoadedPlaylist() {
	return loadedPlaylist;
}

////////////////////////////////////////////////////////////////////////////////////////////////////

static boolean isExpanding(ContextWrapper context) {
	// The stored value remains after the service stops, so these getters report the last status
	// written, not whether work is running now.
	return (getStatus(context) == EXPANDING);
}

////////////////////////////////////////////////////////////////////////////////////////////////////

static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return (status == LOADING || status == EXPANDING);
}

////////////////////////////////////////////////////////////////////////////////////////////////////

static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return (status == SAVING || status == EXPANDING);
}

////////////////////////////////////////////////////////////////////////////////////////////////////

static void setLoadedPlaylist(Playlist playlist) {
	loadedPlaylist = playlist;
}

////////////////////////////////////////////////////////////////////////////////////////////////////

public static String getPrefix() {
	return APP_PREF_PLAYLIST_MANAGER + ".";
}

////////////////////////////////////////////////////////////////////////////////////////////////////
 /*  : Override methods                                                                 :*/
////////////////////////////////////////////////////////////////////////////////////////////////////

@Override public void onCreate() {
	super.onCreate();
	// Every broadcast helper uses broadcastManager, and onCreate runs before any intent reaches
	// onHandleIntent.
	broadcastManager = LocalBroadcastManager.getInstance(this);
}

////////////////////////////////////////////////////////////////////////////////////////////////////

@Override public void onDestroy() {
	// A loader that is loading is marked CANCELLED, but one in a save is skipped while the status
	// is SAVING, so that save is not cut off when the service stops.
	if (status != SAVING &&
			loader != null &&
			(loader.isLoading() || loader.isSaving())) {
		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	}
	if (expander != null &&
			(expander.isRunning() || expander.isPending())) {
		expander.cancel();
	}
	super.onDestroy();
}

////////////////////////////////////////////////////////////////////////////////////////////////////

@Override protected void onHandleIntent(Intent intent) {
	if (intent != null) {
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// supplies 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || ("".equals(filename))) {
				setStatus(ERROR_LOADING);
				// A null file name leaves the error broadcast without EXTRA_FILENAME.
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// This is checked after loadPlaylist returns, so a CANCEL that arrived during the read
			// overrides whatever status loadPlaylist set, even FRESH with a non-null playlist.
			if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent out = new Intent();
					out.setAction(BROADCAST_PLAYLIST_LOADED);
					out.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so a receiver that calls
					// getLoadedPlaylist gets this playlist.
					loadedPlaylist = playlist;
					out.putExtra(EXTRA_FILENAME, filename);
					out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(out);
				}
				return;
			} else {
				Intent out = new Intent();
				out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				out.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				out.putExtra(EXTRA_STATUS, status.name());
				out.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(out);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(EXPANDING);

			// The static field is read once into a local copy, so this job works on one playlist
			// even if setLoadedPlaylist changes the field meanwhile.
			Playlist loaded = loadedPlaylist;
			Playlist playlist = null;
			if (loaded == null) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = loaded.id;
			// An absent extra gives 0, which names no resource, so getStringArray would throw
			// Resources.NotFoundException. Callers must supply all four ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			boolean saveAfterExpanding = false;
			// An empty file name turns off the save. An absent one (null) still turns it on, and
			// savePlaylist then ends in ERROR_SAVING.
			if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
				saveAfterExpanding = true;

			// This check runs before the expander exists; a CANCEL during expansion is caught by
			// the isCancelled check after it.
			if (cancelled) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, loaded.id);
				return;
			} else if (loaded != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypesSrc = resources.getStringArray(trackTypesResId);
						expander.description = loaded.description;
						expander.author = loaded.author;
						expander.version = loaded.version;
						expander.date = loaded.date;
						expander.ownerClassName = loaded.ownerClassName;
						playlist = expander.expand(files, titles, descriptions, trackTypesSrc)
								.getPlaylist();
					}
				}
			}
			if ((expander != null && expander.isCancelled())) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(EXPANDED);
				// AudioService receives the playlist as it was before expansion, because
				// loadedPlaylist is replaced with the expanded one only below.
				AudioService.onPlaylistExpanded(loaded);

				if (playlist != null) {
					Intent out = new Intent();
					out.setAction(BROADCAST_PLAYLIST_EXPANDED);
					out.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(out);
				}
				if (saveAfterExpanding) {
					// The save runs after the EXPANDED broadcast, so the status moves from
					// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set before savePlaylist checks its input, so a null loadedPlaylist shows
			// SAVING briefly and then ERROR_SAVING.
			setStatus(SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
}

////////////////////////////////////////////////////////////////////////////////////////////////////

@Override public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
		final String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			// cancelled is never cleared on this instance, so any LOAD or EXPAND still queued
			// behind the CANCEL ends as cancelled. A queued SAVE does not check the flag.
			cancelled = true;
			if (loader != null) { loader.state = Playlist.PlaylistLoader.State.CANCELLED; }
			if (expander != null) {	expander.cancel(); }
			stopSelf();
		}
	}
	// A CANCEL intent is still passed to super, which queues it like any other; onHandleIntent
	// then does nothing with it.
	return super.onStartCommand(intent, flags, startId);
}

}
