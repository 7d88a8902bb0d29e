/*
 * Checks the application's start-up bookkeeping in the rating preferences and its foreground
 * callback. Robolectric has already run onCreate once when each test begins, so the launch counter
 * starts at 1 and the explicit onCreate is the second start.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {
    @Test
    public void installDateIsWrittenOnceAndEachStartCountsALaunch() {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));
        // A planted install date shows that onCreate leaves an existing date alone while still
        // counting the launch, from 1 to 2.
        rate.edit().putLong("android_rate_install_date", 1234L).commit();

        app.onCreate();

        assertEquals(1234L, rate.getLong("android_rate_install_date", 0L));
        assertEquals(2, rate.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void foregroundListenerFiresOnFirstStartAndLastStopOnly() {
        List<Boolean> changes = new ArrayList<>();
        // foregroundListener is static, so it is cleared in finally to keep it out of other tests.
        AndromoApplication.foregroundListener = changes::add;
        try {
            ActivityController<DashboardActivity> first =
                    Robolectric.buildActivity(DashboardActivity.class).setup();
            ActivityController<DashboardActivity> second =
                    Robolectric.buildActivity(DashboardActivity.class).setup();
            // Stopping one of two started screens must report nothing; only the last stop reports
            // background, giving [true, false].
            first.pause().stop();
            assertEquals(List.of(true), changes);
            second.pause().stop();
            assertEquals(List.of(true, false), changes);
        } finally {
            AndromoApplication.foregroundListener = null;
        }
    }
}
