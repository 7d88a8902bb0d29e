/*
 * Removes one file off the main thread and passes the outcome to a listener.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports on the main thread whether
 * it was deleted.
 */
public class CheckFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileCheckListener
    {
        void onResult(boolean success);
    }

    private final FileCheckListener listener;

    public CheckFileTask(FileCheckListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; the result is false when nothing was at the path or it
        // could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        listener.onResult(success);
    }
}
