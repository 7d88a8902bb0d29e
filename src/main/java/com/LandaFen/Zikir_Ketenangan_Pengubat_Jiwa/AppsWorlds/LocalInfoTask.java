/*
 * Reads the artist, album and year tags of one track off the UI thread and hands them to a
 * callback on the UI thread. doInBackground opens a MediaMetadataRetriever on the given path or
 * web address, readTags copies the three tags into a new TrackDetails, and release frees the
 * retriever whatever happened; onPostExecute then passes the result, or null on failure, to the
 * callback.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track file or address; executed with its path or URI. */
final class LocalInfoTask extends AsyncTask<String, Void, TrackDetails> implements InfoTask {
    /**
     * Receives each run's result on the UI thread: the tags, or null when the source could not be
     * opened or read.
     */
    private final TrackDetailsCallback callback;

    LocalInfoTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Addresses starting with http: or https: go through the overload that takes request
            // headers, passed empty; anything else is given as a plain path.
            if (uris[0].startsWith("http:") || uris[0].startsWith("https:")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }

    static TrackDetails readTags(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return details;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Already released
        }
    }
}
