/*
 * Robolectric tests drive AudioCacheService either through command intents passed to startService
 * or through direct calls, then poll with await until a recorded broadcast or a cache state shows
 * the outcome. While polling, await delivers every started service intent to one controller per
 * service class, runs the main looper and sleeps briefly, so the downloader, loader, saver and
 * updater services run as they would on a device. A local HTTP server on a free port serves a
 * 100,000-byte audio body, an HTML page, and a slow body that stops after 10,000 bytes until the
 * release latch opens, which lets tests act in the middle of a download. The registered cache maps
 * and the broadcast manager are static and outlive a test, so tearDown opens the latch, destroys
 * every service, unregisters the recorder, stops the server and unregisters the cache files used
 * here.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The offline cache: AudioCacheService with the downloader, loader, saver and updater services it
 * starts. The test plays the system's part: it delivers each started service's intent to that
 * service and idles the main looper. Downloads come from an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PACKAGE = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.";
    /**
     * setUp fills each byte with its own index, wrapped to a byte, so a downloaded file can be
     * compared byte for byte and a truncated one shows.
     */
    private static final byte[] AUDIO = new byte[100_000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The first intent for a service class builds and creates its controller, and later intents
     * for that class reuse it, as one running service would.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Broadcasts are kept in arrival order, so broadcast returns the first of an action and
     * actions gives the exact sequence.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * The slow handler blocks on this latch. Tests count it down to send the rest, and tearDown
     * always does, so no handler thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 picks a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes the server send the body chunked, so the client sees only the
            // HTML content type, with no length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        // Sends a first part, then waits for the test before sending the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO, 0, 10_000);
            // The flush pushes the first 10,000 bytes to the client, so a download reaches
            // DOWNLOADING while the rest is withheld.
            body.flush();
            try {
                release.await();
                body.write(AUDIO, 10_000, AUDIO.length - 10_000);
            } catch (Exception ignored) {
                // the client has gone
            }
            exchange.close();
        });
        server.start();

        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));

        IntentFilter filter = new IntentFilter();
        // Every cache broadcast action is recorded, so a timeout message and the sequence checks
        // see all that happened.
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED",
                "DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // The service is only created. It gets no start command until a test sends one.
        service = startService();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test, so every receiver goes with it.
        release.countDown();
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        for (String file : new String[] {"audio_cache.dat", "Audio41739_cache.dat", "Audio41743_cache.dat"}) {
            AudioCacheService.registerCache(file, null);
        }
    }

    /** As after a restart of the app: the service is new and no map is registered. */
    private AudioCacheService restartService(String... registered) {
        // The old instance is destroyed before its maps are unregistered, so the new one cannot
        // find them in memory and must read them from their files.
        running.remove(AudioCacheService.class).destroy();
        for (String file : registered) {
            AudioCacheService.registerCache(file, null);
        }
        return startService();
    }

    private AudioCacheService startService() {
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class, controller);
        return controller.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Delivers the intents of the services started so far, as the system would. */
    private void deliverStartedServices() throws Exception {
        int startId = 1;
        // The loop drains the queue, so services started while an intent is handled are delivered
        // in the same call. Start ids count up from 1 in each call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The class comes from the intent's explicit component, so each helper service the
            // cache starts gets its own controller.
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                running.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, startId++);
        }
    }

    /** Runs the started services and the main looper until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        // The deadline is 10 seconds. On timeout, the failure lists the broadcast actions seen so
        // far.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; broadcasts: " + actions());
            }
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background download threads time to move between polls.
            Thread.sleep(5);
        }
    }

    private Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PACKAGE + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Only the part after the last dot is kept, so a DOWNLOADED broadcast's action becomes
            // "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private Intent command(String action, String url) {
        // The explicit component routes the command to AudioCacheService, with the URL carried in
        // the FROM_URI extra.
        return new Intent(PACKAGE + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra.FROM_URI", url);
    }

    private void send(Intent command) throws Exception {
        app.startService(command);
        deliverStartedServices();
    }

    private String download(String url) throws Exception {
        send(command("DOWNLOAD", url));
        await(() -> broadcast("DOWNLOADED") != null);
        // The path is taken from the TO_PATH extra of the first DOWNLOADED broadcast.
        return broadcast("DOWNLOADED").getStringExtra(PACKAGE + "extra.TO_PATH");
    }

    @Test
    public void downloadFetchesTheFileAndPlaysItThenFindsItInTheCache() throws Exception {
        String url = url("/track.mp3");
        // The autoplay intent is a plain app broadcast, so it can be found among the application's
        // broadcast intents once the download ends.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        send(command("DOWNLOAD", url)
                .putExtra(PACKAGE + "extra.AUTOPLAY", true)
                .putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", play));
        await(() -> broadcast("DOWNLOADED") != null);

        assertTrue(actions().contains("DOWNLOADING"));
        String path = broadcast("DOWNLOADED").getStringExtra(PACKAGE + "extra.TO_PATH");
        // The file must be at the path the service reports for the URL and hold exactly the served
        // bytes.
        assertEquals(service.getPath(url), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.available);
        assertEquals(path, service.getCachePath(item.fileName));
        // Local broadcasts do not go through the application, so the first app-wide broadcast is
        // the autoplay intent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the file is found in the cache; no download starts, nor the foreground.
        broadcasts.clear();
        // A cached URL is still accepted, and it is answered from the map without any service
        // being started.
        assertTrue(service.queueDownload(url));
        shadowOf(Looper.getMainLooper()).idle();
        // The exact sequence is checked: a status change, then ALREADY_IN_CACHE, and nothing else.
        assertEquals(List.of("STATUS_CHANGE", "ALREADY_IN_CACHE"), actions());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("/track.mp3");
        String path = download(url);

        send(command("DELETE", url));
        await(() -> broadcast("DELETED") != null);

        // DELETED carries the path of the removed file. The entry stays in the map, reset to READY
        // and no longer available.
        assertEquals(path, broadcast("DELETED").getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(url).available);
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = url("/slow.mp3");
        // The direct call starts the download, and await's delivery loop runs the services it
        // starts.
        assertTrue(service.queueDownload(url));
        await(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        // The path is read mid-download, so the removal of the partial file can be checked after
        // the cancel.
        String path = service.getPath(url);

        service.cancelDownload(url);
        // The cancel is delivered before the latch opens, so the rest of the body then arrives at
        // a download that must not be kept.
        deliverStartedServices();
        release.countDown();
        await(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);

        assertFalse(new File(path).exists());
        assertFalse(actions().contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsMarkedInItsOwnCacheFile() throws Exception {
        String url = url("/slow.mp3");
        // The download is queued while this cache file is current.
        service.setCurrentFile("Audio41739_cache.dat");
        assertTrue(service.queueDownload(url));
        await(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);

        // The switch happens while the server still holds back the body, so the download ends
        // after it.
        service.setCurrentFile("Audio41743_cache.dat");
        release.countDown();
        await(() -> broadcast("DOWNLOADED") != null);

        // The finished download is marked in the map that was current when it was queued. The map
        // now current does not get the entry.
        AudioCacheMap first = AudioCacheService.getCache("Audio41739_cache.dat");
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(url));
        assertEquals(broadcast("DOWNLOADED").getStringExtra(PACKAGE + "extra.TO_PATH"), first.getPath(url));
        assertFalse(service.contains(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsRejectedWithAnError() throws Exception {
        String url = url("/page.html");
        assertTrue(service.queueDownload(url));
        await(() -> broadcast("ERROR") != null);

        Intent error = broadcast("ERROR");
        // The error names the URL in FILE, and its message includes the content type that was
        // refused.
        assertEquals(url, error.getStringExtra(PACKAGE + "extra.FILE"));
        assertTrue(error.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        // No file is left at the entry's path after the refusal.
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void entriesAreKeptThroughTheFirstSwitchAndASaveAndLoad() throws Exception {
        String early = url("/early.mp3");
        String later = url("/later.mp3");
        // The state is set before any cache file is current, and the entry must survive the first
        // switch.
        service.setState(early, CacheItem.CacheState.QUEUED);
        service.setCurrentFile("Audio41739_cache.dat");
        // Delivering and idling runs whatever the switch started, before the entry is checked.
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.contains(early));

        // Three fields are set on one entry, and all three are checked after the reload.
        service.setComplete(later, true);
        service.setProgress(later, 42);
        service.setState(later, CacheItem.CacheState.PAUSED);
        send(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        await(() -> broadcast("SAVED") != null);

        // A new process: nothing is registered, so the map is read back from its file.
        AudioCacheService restarted = restartService("Audio41739_cache.dat");
        restarted.setCurrentFile("Audio41739_cache.dat");
        await(() -> broadcast("LOADED") != null);

        assertEquals(CacheItem.CacheState.QUEUED, restarted.getItem(early).state);
        CacheItem item = restarted.getItem(later);
        assertTrue(item.available);
        assertEquals(42, item.progress);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
    }

    @Test
    public void loadAndMergeMovesTheSharedFileIntoTheCurrentOneOnce() throws Exception {
        String shared = url("/shared.mp3");
        String own = url("/own.mp3");
        service.setCurrentFile("audio_cache.dat");
        // The STOPPED entry is saved into the shared file, which the later merge reads back.
        service.setState(shared, CacheItem.CacheState.STOPPED);
        send(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        await(() -> broadcast("SAVED") != null);
        File sharedFile = app.getFileStreamPath("audio_cache.dat");
        assertTrue(sharedFile.exists());

        AudioCacheService restarted = restartService("audio_cache.dat");
        restarted.setCurrentFile("Audio41739_cache.dat");
        restarted.setState(own, CacheItem.CacheState.QUEUED);
        // The shared file is merged into the current map. The wait covers both LOADED and the
        // shared file's deletion.
        restarted.loadAndMerge("audio_cache.dat");
        await(() -> broadcast("LOADED") != null && !sharedFile.exists());

        // FILENAME names the file that was merged in, not the current one.
        assertEquals("audio_cache.dat", broadcast("LOADED").getStringExtra(PACKAGE + "extra.FILENAME"));
        assertEquals(CacheItem.CacheState.STOPPED, restarted.getItem(shared).state);
        assertEquals(CacheItem.CacheState.QUEUED, restarted.getItem(own).state);
        // The merged entry now lives in the registered map of the current file.
        assertTrue(AudioCacheService.getCache("Audio41739_cache.dat").contains(shared));
        // With the shared file gone, a second merge starts no service.
        restarted.loadAndMerge("audio_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pastItsCapacityTheMapDropsTheLeastUsedEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The map holds 2 entries. The listener records each deleted key and appends "!" when the
        // deletion reports failure, so a plain "b" means its deletion succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + (ok ? "" : "!")));
        for (String key : new String[] {"a", "b"}) {
            // Real files are created at the map's temporary paths, so eviction has a file to
            // delete.
            String path = map.createTempPath("http://host/" + key + ".mp3");
            new File(path).getParentFile().mkdirs();
            new File(path).createNewFile();
            map.setPath(key, path);
        }
        String pathOfA = map.getPath("a");
        // Reading "a" makes it the most recently used, so adding "c" evicts "b" instead.
        map.getItem("a");
        map.setState("c", CacheItem.CacheState.QUEUED);

        assertEquals(List.of("b"), deleted);
        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
        // Only the evicted entry's file is deleted. The kept entry's file stays.
        assertTrue(new File(pathOfA).exists());
    }
}
