/*
 * Runs MediaMetadataRetriever over an asset's byte range on a background thread, reads its tags
 * through LocalInfoTask and hands the result, or null on failure, to the callback on the main
 * thread.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads the tags of a track stored in the app's assets; executed with the asset's descriptor. */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackDetails> implements InfoTask {
    private final TrackDetailsCallback callback;

    AssetInfoTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor asset = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor can cover a larger file than the track, so the start offset and
            // length select just the asset's bytes.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return LocalInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            LocalInfoTask.release(retriever);
            try {
                asset.close();
            } catch (IOException e) {
                // Nothing more to read from it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
