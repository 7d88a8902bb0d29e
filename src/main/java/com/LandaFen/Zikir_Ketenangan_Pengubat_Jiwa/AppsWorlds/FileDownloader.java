/*
 * Downloads one address to a file at a time, on the IntentService's worker thread. Cancels are
 * recorded in a shared map as soon as they arrive on the main thread, and both the queued requests
 * and the copy loop check that map. A request is cancelled when a cancel for its address is at
 * least as recent as the request's TIMESTAMP. Every reply goes through AudioCacheLoader.reply and
 * carries the request's own extras.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras.
 * A CANCEL request is taken on the main thread, so it stops a running download of its address
 * as well as queued ones requested before it.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = AudioCacheLoader.EXTRA;
    private static final String ACTION_CANCEL = AudioCacheLoader.PACKAGE + ".FileDownloader.action.CANCEL";
    private static final String BROADCAST = AudioCacheLoader.PACKAGE + ".FileDownloader.broadcast.";
    /**
     * In ms: progress broadcasts for one download are at least this far apart.
     */
    private static final long PROGRESS_INTERVAL = 250;

    /** Address -> time of its latest CANCEL request. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null)
            {
                // A cancel without its own TIMESTAMP takes the current time, so it covers every
                // request for that address made up to now.
                cancels.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued; onHandleIntent drops it when it reaches the front.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancels.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without a TIMESTAMP counts as time 0, so any cancel for its address stops it.
        // For example, a request at 1000 and a cancel at 1500 give a cancelled request; a new
        // request at 2000 runs.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void broadcast(Intent request, String status)
    {
        AudioCacheLoader.reply(this, request, BROADCAST + status);
    }

    private void broadcastError(Intent request, String message)
    {
        broadcast(new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", message), "ERROR");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (ACTION_CANCEL.equals(request.getAction()))
        {
            return;
        }
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // A request cancelled while it waited in the queue is answered without any network access.
        if (isCancelled(request))
        {
            broadcast(request, "CANCELLED");
            return;
        }
        // An existing file is kept unless OVERWRITE is set; this error returns before the error
        // path below, so that file is not deleted.
        if (target.exists() && ! request.getBooleanExtra(EXTRA + "OVERWRITE", false))
        {
            broadcastError(request, "File exists: " + target);
            return;
        }
        String status = "DOWNLOADED";
        String error = null;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // Asks the server for the response; a connection failure from here on lands in the
            // IOException handler.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Only the media type is compared, without parameters and in lower case. For example,
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg", so the list must hold lower-case
            // types.
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK)
            {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            }
            else if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
            {
                error = "Unacceptable content type: " + type;
            }
            else
            {
                // DOWNLOADING is sent only once the response is accepted, before the file is
                // created.
                broadcast(request, "DOWNLOADING");
                status = copy(request, connection, target);
            }
        }
        catch (IOException e)
        {
            error = e.toString();
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        if (error != null)
        {
            // Any partial file is removed before the error is reported.
            target.delete();
            broadcastError(request, error);
        }
        else
        {
            broadcast(request, status);
        }
    }

    /** Copies the answer to the file with PROGRESS broadcasts: DOWNLOADED, or CANCELLED with no file. */
    private String copy(Intent request, HttpURLConnection connection, File target) throws IOException
    {
        // The total is -1 when the server sends no length, and the PROGRESS broadcasts pass it on
        // as it is.
        long total = connection.getContentLength();
        long count = 0;
        long lastProgress = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(target);
        try
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; )
            {
                // Checked before each chunk is written, so a cancel stops the copy within one
                // read.
                if (isCancelled(request))
                {
                    out.close();
                    target.delete();
                    return "CANCELLED";
                }
                out.write(buffer, 0, n);
                count += n;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always sends a PROGRESS broadcast.
                if (now - lastProgress >= PROGRESS_INTERVAL)
                {
                    lastProgress = now;
                    broadcast(new Intent(request)
                            .putExtra(EXTRA + "PROGRESS_BYTES", count)
                            .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                }
            }
        }
        finally
        {
            out.close();
            in.close();
        }
        return "DOWNLOADED";
    }
}
