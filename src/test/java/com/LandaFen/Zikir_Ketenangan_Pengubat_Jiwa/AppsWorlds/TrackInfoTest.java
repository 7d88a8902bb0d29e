/*
 * Runs the live-stream statistics lookup, AudioCallbacks, against a local HttpServer. The server's
 * only path, /7.html, answers with whatever page and status the test last set. lookUp starts the
 * task, waits for it and drains the main looper; the listener then records either a track-info
 * object, or the address followed by the error code. The other tests cover AudioTrackInfo.parse on
 * a bad line and TimeFormatter.format.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The live-stream statistics lookup against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String page;
    private int status;
    /**
     * A failure adds two entries, the address and then the code; a success adds one.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The body is sent as ISO-8859-1 bytes, and its byte count is given as the response
            // length.
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void lookUp() throws Exception {
        AudioCallbacks task = new AudioCallbacks(new AudioCallbacks.AudioCallbackListener() {
            @Override
            public void onTrackInfo(AudioTrackInfo trackInfo) {
                results.add(trackInfo);
            }

            @Override
            public void onError(String address, int errorCode) {
                results.add(address);
                results.add(errorCode);
            }
        });
        // The test passes the stream's address; the expected errors show that the lookup fetches
        // /7.html on the same host.
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        // get blocks until the background work ends; idle then runs what the task posted to the
        // main looper, where results is filled.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedLookupsReportTheStreamAndWhy() throws Exception {
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // Status 200 with a page lacking statistics gives ERROR_NOT_STATS_PAGE.
        status = 200;
        page = "<html><body>Not a stats page</body></html>";
        lookUp();
        // The same page with status 404 gives ERROR_HTTP.
        status = 404;
        lookUp();
        // With the server stopped, the connection is refused, giving ERROR_CONNECTION.
        server.stop(0);
        lookUp();

        assertEquals(List.<Object>of(stream, AudioCallbacks.ERROR_NOT_STATS_PAGE, stream, AudioCallbacks.ERROR_HTTP,
                stream, AudioCallbacks.ERROR_CONNECTION), results);
        // A line whose third comma-separated field is not a number parses to null.
        assertNull(AudioTrackInfo.parse("1,1,x,4,5,6,Title"));
    }

    @Test
    public void timesShowMinutesAndSeconds() {
        // Negative times show as 0:00.
        assertEquals("0:00", TimeFormatter.format(-1));
        // 75999 ms is 75.999 s; the fraction is dropped, giving 1 minute 15 seconds.
        assertEquals("1:15", TimeFormatter.format(75999));
        // From one hour up, hours lead: 3723000 ms is 3723 s, which is 1 h 2 min 3 s.
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
