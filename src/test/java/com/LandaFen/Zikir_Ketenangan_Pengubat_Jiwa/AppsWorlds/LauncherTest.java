/*
 * Starts the app through its launcher intent, checks that the content view's first child is a
 * ListView with one row per entry of DashboardActivity.SECTIONS, each equal to that resource's
 * string, and prints the rows.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as its launcher icon does and prints the sections it lists. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherStartsThroughTheApplicationAndListsTheSections() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's application class is in use, so its startup runs before the activity
        // does.
        assertTrue(app instanceof AndromoApplication);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity is resolved from the launch intent rather than named, so the test
        // follows whichever activity the manifest marks as the launcher.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // Relies on the list being the first child of the activity's content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(DashboardActivity.SECTIONS.length, list.getCount());
        System.out.println("Launcher entries:");
        for (int i = 0; i < list.getCount(); i++) {
            assertEquals(app.getString(DashboardActivity.SECTIONS[i]), list.getItemAtPosition(i));
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }
}
