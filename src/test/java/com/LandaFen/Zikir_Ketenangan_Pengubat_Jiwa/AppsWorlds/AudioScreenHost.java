/*
 * Plays the system's part around an audio screen under test. The constructor creates AudioService
 * and AudioCacheService and registers their binders, so the screen's bindService calls connect to
 * these exact instances. deliver passes the intents the screen starts on to AudioService, and idle
 * runs the main looper. The static helpers find a laid-out row, fill its context menu and pick an
 * item, then read dialog texts. A test makes one host and must call release at the end, because
 * the services and the registered cache maps would otherwise reach later tests.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The system's part for an audio screen under test: binding hands the screen the playback and the
 * cache service, the intents it starts reach the playback service, and the main looper runs.
 */
final class AudioScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both services are created with the host, so their binders exist before any screen binds.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cacheService = Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService cache = cacheService.get();

    AudioScreenHost() {
        // The playback binder answers only an intent with this START action and the AudioService
        // component. The cache binder answers an intent naming just its component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.audio.action.START", null, app,
                        AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers what the screen started to the playback service, as the system does. */
    void deliver() {
        Intent intent;
        // The queue is drained, and intents for any other service are taken but dropped. The
        // looper runs after each one, so the effects of each start settle before the next.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Every delivered intent uses start id 1.
                audio.withIntent(intent).startCommand(0, 1);
            }
            idle();
        }
    }

    /** The broadcast manager and the services' statics outlive the test: the services and caches are let go. */
    void release(String... cacheFiles) {
        audio.destroy();
        cacheService.destroy();
        for (String file : cacheFiles) {
            AudioCacheService.registerCache(file, null);
        }
        idle();
    }

    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewByPosition returns null for a row that is not laid out, so callers idle before
        // asking.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses a row and picks the item of the given group from its context menu. */
    static void select(Activity screen, int position, int group) {
        // The menu is filled through the row's own context-menu listener, as a long press would
        // fill it.
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        MenuItem picked = null;
        // If several items share the group, the last one is picked.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(picked);
        idle();
    }

    /** Long-presses a row and picks its Track info item. */
    static void trackInfo(Activity screen, int position) {
        select(screen, position, 6);
    }

    static AudioItem asset(String file, String title) {
        // Every asset track gets this same description, which the dialog checks expect.
        return new AudioItem(file, title, "A short placeholder tone.", AudioItem.TrackType.ASSET);
    }

    static String text(Dialog dialog, int id) {
        // The view under the id must be a TextView, or the cast throws.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
