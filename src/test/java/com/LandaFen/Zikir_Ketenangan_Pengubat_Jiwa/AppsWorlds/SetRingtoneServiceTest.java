/*
 * Runs SetRingtoneService under Robolectric, with a fake "media" content provider standing in for
 * the media store; the provider records every inserted row in rows. Each test's send builds the
 * service's intent and runs onHandleIntent directly on the test thread. It then drains the main
 * looper, so the service's local broadcasts reach the receiver set up in setUp. That receiver
 * appends each action, without its prefix, to replies. The two tests check a copied asset becoming
 * one sound type's default, and a live stream being turned down with ERROR while the store and
 * settings stay untouched.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService sent the screens' intent, with the system's media store played by a table in memory. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and reply action shares this prefix, and the receiver strips it, so replies hold
     * bare names such as "RINGTONE_SET".
     */
    private static final String SERVICE_PREFIX = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reply names, in the order they were received; a test that expects one outcome compares the
     * whole list, so an extra broadcast fails it.
     */
    private final List<String> replies = new ArrayList<>();
    /**
     * Every ContentValues inserted into the fake store, in order; a row's id is its index plus
     * one.
     */
    private final List<ContentValues> rows = new ArrayList<>();

    @Before
    public void setUp() {
        // Only insert and getType do anything: query gives no cursor, and delete and update always
        // report zero rows.
        ContentProvider mediaStore = new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                rows.add(values);
                // Ids count from 1, so the first insert into EXTERNAL_CONTENT_URI comes back as
                // that URI with /1 appended, which is the URI the first test expects as the new
                // default.
                return ContentUris.withAppendedId(uri, rows.size());
            }

            @Override
            public String getType(Uri uri) {
                // Finds the row again by id minus one (id 1 gives rows.get(0)); an id with no row
                // throws IndexOutOfBoundsException instead of returning null.
                return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return null;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        };
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        // Robolectric's MimeTypeMap knows no extensions until they are added, so without this line
        // "wav" would map to nothing.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        IntentFilter filter = new IntentFilter(SERVICE_PREFIX + "RINGTONE_SET");
        filter.addAction(SERVICE_PREFIX + "ERROR");
        // An intent's categories must all be in the filter, so adding DEFAULT still matches
        // replies that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(SERVICE_PREFIX.length()));
            }
        }, filter);
    }

    private void send(AudioItem item, int type) {
        // The item, the folder "audio" and the sound type travel as extras named by the shared
        // prefix.
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SERVICE_PREFIX + "AUDIO_ITEM", item)
                .putExtra(SERVICE_PREFIX + "AUDIO_FOLDER", "audio").putExtra(SERVICE_PREFIX + "RINGTONE_TYPE", type);
        // create() runs the service's onCreate; onHandleIntent is then called straight away, so
        // the work finishes on the test thread before send goes on.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are posted to the main looper, so replies stays empty until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTrackBecomesTheDefaultSoundOfTheTypeAsked() {
        send(new AudioItem("tone_2.wav", "Tone 2", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of("RINGTONE_SET"), replies);
        // The copy is expected in the public Notifications folder under the asset's own file name,
        // because TYPE_NOTIFICATION was asked.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_2.wav");
        assertEquals(4044, copy.length());
        ContentValues row = rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The notification default must be the first inserted row, while the ringtone default
        // stays null at 116, so only the asked type is changed.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamIsReportedAsAnError() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live.wav", exchange -> {
            // Serves four zero bytes with status 200, so the stream itself answers.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        server.start();
        try {
            String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/live.wav";
            send(new AudioItem(address, "Live", "", AudioItem.TrackType.SHOUTCAST), RingtoneManager.TYPE_ALARM);
        } finally {
            server.stop(0);
        }

        assertEquals(List.of("ERROR"), replies);
        // The ERROR reply must come with no row inserted and no alarm default set.
        assertTrue(rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
