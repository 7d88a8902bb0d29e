/*
 * Drives the settings screens the way a user reaches them. clickSection builds DashboardActivity,
 * finds a section's list position by its title resource in DashboardActivity.SECTIONS, and clicks
 * that row. open takes the activity the click started, checks its class and builds that screen
 * with the same intent. The tests check three things: the play-mode list's summary and stored
 * value; that Up finishes the screen; and that the analytics switch keeps
 * AnalyticsService.enabled, the "enable_analytics_fa" preference and the drawn switch in step.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences file, read directly to check what the screens stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Taps the launcher's section titled titleId and returns the launcher. */
    static DashboardActivity clickSection(int titleId) {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Assumes the dashboard's content view holds the section ListView as its first child.
        ListView list = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        int position = 0;
        // Rows are expected in SECTIONS order; a title missing from SECTIONS runs past the end and
        // throws ArrayIndexOutOfBoundsException.
        while (DashboardActivity.SECTIONS[position] != titleId) {
            position++;
        }
        // The position doubles as the row id, and no row view is passed.
        list.performItemClick(null, position, position);
        return dashboard;
    }

    private static <T extends Activity> T open(int titleId, Class<T> screen) {
        // getNextStartedActivity hands over the intent and consumes it; if nothing was started, it
        // is null and the next line fails with NullPointerException.
        Intent started = shadowOf(clickSection(titleId)).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Building the screen with the started intent carries over any extras the dashboard set.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void playModeSummaryFollowsTheChosenValueAndUpClosesTheScreen() {
        // With nothing stored yet, the play mode reads as STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(app));
        PodcastPreferences screen = open(R.string.options_menu_preferences, PodcastPreferences.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary shows the chosen entry's label, not the stored value.
        assertEquals("Stream", playMode.getSummary().toString());

        // What the list's dialog does when a mode is picked.
        playMode.setValue(PlayMode.DOWNLOAD.name());
        assertEquals("Download first", playMode.getSummary().toString());
        // setValue stores the enum's name under "DEFAULT_PLAY_MODE", which getPlayMode reads back.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(app));

        // android.R.id.home is the Up button in the action bar.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void analyticsSwitchTurnsAnalyticsOffAndOnStoresTheChoiceAndShowsIt() {
        AndromoPreferencesActivity screen = open(R.string.settings, AndromoPreferencesActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) fragment.findPreference("enable_analytics_fa");
        // The switch starts on, and analytics is enabled, when nothing is stored.
        assertTrue(analytics.isChecked());
        assertTrue(AnalyticsService.enabled);

        // Each click flips the switch, stores it and, through the screen, sets
        // AnalyticsService.enabled to match.
        analytics.performClick();
        assertFalse(AnalyticsService.enabled);
        // The fallback is the opposite of the expected value, so a missing key fails the check.
        assertFalse(prefs.getBoolean("enable_analytics_fa", true));

        analytics.performClick();
        assertTrue(AnalyticsService.enabled);
        assertTrue(prefs.getBoolean("enable_analytics_fa", false));

        // The app's own call keeps what it is asked for
        AndromoApplication.setAnalyticsEnabled(true);
        assertTrue(AnalyticsService.enabled);
        assertTrue(prefs.getBoolean("enable_analytics_fa", false));

        // commit writes at once, so the screen reopened next reads false.
        prefs.edit().putBoolean("enable_analytics_fa", false).commit();
        screen = open(R.string.settings, AndromoPreferencesActivity.class);
        fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Assumes the analytics switch is the first row of the preference list.
        ViewGroup row = (ViewGroup) fragment.getListView().getChildAt(0);
        SwitchCompat drawn = (SwitchCompat) ((ViewGroup) row.findViewById(android.R.id.widget_frame)).getChildAt(0);
        assertFalse(drawn.isChecked());
    }
}
