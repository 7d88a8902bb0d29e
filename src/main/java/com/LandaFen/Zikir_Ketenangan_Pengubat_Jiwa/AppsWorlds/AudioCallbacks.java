/*
 * Looks up a stream's statistics once per execution. The worker thread builds the page address
 * from the stream's scheme, host and port, reads a bounded amount of the answer and parses it with
 * AudioTrackInfo.parse. Then onPostExecute calls exactly one listener method. The address and
 * errorCode fields carry the failure details from the worker thread to onPostExecute, which
 * AsyncTask runs after doInBackground.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from its server's 7.html page and hands them to a listener
 * on the main thread. Executed with the stream's address.
 */
final class AudioCallbacks extends AsyncTask<String, Void, AudioTrackInfo> implements InfoTask {
    /** The server could not be reached or read. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP = -2;
    /** The answer is not a statistics page. */
    static final int ERROR_NOT_STATS_PAGE = -3;

    /** A 7.html page is one short line; a server that sends its stream instead is cut off here. */
    private static final int MAX_PAGE_BYTES = 4096;

    /** Receives the lookup's result. */
    interface AudioCallbackListener {
        void onTrackInfo(AudioTrackInfo trackInfo);

        /**
         * @param address   The stream address whose statistics could not be had.
         * @param errorCode One of the ERROR_ codes.
         */
        void onError(String address, int errorCode);
    }

    private final AudioCallbackListener listener;
    private String address;
    private int errorCode;

    AudioCallbacks(AudioCallbackListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioTrackInfo doInBackground(String... uris) {
        address = uris[0];
        try {
            URL stream = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server sends the page, not the stream, to a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and each read wait at most 10 seconds, so a silent server ends in a
            // timeout, reported as ERROR_CONNECTION.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int count;
                // The size is checked before each read, so the page can pass the limit by up to
                // one buffer: 4000 bytes plus one 1024-byte read gives 5024.
                while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
                // ISO-8859-1 maps each byte to one char, so any bytes decode without error; a null
                // from parse marks a page that is not statistics.
                AudioTrackInfo info = AudioTrackInfo.parse(page.toString("ISO-8859-1"));
                if (info == null) {
                    errorCode = ERROR_NOT_STATS_PAGE;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioTrackInfo info) {
        // Runs on the main thread; every null path set errorCode, so onError always gets one of
        // the ERROR_ codes, and address is null only when no argument was given.
        if (info != null) {
            listener.onTrackInfo(info);
        } else {
            listener.onError(address, errorCode);
        }
    }
}
