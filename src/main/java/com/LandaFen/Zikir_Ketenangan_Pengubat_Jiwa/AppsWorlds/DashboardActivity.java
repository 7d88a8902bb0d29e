/*
 * Opens the app on a plain list built from SECTIONS, whose titles are read from string resources.
 * A tap looks up the tapped row's resource ID in SECTIONS and sends it to the matching screen. The
 * first three rows go through runIntent on a new instance of their class; the others start an
 * activity.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the app's sections and opens the one that is tapped.
 */
public class DashboardActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /** The titles of the sections, in the order they are listed. */
    static final int[] SECTIONS = {
            R.string.Pdf23656_pdf,
            R.string.Pdf23657_pdf,
            R.string.Pdf23658_pdf,
            R.string.options_menu_preferences,
            R.string.settings,
            R.string.Audio41739_activity_title,
            R.string.Audio41743_activity_title,
            R.string.Audio41745_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rows follow SECTIONS one for one, so a row's position is also its index in SECTIONS.
        String[] titles = new String[SECTIONS.length];
        for (int i = 0; i < SECTIONS.length; i++) {
            titles[i] = getString(SECTIONS[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The switch keys on the resource ID rather than the position, so reordering SECTIONS
        // needs no change here.
        switch (SECTIONS[position]) {
            case R.string.Pdf23656_pdf:
                new Pdf23656().runIntent(this);
                break;
            case R.string.Pdf23657_pdf:
                new Pdf23657().runIntent(this);
                break;
            case R.string.Pdf23658_pdf:
                new Pdf23658().runIntent(this);
                break;
            case R.string.options_menu_preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.string.settings:
                startActivity(new Intent(this, AndromoPreferencesActivity.class));
                break;
            case R.string.Audio41739_activity_title:
                startActivity(new Intent(this, Audio41739.class));
                break;
            case R.string.Audio41743_activity_title:
                startActivity(new Intent(this, Audio41743.class));
                break;
            case R.string.Audio41745_activity_title:
                startActivity(new Intent(this, Audio41745.class));
                break;
            // A new entry in SECTIONS without its own case is listed but does nothing when tapped.
            default:
                break;
        }
    }
}
